/*
 * Stand-in for the weighing library (si.quasara.wightscale, weight-scale-1.0.jar) that drives the
 * scales and their customer display over a serial port. The library is not available and the
 * scale is a device, so it is not rebuilt: the stand-in has the calls the program makes, opens no
 * port and answers no weighing. Its library checksum is the MD5 of the jar it is loaded from, so
 * the program's check against the expected checksum stays in force.
 */
package si.quasara.wightscale.validation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks that the weighing library is the expected build, by the MD5 of the jar it is loaded
 * from.
 */
public class LibraryChecksumValidator {

    private static LibraryChecksumValidator instance;

    private LibraryChecksumValidator() {
    }

    public static synchronized LibraryChecksumValidator getInstance() {
        if (instance == null) {
            instance = new LibraryChecksumValidator();
        }
        return instance;
    }

    /**
     * The MD5 (hex) of the library's jar, or an empty string when the classes are not loaded from
     * a jar.
     */
    public String calculateChecksum() {
        try {
            File location = new File(LibraryChecksumValidator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!location.isFile()) {
                return "";
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(location)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException | java.net.URISyntaxException e) {
            return "";
        }
    }

    public void validate(String expectedChecksum) {
        if (!calculateChecksum().equals(expectedChecksum)) {
            throw new InvalidLibraryException("Invalid library! Contact support.");
        }
    }
}
