/*
 * Lets System.loadLibrary find native libraries in directories added at run time. Both public
 * methods clear ClassLoader's private static sys_paths cache by reflection and append directories
 * to the java.library.path property, so the next library load rebuilds its search list from the
 * widened property. One adds deploy/lib under the working directory. The other adds each directory
 * that holds a jar on the class path, plus lib under the working directory. Both return false when
 * the field is missing or cannot be written.
 */
package si.quasara.common.util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class NativeLibraryUtils {

    public static final Logger LOG = Logger.getLogger(NativeLibraryUtils.class);

    public static boolean enableNativeLibraryLoadingFromDeployLibDir() {
        try {
            Class clazz = ClassLoader.class;
            Field field = clazz.getDeclaredField("sys_paths");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            // sys_paths is static, so the class argument is ignored; nulling it discards the
            // cached search list.
            field.set(clazz, null);
            // Each call appends again, so repeated calls add duplicate entries; e.g. "/usr/lib"
            // with working directory "/opt/app" on Unix becomes "/usr/lib:/opt/app/deploy/lib".
            System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + System.getProperty("user.dir") + File.separator + "deploy" + File.separator + "lib");
            return true;
        } catch (IllegalAccessException e) {
            return false;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    public static boolean enableNativeLibraryLoadingFromClassPath() {
        String classPath = System.getProperty("java.class.path");
        String jarDirs = extractDirs(classPath);
        LOG.debug("Enabling native library loading from classpath");
        LOG.debug("Class path      : " + classPath);
        LOG.debug("Jar dirs        : " + jarDirs);
        LOG.debug("Library path    : " + System.getProperty("java.library.path"));
        try {
            Class clazz = ClassLoader.class;
            Field field = clazz.getDeclaredField("sys_paths");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            field.set(clazz, null);
            System.setProperty("java.library.path", System.getProperty("java.library.path") + File.pathSeparator + jarDirs + File.pathSeparator + System.getProperty("user.dir") + File.separator + "lib");
            LOG.debug("NEW library path: " + System.getProperty("java.library.path"));
            return true;
        } catch (IllegalAccessException e) {
            return false;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    /**
     * Keeps the parent directory of each class path entry ending in .jar, deduplicated by a
     * HashSet, so the order is unspecified; entries without a separator are dropped. Each
     * directory is followed by a separator, e.g. "/a/x.jar:/a/y.jar:/b/classes" gives "/a:", and a
     * class path with no jars gives "".
     */
    private static String extractDirs(String classPath) {
        Set<String> jarDirs = new HashSet<>();
        StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.endsWith(".jar")) {
                int index = token.lastIndexOf(File.separatorChar);
                if (index != -1) {
                    jarDirs.add(token.substring(0, index));
                }
            }
        }
        StringBuilder sbuf = new StringBuilder();
        for (String jarDir : jarDirs) {
            sbuf.append(jarDir).append(File.pathSeparator);
        }
        return sbuf.toString();
    }
}
