/*
 * Installs the RXTX serial and parallel native libraries that match the JVM's bitness into lib. It
 * also lets the upgrade code recognise those paths so that it leaves them alone.
 */
package si.quasara.blagajna.common.startup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import si.quasara.common.util.FileUtils;

public class SystemNativeLibrariesDeployer {

    private static List<File> libraries = new ArrayList<File>();

    static {
        libraries.add(new File("lib", "librxtxSerial.so"));
        libraries.add(new File("lib", "librxtxParallel.so"));
        libraries.add(new File("lib", "rxtxParallel.dll"));
        libraries.add(new File("lib", "rxtxSerial.dll"));
    }

    public void deploy() throws IOException {

        // Any os.arch containing 64, such as amd64, selects the .64b copies; x86 selects the .32b
        // copies.
        boolean is64bit = System.getProperty("os.arch").contains("64");


        for (File file : libraries) {

            // For example, this copies lib/librxtxSerial.so.64b (as an absolute path) over
            // lib/librxtxSerial.so. All four files are copied, whatever the operating system.
            FileUtils.copyFile(new File(file.getAbsolutePath() + (is64bit ? ".64b" : ".32b")), file);
        }
    }

    /**
     * Case-insensitive suffix match, so "LIB/RXTXSERIAL.DLL" or an absolute path ending in
     * lib/rxtxSerial.dll both match.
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
