/*
 * Administers PostgreSQL databases for one set of connection settings. It creates, drops and
 * checks databases by looking them up in pg_database, and backs one up by running the external
 * pg_dump program. Each operation opens its own connection through getConnection and closes it in
 * finally. Backup failures surface as UserException with localized messages, and connection
 * failures in databaseExists become CanNotConnectToDatabaseException.
 */
package si.quasara.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.common.CanNotConnectToDatabaseException;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;

public class DatabaseHelper {
    public static final Logger LOG = Logger.getLogger(DatabaseHelper.class);

    private String url;
    private String driver;
    private String username;
    private String password;

    public DatabaseHelper(String url, String driver, String username, String password) {
        this.url = url;
        this.driver = driver;
        this.username = username;
        this.password = password;
    }

    // database names are put into the statement text unquoted, so only plain identifier characters are allowed
    private static void checkDatabaseName(String databaseName) throws SQLException {
        // A null name passes this check without being tested.
        if (databaseName != null && !databaseName.matches("[\\p{L}\\p{N}_$]*")) {
            throw new SQLException("Invalid database name: " + databaseName);
        }
    }

    public void createDatabase(String databaseName) throws SQLException {
        checkDatabaseName(databaseName);
        Connection conn = getConnection();
        try {
            Statement stmt = conn.createStatement();
            // The existence check makes creation a no-op when the database is already there.
            if (!databaseExists(conn, databaseName)) {
                stmt.executeUpdate("create database " + databaseName + " encoding='unicode'");
            }
        } finally {
            conn.close();
        }
    }

    public File backupDatabase(String pgDumpPath, String backupDir,
                               String databaseHostname, int port, String databaseName) {
        // A non-empty backupDir gets a trailing separator; an empty one is used as given.
        if (backupDir.length() != 0) {
            backupDir += System.getProperty("file.separator");
        }

        File outputDir = new File(backupDir);
        if (outputDir.exists()) {
            if (!outputDir.isDirectory()) {
                throw new UserException(I18n.i18n("DatabaseHelper.SelectValidOutputDirectory", "{0} is not a directory. Please select directory.", outputDir.getAbsolutePath()));
            }
        } else {
            outputDir.mkdirs();
        }

        // The name combines the database name with a fourteen-digit yyyyMMddHHmmss timestamp, so
        // backups taken in different seconds get different files.
        File outputFile = new File(outputDir, "advantik_backup_" + databaseName + "_" +
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pgdump");

        LOG.info("Backing up database " + databaseName + " to " + outputFile.getAbsolutePath() + " with " + pgDumpPath);

        try {
            // pgDumpPath is prepended as is, so it must end with a separator, or be empty for
            // pg_dump to be found on the PATH.
            String pgDumpCommand = pgDumpPath + "pg_dump";
            // -Fc selects pg_dump's custom archive format, and each argument is a separate list
            // element rather than shell text.
            ProcessBuilder pb = new ProcessBuilder(pgDumpCommand,
                    "-Fc", "-h", databaseHostname, "-p", String.valueOf(port), "-U", username,
                    "-f", outputFile.getAbsolutePath(),
                    databaseName);
            Map<String, String> env = pb.environment();
            // pg_dump reads the password from PGPASSWORD, since none of the arguments carry it.
            env.put("PGPASSWORD", password);
            Process process = pb.start();

            // Standard error is read while pg_dump runs, before waiting for exit. On failure it
            // goes into the UserException message together with the exit code.
            BufferedReader errIn = new BufferedReader(new InputStreamReader(new BufferedInputStream(process.getErrorStream())));
            StringBuilder sbuf = new StringBuilder();
            try {
                String line;
                while ((line = errIn.readLine()) != null) {
                    sbuf.append(line).append("\n");
                }
            } finally {
                errIn.close();
            }
            // Draining stderr before waitFor keeps pg_dump from blocking on a full error pipe;
            // with -f, the dump itself goes to the file, not stdout.
            process.waitFor();

            if (process.exitValue() != 0) {
                throw new UserException(I18n.i18n("DatabaseHelper.CouldNotBackupDatabaseWithPgDumpReturn", "Could not backup database (pg_dump returned {0}):\n {1}", process.exitValue(), sbuf.toString()));
            }
            // Recording the backup time is best effort. Any SQLException here, such as a missing
            // db_info table, is swallowed, so a backup already written is still returned.
            try {
                // set backup timestamp
                Connection conn = getConnection();
                try {
                    conn.createStatement().execute("update db_info set backup_timestamp = now()");
                } finally {
                    conn.close();
                }
            } catch (SQLException ex) {
            }

            return outputFile;
        } catch (IOException ex) {
            LOG.error("Could not backup database", ex);
            throw new UserException(ex, I18n.i18n("DatabaseHelper.CouldNotBackupDatabase", "Could not backup database!"));
        } catch (InterruptedException ex) {
            // Interruption while waiting also becomes a UserException, but unlike the I/O case it
            // is not logged.
            throw new UserException(ex, I18n.i18n("DatabaseHelper.CouldNotBackupDatabase"));
        }
    }

    public Connection getConnection() throws SQLException {
        try {
            // Loading the driver class registers it with DriverManager. This runs on every call,
            // and a missing class surfaces as an unchecked RuntimeException rather than
            // SQLException.
            Class.forName(driver);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("Cannot load SQL driver " + driver, ex);
        }
        return DriverManager.getConnection(url, username, password);
    }

    public void dropDatabase(String databaseName) throws SQLException {
        checkDatabaseName(databaseName);
        Connection conn = getConnection();
        try {
            Statement stmt = conn.createStatement();
            // Dropping a database that does not exist is a no-op.
            if (databaseExists(conn, databaseName)) {
                stmt.executeUpdate("drop database " + databaseName);
            }
        } finally {
            conn.close();
        }
    }

    /**
     * Opens and closes its own connection. Any SQLException, including one from the lookup query,
     * is logged and rethrown as CanNotConnectToDatabaseException.
     */
    public boolean databaseExists(String databaseName) throws CanNotConnectToDatabaseException {
        try {
            Connection conn = getConnection();
            try {
                boolean exists = databaseExists(conn, databaseName);
                if (!exists) {
                    LOG.info("Database " + databaseName + " does not exist");
                }
                return exists;
            } finally {
                conn.close();
            }
        } catch (SQLException ex) {
            LOG.warn("Cannot connect to database", ex);
            throw new CanNotConnectToDatabaseException();
        }
    }

    /**
     * The name is bound as a parameter and matched exactly against pg_database; any returned row
     * means it exists.
     */
    private boolean databaseExists(Connection conn, String databaseName) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select datname from pg_database where datname=?");
        ps.setString(1, databaseName);
        ResultSet rset = ps.executeQuery();
        return rset.next();
    }
}
