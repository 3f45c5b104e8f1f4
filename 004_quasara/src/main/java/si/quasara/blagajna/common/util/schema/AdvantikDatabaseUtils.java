package si.quasara.blagajna.common.util.schema;

import java.io.File;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.order.data.event.ManualDatabaseBackupEvent;
import si.quasara.common.CanNotConnectToDatabaseException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DatabaseHelper;
import si.quasara.common.util.FileUtils;

/**
 * Class for common database helper commands for Advantik and related products.
 */
public class AdvantikDatabaseUtils {

    private static DatabaseHelper databaseHelper;
    private static String defaultBackupDir;

    public static final Logger LOG;

    private static int databasePort;
    private static String databaseHostname;
    private static String databaseName;

    static {
        // Sets the user-directory system property before the logger is first obtained; keep this
        // order so the property exists from the first logging call.
        FileUtils.addAdvantikUserDirToSystemProperties();
        LOG = Logger.getLogger(AdvantikDatabaseUtils.class);
    }

    /**
     * Use this method to set the default backup directory.
     * This is the directory where database backups will be saved with {@link #backupDatabase()} method.
     */
    public static void setDefaultBackupDir(final String defaultBackupDir) {
        AdvantikDatabaseUtils.defaultBackupDir = defaultBackupDir;
    }

    private static DatabaseHelper getDatabaseHelper() {
        // Built once on first use from the host and port current at that moment; later calls to
        // setDatabaseHostname or setDatabasePort do not reach the cached helper, so set them
        // first.
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(getAdminDatabaseUrl(), getDriverClassName(), getUsername(), getPassword());
        }
        return databaseHelper;
    }

    public static void createDatabase() throws SQLException {
        getDatabaseHelper().createDatabase(getDatabaseName());
    }

    /**
     * Backup database to default backup directory if such was previously set with {@link AdvantikDatabaseUtils#setDefaultBackupDir(String)} method.
     */
    public static void backupDatabase(final boolean createBackupEvent) {
        // If setDefaultBackupDir was never called, null is passed on as the directory.
        backupDatabase(defaultBackupDir, createBackupEvent);
    }

    /**
     * Backup database to default backup directory if such was previously set with {@link AdvantikDatabaseUtils#setDefaultBackupDir(String)} method.
     */
    public static void backupDatabase() {
        backupDatabase(true);
    }

    /**
     * Backup database to specified backup directory.
     *
     * @param backupDir path of the directory where database snapshot (backup) will be added.
     * @return database backup.
     */
    public static File backupDatabase(final String backupDir, final boolean createBackupEvent) {
        final File backupFile = getDatabaseHelper().backupDatabase(getPgDumpPath(), backupDir, getDatabaseHostname(),
                getDatabasePort(), getDatabaseName());
        // The event is written only after the dump call has returned.
        if (createBackupEvent) {
            createBackupCreatedEvent();
        }
        return backupFile;
    }

    /**
     * Backup database to specified backup directory.
     *
     * @param backupDir path of the directory where database snapshot (backup) will be added.
     * @return database backup.
     */
    public static File backupDatabase(final String backupDir) {
        return backupDatabase(backupDir, true);
    }

    private static void createBackupCreatedEvent() {
        // Uses its own session and transaction, independent of any session the caller holds; the
        // session is closed even if saving fails.
        final Session session = HibernateUtils.createSession();
        try {
            final Transaction tx = session.beginTransaction();
            final ManualDatabaseBackupEvent manualDatabaseBackupEvent = new ManualDatabaseBackupEvent();
            session.save(manualDatabaseBackupEvent);
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Get database url section for use in JDBC.
     */
    public static String getDatabaseUrl() {
        return "jdbc:postgresql://" + getDatabaseHostname() + ":" + getDatabasePort() + "/" + getDatabaseName() + "?application_name=Advantik";
    }

    /**
     * Get database url section for use in JDBC when connecting to a system "postgres" database in order to do database administration operations
     * such as creating or dropping Advantik database.
     */
    public static String getAdminDatabaseUrl() {
        // Points at the "postgres" database rather than the Advantik one, since PostgreSQL cannot
        // create or drop the database a connection is using.
        return "jdbc:postgresql://" + getDatabaseHostname() + ":" + getDatabasePort() + "/postgres?application=Advantik";
    }

    /**
     * Drops current Advantik's database schema.
     */
    public static void dropDatabase() throws SQLException {
        getDatabaseHelper().dropDatabase(getDatabaseName());
    }

    /**
     * Check if Advantik's database exists.
     */
    public static boolean databaseExists() throws CanNotConnectToDatabaseException {
        return getDatabaseHelper().databaseExists(getDatabaseName());
    }

    public static String getDriverClassName() {
        return "org.postgresql.Driver";
    }

    public static String getPassword() {
        return "DATABASE_PASSWORD_PLACEHOLDER";
    }

    public static String getUsername() {
        return "advantik";
    }

    /**
     * Zero until setDatabasePort is called.
     */
    public static int getDatabasePort() {
        return databasePort;
    }

    public static void setDatabasePort(final int databasePort) {
        AdvantikDatabaseUtils.databasePort = databasePort;
    }

    public static String getDatabaseHostname() {
        return databaseHostname;
    }

    public static void setDatabaseHostname(final String databaseHostname) {
        AdvantikDatabaseUtils.databaseHostname = databaseHostname;
    }

    public static String getDatabaseName() {
        return databaseName;
    }

    public static void setDatabaseName(final String databaseName) {
        AdvantikDatabaseUtils.databaseName = databaseName;
    }

    public static boolean isLocalHostDatabase() {
        return databaseHostname.equals("localhost");
    }

    public static String getPostgresqlVersion() {
        final Session session = HibernateUtils.createSession();
        try {
            return (String) session.createSQLQuery("SELECT version()").uniqueResult();
        } finally {
            session.close();
        }
    }

    /**
     * Returns PostgreSQLs pg_dump path.
     *
     * @return String with path where pgdump local folder is located on Windows, empty otherwise.
     */
    private static String getPgDumpPath() {
        if (System.getProperty("os.name").contains("Windows")) {
            // Example: user.dir C:\App with a 64-bit 9.2 server gives C:\App/pgdump92_64b/.
            return System.getProperty("user.dir") + getPgDumpLocalFolder();
        } else {
            return "";
        }
    }

    @NotNull
    private static String getPgDumpLocalFolder() {
        // Each getPostgresqlVersion call opens a session and queries the server; for versions
        // other than 9.2 both calls run. 9.1 shares the 9.2 folder.
        if (getPostgresqlVersion().contains("PostgreSQL 9.2") || getPostgresqlVersion().contains("PostgreSQL 9.1")) {
            // os.arch describes the running JVM, e.g. "amd64" or "x86", not necessarily the
            // operating system.
            if (System.getProperty("os.arch").contains("64")) {
                return "/pgdump92_64b/";
            } else {
                return "/pgdump92/";
            }
        } else {
            return "/pgdump/";
        }
    }

    /**
     * Prints all system properties, including those set by the static initialiser.
     */
    public static void main(final String[] args) {
        System.getProperties().list(System.out);
    }
}
