/*
 * Hands a manual database backup to AdvantikDatabaseUtils.backupDatabase, using the path the
 * caller supplies.
 */
package si.quasara.blagajna.common.util.dbbackup;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;

public class DBBackup {
    private final static Logger LOG = Logger.getLogger("DBFImport");
    private String destinationDirectory;

    public DBBackup() {
    }

    /**
     * The path is passed through unchanged, with no checks of its own.
     */
    public void doBackup(String path) {
        AdvantikDatabaseUtils.backupDatabase(path);
    }
}
