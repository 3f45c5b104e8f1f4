/*
 * Reads startup settings from the file "default.startup" in the working directory when
 * constructed, and exposes a timeout and a default conf file name. Keys missing from the file fall
 * back to built-in values. Construction either loads the file and sets active, or throws, so every
 * instance that exists reports itself active.
 */
package si.quasara.blagajna.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ApplicationStartupProperties implements StartupProperties {

   public static final File PROPERTIES_FILE = new File("default.startup");

   private Properties properties;

   // initially this object is not active (will get activated only if the values were actually loaded from file):
   private boolean active = false;

   public ApplicationStartupProperties() {
      try {
         loadDefaults(PROPERTIES_FILE);
      } catch (IOException e) {
         // Any read failure, including a missing file, aborts construction with an unchecked
         // exception that carries no cause.
         throw new RuntimeException();
      }
   }

   private void loadDefaults(File defaultsFile) throws IOException {
      FileInputStream in = new FileInputStream(defaultsFile.getAbsoluteFile());
      properties = new Properties();
      try {
         properties.load(in);
      } finally {
         in.close();
      }
      active = true;
   }

   @Override
   public int getConfigTimeout() {
      // A missing key gives 0, while a value that is not an integer throws NumberFormatException
      // here.
      return Integer.valueOf(properties.getProperty("ConfFileSelectionTimeoutSeconds", "0"));
   }

   @Override
   public String getDefaultConfFilename() {
      return properties.getProperty("DefaultConfFile", "advantik.conf");
   }

   @Override
   public boolean isActive() {
      return active;
   }

}
