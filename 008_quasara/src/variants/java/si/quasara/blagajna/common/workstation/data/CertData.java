/*
 * Holds a certificate and its password as URL-safe Base64 strings and converts them to and from
 * the compact form cert.password. The encoding setters produce text without '.', so the single dot
 * separates the two parts unambiguously. Setters encode raw bytes, a password string or a file's
 * contents, and the getters decode them back to a stream or a string.
 */
package si.quasara.blagajna.common.workstation.data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;

public class CertData { //contains Base64 encoded cert and its password, joined with '.' in the compact form

    /**
     * Fields start empty, not null, so an instance built from an empty string stays empty and
     * toCompactString gives ".".
     */
    private String certBase64 = "";
    private String passwordBase64 = "";
    private String certFilenameWithPath = "";

    public CertData(String certBase64, String passwordBase64) {
        this.certBase64 = certBase64; this.passwordBase64 = passwordBase64;
    }

    public CertData(String s) {
        // Null, empty and "." keep both fields empty, matching what toCompactString produces for
        // an empty instance.
        if (s == null || s.isEmpty() || s.equals(".") ) return;
        // split drops trailing empty strings: "AAA." gives cert AAA and an empty password, ".BBB"
        // gives an empty cert and password BBB, and parts after a second dot are ignored.
        String[] split = s.split("\\.");
        certBase64=split[0];
        if (split.length>1) this.passwordBase64 = split[1];
    }

    public void setPassword(String password) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not
            // fire in practice.
            passwordBase64 = Base64.encodeBase64URLSafeString(StringUtils.emptyIfNull(password).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getPassword() {
        // decodeBase64 accepts both the URL-safe and the standard alphabet, so values encoded
        // either way decode.
        return new String(Base64.decodeBase64(passwordBase64), StandardCharsets.UTF_8);
    }

    public void setCert(byte[] certFile) {
        certBase64 = Base64.encodeBase64URLSafeString(certFile);
    }


    public void setCertFile(String certFilenameWithPath) {
        // A null or empty path changes nothing, not even the stored path.
        if (StringUtils.isEmptyOrNull(certFilenameWithPath)) return;
        this.certFilenameWithPath = certFilenameWithPath;
        try {
            java.io.File certFile = new File(certFilenameWithPath);
            // A missing file or a directory records the path but leaves the stored certificate
            // unchanged.
            if (certFile.exists() && certFile.isFile())
                setCert(FileUtils.readBinaryFile(certFile));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public String getCertFile() {
        return certFilenameWithPath;
    }

    public InputStream getCert() {
        // Each call returns a new stream over freshly decoded bytes, so callers never share a read
        // position.
        return new ByteArrayInputStream(Base64.decodeBase64(certBase64));
    }

    public String toCompactString() {
        return certBase64+"."+passwordBase64;
    }

    public boolean isEmpty() {
        // Only the certificate decides emptiness; a password alone does not count.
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
        // Combines the same two fields equals compares, so equal instances get equal hashes.
        int result = certBase64.hashCode();
        result = 31*result + (passwordBase64 != null ? passwordBase64.hashCode() : 0);
        return result;
    }
}
