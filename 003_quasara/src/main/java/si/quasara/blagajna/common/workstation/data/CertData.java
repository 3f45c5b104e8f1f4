/*
 * Holds a certificate and its password as URL-safe Base64 text, and converts them to and from a
 * compact "cert.password" string. The dot separator cannot clash with the encoded parts, because
 * the URL-safe alphabet has no dot. Setters encode raw bytes or a password and getters decode them
 * back. Equality compares both encoded strings.
 */
package si.quasara.blagajna.common.workstation.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;

public class CertData {

    private String certBase64 = "";
    private String passwordBase64 = "";
    private String certFilenameWithPath = "";

    public CertData(String certBase64,String passwordBase64) {
        this.certBase64 = certBase64;
        this.passwordBase64 = passwordBase64;
    }

    public CertData(String data) {
        // Null, empty or a lone dot leave both parts empty. "abc.def" gives cert "abc" and
        // password "def", while "abc" alone keeps the password empty.
        if (data == null || data.isEmpty() || data.equals(".")) return;

        String[] parts = data.split("\\.");
        certBase64 = parts[0];
        if (parts.length > 1) passwordBase64 = parts[1];
    }

    public void setPassword(String password) {
        try {
            // A null password is stored as the encoding of an empty string.
            passwordBase64 = Base64.encodeBase64URLSafeString(StringUtils.emptyIfNull(password).getBytes("UTF-8"));
        } catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getPassword() {
        try {
            return new String(Base64.decodeBase64(passwordBase64), "UTF-8");
        } catch(UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setCert(byte[] certFile) {
        certBase64 = Base64.encodeBase64URLSafeString(certFile);
    }

    public void setCertFile(String certFilenameWithPath) {
        // An empty path is ignored. A path that is not an existing file is remembered, but the
        // previous certificate is kept.
        if (StringUtils.isEmptyOrNull(certFilenameWithPath)) return;

        this.certFilenameWithPath = certFilenameWithPath;
        try {
            File file = new File(certFilenameWithPath);
            if (file.exists() && file.isFile()) {
                setCert(FileUtils.readBinaryFile(file));
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getCertFile() {
        return certFilenameWithPath;
    }

    public InputStream getCert() {
        // Each call returns a new stream over the decoded bytes.
        return new ByteArrayInputStream(Base64.decodeBase64(certBase64));
    }

    public String getMd5Checksum() {
        return FileUtils.calculateChecksum("MD5",getCert());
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

        CertData certData = (CertData)o;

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
