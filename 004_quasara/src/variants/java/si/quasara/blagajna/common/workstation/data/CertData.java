/*
 * Holds a certificate and its password as Base64 text, packed into one string as the cert, a dot,
 * then the password. The getters decode on every call: getCert returns a stream over the decoded
 * bytes and getPassword returns a string. Only the certificate decides whether the data counts as
 * empty.
 */
package si.quasara.blagajna.common.workstation.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;

public class CertData {

    private String certBase64 = "";
    private String passwordBase64 = "";

    public CertData(String certBase64, String passwordBase64) {
        this.certBase64 = certBase64;
        this.passwordBase64 = passwordBase64;
    }

    public CertData(String data) {
        // Base64 text contains no dots, so splitting on them separates the two parts, and null or
        // empty input leaves both fields empty. Because split drops trailing empty strings, "A."
        // from toCompactString yields just ["A"] and the password stays "".
        if (data != null && !data.isEmpty()) {
            String[] parts = data.split("\\.");
            certBase64 = parts[0];
            if (parts.length > 1)
                passwordBase64 = parts[1];
        }
    }

    public String getPassword() {
        return new String(Base64.decodeBase64(passwordBase64));
    }

    public InputStream getCert() {
        return new ByteArrayInputStream(Base64.decodeBase64(certBase64));
    }

    public String toCompactString() {
        return certBase64 + "." + passwordBase64;
    }

    public boolean isEmpty() {
        return certBase64.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CertData)) return false;

        CertData certData = (CertData) o;

        if (!certBase64.equals(certData.certBase64)) return false;
        return passwordBase64 != null ? passwordBase64.equals(certData.passwordBase64) : certData.passwordBase64 == null;

    }

    @Override
    public int hashCode() {
        int result = certBase64.hashCode();
        result = 31 * result + (passwordBase64 != null ? passwordBase64.hashCode() : 0);
        return result;
    }
}
