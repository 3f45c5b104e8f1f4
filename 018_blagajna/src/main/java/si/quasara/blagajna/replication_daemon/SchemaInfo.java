/*
 * Loads a database's identity from the db_info table (schema version, id suffix, and master and
 * slave flags) and stops if the version differs from the one this program supports. It also looks
 * up a table's columns and primary key columns in information_schema. Each answer is cached by
 * table name in static maps, so every instance and every connection shares them for the life of
 * the process. The remaining three lookups throw in this class and are answered only by subclasses
 * that override them.
 */
package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.common.data.DbInfo;

public class SchemaInfo {

    private static final Logger LOG = Logger.getLogger(SchemaInfo.class);
    private int idSuffix;
    private int databaseVersion;

    /**
     * Keyed by table name alone, whatever connection is passed, and guarded by synchronizing on
     * each map.
     */
    private static final Map<String, String[]> primaryKeyCache = new HashMap<>();
    private static final Map<String, String[]> columnListCache = new HashMap<>();

    /**
     * Set by initialize from db_info; protected, so subclasses can read them directly.
     */
    protected boolean replicationSlave;
    protected boolean replicationMaster;

    /**
     * Only the first row of db_info is read, and an empty table throws. The version check runs
     * after the statement is closed, so a mismatch is logged and thrown with no statement left
     * open.
     */
    protected void initialize(Connection conn) throws SQLException {
        Statement dbInfoStat = conn.createStatement();
        try {
            ResultSet dbInfoResults = dbInfoStat.executeQuery("SELECT version, id_suffix, replication_master, replication_slave FROM db_info");
            if (!dbInfoResults.next()) {
                throw new ReplicationException("Error retrieving database info!");
            }
            databaseVersion = dbInfoResults.getInt("version");
            idSuffix = dbInfoResults.getInt("id_suffix");
            replicationMaster = dbInfoResults.getBoolean("replication_master");
            replicationSlave = dbInfoResults.getBoolean("replication_slave");
            dbInfoResults.close();
        } finally {
            dbInfoStat.close();
        }

        // Any difference, higher or lower, throws.
        if (databaseVersion != DbInfo.getSupportedDbVersion()) {
            String msg= "Database version from application != from database: from database = " + databaseVersion + ", from program = " + DbInfo.getSupportedDbVersion();
            LOG.error(msg);
            throw new ReplicationException(msg);
        }
    }

    public int getIdSuffix() {
        return idSuffix;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    protected boolean isReplicationSlave() {
        return replicationSlave;
    }

    protected boolean isReplicationMaster() {
        return replicationMaster;
    }

    /**
     * Returns the table's column names in the public schema in declaration order. The query runs
     * once per table name, and a table with no match is cached as an empty array, so it is never
     * queried again.
     */
    public String[] findColumns(Connection conn, String tableName) throws SQLException {
        // The lock is held during the query, so two threads asking about the same table never both
        // query it.
        synchronized (columnListCache) {
            String[] cached = columnListCache.get(tableName);
            if (cached == null) {
                PreparedStatement pst_pkey = conn.prepareStatement(
                        "SELECT column_name"+
                                " FROM information_schema.columns" +
                                " WHERE table_name = ?"+
                                " AND table_schema = 'public'"+
                                " ORDER BY ordinal_position");
                pst_pkey.setString(1, tableName);
                ResultSet pkeyResult = pst_pkey.executeQuery();
                List<String> cols = new ArrayList<>();
                while (pkeyResult.next()) {
                    cols.add(pkeyResult.getString(1));
                }
                cached = cols.toArray(new String[cols.size()]);
                columnListCache.put(tableName, cached);
                pst_pkey.close();
            }
            return cached;
        }
    }

    /**
     * Although the callee's name says otherwise, the result is read from and stored in
     * primaryKeyCache.
     */
    public String[] findPrimaryKeys(Connection conn, String tableName) throws SQLException {
        return findPrimaryKeysNoCache(conn, tableName);
    }

    /**
     * Returns primary key columns in key order; a key declared as (a, b) gives a then b. A table
     * without a primary key gets an empty array, which is cached too.
     */
    public static String[] findPrimaryKeysNoCache(Connection conn, String tableName) throws SQLException {
        synchronized (primaryKeyCache) {
            String[] cached = primaryKeyCache.get(tableName);
            if (cached == null) {
                PreparedStatement stat = conn.prepareStatement(
                        "SELECT kcu.column_name" +
                        " FROM information_schema.table_constraints tc" +
                        " JOIN information_schema.key_column_usage kcu USING (constraint_name)" +
                        " WHERE tc.table_name = ?" +
                        " AND tc.table_schema = 'public'" +
                        " AND kcu.constraint_schema = 'public'" +
                        " AND tc.constraint_type = 'PRIMARY KEY'" +
                        " ORDER BY kcu.ordinal_position");
                try {
                    stat.setString(1, tableName);
                    ResultSet pkeyResult = stat.executeQuery();
                    List<String> cols = new ArrayList<>();
                    while (pkeyResult.next()) {
                        cols.add(pkeyResult.getString(1));
                    }
                    cached = cols.toArray(new String[cols.size()]);
                    primaryKeyCache.put(tableName, cached);
                } finally {
                    stat.close();
                }
            }
            return cached;
        }
    }

    /**
     * This and the next two lookups throw UnsupportedOperationException here; only an overriding
     * subclass can answer them.
     */
    public boolean isSkipMasterToSlave(int idSuffix) {
        throw new UnsupportedOperationException();
    }

    public List<Integer> getIdSuffixes() {
        throw new UnsupportedOperationException();
    }

    public Map<Integer, String> getSlaveAddress() {
        throw new UnsupportedOperationException();
    }
}
