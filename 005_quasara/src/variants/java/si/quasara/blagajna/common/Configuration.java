/*
 * Holds the application's settings as one static Properties set read from a conf file, with typed
 * getters and a way to append entries to that file. Host and database name overrides take effect
 * only if set before load, which applies them on top of the file. Until load succeeds, reads see
 * an empty set.
 */
package si.quasara.blagajna.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class Configuration {

    public static final String WORKSTATION_CODE_KEY = "workstation.code";

    public static File confFile = null;

    private static Properties props;

    private static String workstationCode;

    //Database options overriding the conf file
    private static String databaseHost;
    private static String databaseName;

    @NotNull
    public static Properties getProperties() {
        // A new empty Properties is returned on each call while nothing is loaded, so the result
        // is never null, but setProperty calls made before load are lost.
        return props == null ? new Properties() : props;
    }

    public static void load(File file) throws IOException {
        if (file == null) {
            file = new File("advantik.conf");
        }
        confFile = file.getAbsoluteFile();
        FileInputStream in = new FileInputStream(confFile);
        props = new Properties();
        try {
            props.load(in);
        } finally {
            in.close();
        }

        // DatabaseLockingTest is mirrored into the JVM system properties when present.
        if (getProperty("DatabaseLockingTest") != null) {
            System.setProperty("DatabaseLockingTest", getProperty("DatabaseLockingTest"));
        }

        if (databaseHost != null) {
            props.setProperty("database.hostname", databaseHost);
            // A host override drops the file's database.name, so that name is only used with its
            // own host; an explicit name override below sets one again.
            props.remove("database.name");
        }
        if (databaseName != null) {
            props.setProperty("database.name", databaseName);
        }
    }
    public static File getConfFile() {
        return confFile;
    }

    public static void setConfFile(File confFile) {
        Configuration.confFile = confFile;
    }

    public static boolean isPropertiesLoaded() {
        return (props != null);
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    public static String getProperty(String key, String defaultValue) {
        return getProperties().getProperty(key, defaultValue);
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperty(key);
        // Boolean.valueOf is true only for "true" in any letter case; "yes" or "1" give false.
        return value == null ? defaultValue : Boolean.valueOf(value);
    }

    public static boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    public static void setProperty(String key, String value) {
        getProperties().setProperty(key, value);
    }

    public static int getIntProperty(String key, int defaultValue) {
        // The default goes through the same parse, and a non-numeric stored value throws
        // NumberFormatException.
        return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
    }

    public static String getWorkstationCode() {
        // Cached on the first non-null read and not refreshed by a later load; while the key is
        // missing, each call looks it up again.
        if (workstationCode == null) {
            workstationCode = getProperty(WORKSTATION_CODE_KEY);
        }
        return workstationCode;
    }

    /**
     * Appends a key=value line to the conf file
     * on a new line and adds it to the props Properties object.
     * Write errors are ignored.
     */
    public static void writeProperty(String key, String value) {
        String line = key + "=" + value;

        String lineSeparator = System.getProperty("line.separator");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(getConfFile(), true)));

            // Writing a separator first keeps the entry on its own line even when the file lacks a
            // trailing newline.
            writer.append(lineSeparator);
            writer.println(line);
            // The in-memory value is updated only when opening the file succeeded, so not when
            // confFile is null.
            setProperty(key, value);
        } catch (Exception e) {
            return;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void setWorkstationCode(String workstationCode) {
        Configuration.workstationCode = workstationCode;
    }

    public static void setDatabaseHost(String databaseHost) {
        Configuration.databaseHost = databaseHost;
    }

    public static void setDatabaseName(String dbName) {
        Configuration.databaseName = dbName;
    }
}
