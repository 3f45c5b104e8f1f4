/*
 * Holds the fixed default installation directory path as a constant.
 */
package si.quasara.blagajna.installer;

public class InstallUtils {

    private static final String DEFAULT_INSTALL_DIR = "/usr/local/advantik";

    public static String getDefaultInstallDir() {
        return DEFAULT_INSTALL_DIR;
    }
}
