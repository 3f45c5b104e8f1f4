/*
 * Checks that lib/weight-scale-1.0.jar under the working directory has the expected MD5 sum and
 * throws InvalidLibraryException if it does not. WeightScale runs this check before using the
 * scale, except in development mode.
 */
package si.quasara.blagajna.device.scale;

import java.io.File;

import si.quasara.common.util.FileUtils;

public class LibraryChecksumValidator {
    // Checksum of weight-scale-1.0.jar
    public static final String EXPECTED_CHECKSUM = "8447fcee90fb1357ba7329b5ea535a12";

    /**
     * Created lazily by getInstance; the validator holds no state.
     */
    private static LibraryChecksumValidator instance;

    public static LibraryChecksumValidator getInstance() {
        if (instance == null) {
            instance = new LibraryChecksumValidator();
        }
        return instance;
    }

    private LibraryChecksumValidator() {
    }

    public void validate() {
        File jar = new File(System.getProperty("user.dir") + "/lib/weight-scale-1.0.jar");
        if (!EXPECTED_CHECKSUM.equals(FileUtils.getMD5SumHex(jar))) {
            throw new InvalidLibraryException("Invalid library! Contact support.");
        }
    }
}
