package si.quasara.blagajna.common.startup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.common.util.FileUtils;

/**
 * Puts the 32-bit or 64-bit build of each listed native library under its plain name in lib.
 */
public class SystemNativeLibrariesDeployer {

    private static List<File> libraries = new ArrayList<File>();
    static {
        libraries.add(new File("lib", "librxtxSerial.so"));
        libraries.add(new File("lib", "librxtxParallel.so"));
        libraries.add(new File("lib", "rxtxParallel.dll"));
        libraries.add(new File("lib", "rxtxSerial.dll"));
        libraries.add(new File("lib", "absolutereadapi.dll"));
        libraries.add(new File("lib", "talvavio.common.dll"));
    }

    public void deploy() throws IOException {
        // For example, an os.arch of "amd64" selects the .64b copies and "x86" selects the .32b
        // ones.
        boolean is64bit = System.getProperty("os.arch").contains("64");

        // copy the architecture-specific variant (.64b / .32b) over the plain library name
        for (File file : libraries) {
            // For example, lib/rxtxSerial.dll.64b is copied to lib/rxtxSerial.dll.
            FileUtils.copyFile(new File(file.getAbsolutePath()+(is64bit ? ".64b": ".32b")), file);
        }
    }

    /**
     * Matches when the given path ends with a listed relative path, ignoring case, so absolute
     * paths also match. The separator must be the platform's, since File.getPath uses it.
     */
    public static boolean contains(String filePath) {
        for (File file : libraries) {
            if (filePath.toUpperCase().endsWith(file.getPath().toUpperCase())) {
                return true;
            }
        }
        return false;
    }
}
