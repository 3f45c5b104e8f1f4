/*
 * Reads the dbVersion entry of the classpath resource /dbInfo.properties on first request and
 * caches it in a static field. Read failures become RuntimeException, and a non-numeric value
 * throws NumberFormatException.
 */
package si.quasara.common.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DbInfo {

   /**
    * Null until the first load.
    */
   private static Integer dbVersion;

   private static void loadDbInfo() {
      try (InputStream in = DbInfo.class.getResourceAsStream("/dbInfo.properties")) {
         Properties props = new Properties();
         props.load(in);
         dbVersion = Integer.parseInt((String) props.get("dbVersion"));

      } catch (IOException ex) {
         throw new RuntimeException(ex);
      }
   }


   /**
   * Returns the database version supported by this version of the program.
   */
   public static int getSupportedDbVersion() {
      if (dbVersion == null) {
         loadDbInfo();
      }

      return dbVersion;
   }
}
