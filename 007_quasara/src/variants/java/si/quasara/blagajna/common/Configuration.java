/*
 * Holds the application's configuration as process-wide static state: the Properties loaded from a
 * conf file, plus a cached workstation code, optional database host and name overrides, and lazily
 * fetched startup properties. Reads before load see a fresh empty Properties, and setProperty
 * calls made then are not kept. The database overrides only affect a later load, so they must be
 * set first. writeProperty appends a key to the conf file and also updates the in-memory value.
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

   public static File confFile;
   private static Properties props;
   private static StartupProperties startupProperties;
   private static String workstationCode;
   private static String databaseHost;
   private static String databaseName;

   @NotNull
   public static Properties getProperties() {
      // Each call made before load returns a new empty instance.
      return props == null ? new Properties() : props;
   }

   public static void load(File file) throws IOException {
      if(file == null) {
         // A null file means "advantik.conf" resolved against the working directory.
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

      // expose the locking test option as a system property
      if (getProperty("DatabaseLockingTest") != null) {
         // Copies the value into JVM system properties so code that reads those can see it.
         System.setProperty("DatabaseLockingTest", getProperty("DatabaseLockingTest"));
      }

      if (databaseHost != null) {
         props.setProperty("database.hostname", databaseHost);
         // With only a host override, database.name from the file is dropped. With both overrides
         // set, the next step puts the explicit name back.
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
      return props != null;
   }

   public static String getProperty(String key) {
      return getProperty(key, null);
   }

   public static String getProperty(String key, String defaultValue) {
      return getProperties().getProperty(key, defaultValue);
   }

   public static boolean getBooleanProperty(String key, boolean defaultValue) {
      String value = getProperty(key);
      // Boolean.valueOf is true only for "true" ignoring case; any other value gives false.
      return value == null ? defaultValue : Boolean.valueOf(value);
   }

   public static boolean getBooleanProperty(String key) {
      return getBooleanProperty(key, false);
   }

   public static void setProperty(String key, String value) {
      getProperties().setProperty(key, value);
   }

   public static int getIntProperty(String key, int defaultValue) {
      // A missing key uses the default, but a non-numeric value throws NumberFormatException.
      return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
   }

   public static String getWorkstationCode() {
      if (workstationCode == null) {
         // The value is cached on the first call; later property changes are not seen unless
         // setWorkstationCode replaces it.
         workstationCode = getProperty(WORKSTATION_CODE_KEY);
      }
   	return workstationCode;
   }

   public static void writeProperty(String key, String value) {
      String line = String.format("%s=%s", key, value);
      String lineSeparator = System.getProperty("line.separator");
      PrintWriter writer = null;
      try {
         // Opens the conf file in append mode. If opening fails, for example because no conf file
         // is set, the method returns silently and the in-memory value is unchanged. PrintWriter
         // swallows write errors, so after a successful open the in-memory value is always
         // updated.
         writer = new PrintWriter(new BufferedWriter(new FileWriter(Configuration.getConfFile(), true)));
         // A line separator is written first so the new entry starts on its own line, even if the
         // file does not end with one.
         writer.append(lineSeparator);
         writer.println(line);
         Configuration.setProperty(key, value);
      } catch(Exception e) {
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

   /**
    * When set, overrides database host defined in the "conf" file.
    * @param databaseHost address of the advantik database to be used
    */
   public static void setDatabaseHost(String databaseHost) {
      Configuration.databaseHost = databaseHost;
   }

   public static void setDatabaseName(String dbName) {
      databaseName = dbName;
   }

   public static StartupProperties getStartupProperties() {
      if (startupProperties == null) {
         // The provider is asked only once; its result is reused for every later call.
         startupProperties = StartupPropertiesProvider.getStartupProperties();
      }
      return startupProperties;
   }

}
