/*
 * Command-line tool that finds pending rows (status 0) in audit.master_replication_log or
 * audit.local_replication_log that a later row of the same transaction makes redundant, and moves
 * them to status 8 or 7. main opens a PostgreSQL connection, the constructor loads the slave id
 * suffixes, and doAllOver picks transaction timestamps whose pending count is above a threshold.
 * For each timestamp, the merge methods send every table with more than one pending row through a
 * delete pass and then a repeat pass. Both passes create and drop the same temporary table on the
 * shared connection, so they run strictly one after the other. Changes commit once per timestamp.
 */
package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.DatabaseConstants;

public class ReplicationHelperTool {

    /**
     * Shared by every method: the merge methods turn autocommit off on it, and the temporary
     * tables exist only in its session.
     */
    private Connection conn;
    /**
     * Ascending id_suffix values from audit.replication_slaves, loaded once. The master merge
     * loops over all of them, whatever suffix was given to doAllOver.
     */
    private List<Integer> idSuffixes;
    /**
     * When true, each pass prints how many log rows it would mark instead of updating them.
     */
    private boolean displayOnly;
    /**
     * Index of the timestamp string in the args arrays. doAllOver fills positions 0 and 1 with
     * blanks so the timestamp lands here.
     */
    private static final int START_ARG = 2;


    /**
     * Suffixes are read right away, so a failing query on audit.replication_slaves makes
     * construction fail.
     */
    public ReplicationHelperTool(Connection conn) throws SQLException {
        this.conn = conn;
        idSuffixes = new ArrayList<Integer>();
        loadIdSuffixes();
    }

    /**
     * Returns the column names of the table's FOREIGN KEY constraints in the public schema. A
     * composite key contributes each of its columns, and a table with none gives an empty array.
     * The table name is concatenated into the SQL text.
     */
    private String[] getForeignKeyFields(String tableName) throws SQLException {
        List<String> columns = new ArrayList<>();

        ResultSet rs = conn.createStatement().executeQuery(
                "SELECT kcu.column_name " +
                        "FROM information_schema.key_column_usage kcu " +
                        "JOIN information_schema.table_constraints tc ON " +
                        "   kcu.constraint_name = tc.constraint_name AND " +
                        "   kcu.constraint_schema = tc.constraint_schema AND " +
                        "   kcu.table_name = tc.table_name " +
                        "WHERE tc.table_name = '" + tableName + "' AND " +
                        "tc.constraint_type = 'FOREIGN KEY' AND " +
                        "tc.constraint_schema = 'public'");

        while (rs.next()) {
            columns.add(rs.getString(1));
        }
        // Closing the statement through the result set also closes the result set.
        rs.getStatement().close();

        return columns.toArray(new String[0]);
    }

    private String[] getPrimaryKeyFields(String tableName) throws SQLException {
        // Uses the uncached lookup, so the result reflects the current schema.
        return SchemaInfo.findPrimaryKeysNoCache(conn, tableName);
    }

    /**
     * For each slave suffix, counts the pending master log rows of this transaction per table,
     * largest first. Tables with more than one row get the delete pass and then the repeat pass.
     * Everything commits once at the end, so an exception leaves all changes for this timestamp
     * uncommitted.
     */
    public void mergeRowsWithRepeatedUpdatesOrDeletes(String[] args) throws SQLException {
        // Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss[.fffffffff] and throws
        // IllegalArgumentException otherwise. Timestamp.toString, which doAllOver supplies,
        // produces this format.
        Timestamp transactionTimestamp = Timestamp.valueOf(args[START_ARG]);

        conn.setAutoCommit(false);

        PreparedStatement statement = conn.prepareStatement(
                "SELECT table_name, COUNT(*) FROM " +
                        "audit.master_replication_log " +
                        "WHERE destination_id_suffix = ? AND audit_transaction_timestamp = " +
                        "? AND status = 0 " +
                        "GROUP BY table_name ORDER BY COUNT(*) DESC");

        for (int idSuffix : idSuffixes) {

            System.out.println("Processing suffix: " +
                    idSuffix + " =====================================================");
            // LinkedHashMap keeps the count-descending order of the query.
            Map<String,Integer> tableToCountMap = new LinkedHashMap<>();

            statement.setInt(1, idSuffix);
            statement.setTimestamp(2, transactionTimestamp);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {

                tableToCountMap.put(rs.getString(1), rs.getInt(2));
            }
            rs.close();

            for (Map.Entry<String, Integer> entry : tableToCountMap.entrySet()) {

                // A table with a single pending row cannot hold a repeat or a superseded row.
                if (entry.getValue() > 1) {
                    System.out.println("Merging " + entry.getKey() + ", count = " + entry.getValue());

                    // Deletes run first. Rows they move to status 8 are no longer status 0, so the
                    // repeat pass neither marks them nor counts them as the later row.
                    processDeletesForTable(entry.getKey(), transactionTimestamp, idSuffix);

                    processRepeatsForTable(entry.getKey(), transactionTimestamp, idSuffix);
                }
            }
        }

        statement.close();

        conn.commit();
    }

    /**
     * Same flow as the master merge, but there is no suffix loop, because local log rows carry no
     * destination.
     */
    public void mergeLocalRowsWithRepeatedUpdatesOrDeletes(String[] args) throws SQLException {
        Timestamp transactionTimestamp = Timestamp.valueOf(args[START_ARG]);

        conn.setAutoCommit(false);

        PreparedStatement statement = conn.prepareStatement(
                "SELECT table_name, COUNT(*) FROM " +
                        "audit.local_replication_log " +
                        "WHERE audit_transaction_timestamp = " +
                        "? AND status = 0 " +
                        "GROUP BY table_name ORDER BY COUNT(*) DESC");

        Map<String,Integer> tableToCountMap = new LinkedHashMap<>();

        statement.setTimestamp(1, transactionTimestamp);
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {

            tableToCountMap.put(rs.getString(1), rs.getInt(2));
        }
        rs.close();

        for (Map.Entry<String, Integer> entry : tableToCountMap.entrySet()) {

            if (entry.getValue() > 1) {
                System.out.println("Merging " + entry.getKey() + ", count = " + entry.getValue());

                processLocalDeletesForTable(entry.getKey(), transactionTimestamp);

                processLocalRepeatsForTable(entry.getKey(), transactionTimestamp);
            }
        }

        statement.close();

        conn.commit();
    }

    /**
     * For each (id, action) group with more than minCount rows, marks a row with status 7 when a
     * later row exists with the same id and action, equal foreign key values, and a log entry
     * still pending for this suffix. Example: UPDATE rows with audit_id 10, 12 and 15 for id 5 and
     * equal foreign keys are all pending; 10 and 12 each have a later row, so they are marked, and
     * 15 is kept.
     */
    private void processRepeatsForTable(String tableName, Timestamp transactionTimestamp,
                                        int idSuffix) throws SQLException {
        StringBuilder foreignKeysEqualSql = new StringBuilder();
        StringBuilder foreignKeysDDL = new StringBuilder();
        StringBuilder foreignKeysSelect = new StringBuilder();
        // Besides filling the temporary table, this appends the foreign key conditions to
        // foreignKeysEqualSql. On false, no temporary table exists, so skipping the DROP is
        // correct.
        if (!getCountsInTempTable(tableName, transactionTimestamp, foreignKeysEqualSql, foreignKeysDDL, foreignKeysSelect)) {
            return;
        }

        int minCount = 1;
        // inventory_revision_entries needs at least three rows per (id, action) before merging,
        // while other tables need two.
        if ("inventory_revision_entries".equals(tableName)) minCount = 2;

        ResultSet rs = conn.createStatement().executeQuery("SELECT id, COUNT(*), audit_action " +
                "FROM tmp_merge_table GROUP BY id, audit_action HAVING COUNT(*) > " + minCount +
                " ORDER BY COUNT(*) DESC");

        int countRemoved = 0;
        for (int i = 0; rs.next(); i++) {

            int id = rs.getInt(1);
            // Fragment shared by the preview and the update. The EXISTS checks the later row's log
            // status, and the outer statement checks the status of the row being marked. IS NOT
            // DISTINCT FROM treats two NULL foreign keys as equal.
            String sql = "FROM tmp_merge_table tmp1 WHERE tmp1.id = " + id + " AND " +
                    "EXISTS (SELECT 1 FROM tmp_merge_table tmp2 JOIN audit.master_replication_log mrl " +
                    "ON mrl.audit_id = tmp2.audit_id " +
                    "WHERE tmp2.id = tmp1.id AND tmp2.audit_action = tmp1.audit_action AND tmp2.audit_id > tmp1.audit_id AND " +
                    "mrl.status = 0 AND mrl.destination_id_suffix = " + idSuffix +
                    foreignKeysEqualSql + ")";

            if (displayOnly) {
                System.out.println("Id = " + id + ", count = " + rs.getInt(2));

                ResultSet rs1 = conn.createStatement().executeQuery("SELECT COUNT(*) FROM "+
                        " audit.master_replication_log WHERE destination_id_suffix = " +
                        idSuffix + " AND status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
                if (rs1.next()) {
                    System.out.println("removed = " + rs1.getInt(1));
                }
                rs1.close();
            } else {
                Statement updateStatement = conn.createStatement();
                int removed = updateStatement.executeUpdate("UPDATE " +
                        "audit.master_replication_log " +
                        "SET status = 7 WHERE destination_id_suffix = " +
                        idSuffix + " AND status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
                updateStatement.close();
                countRemoved += removed;
                // i counts (id, action) groups, not rows, so progress prints after every 100
                // groups.
                if (((i + 1) % 100) == 0) {
                    System.out.println((i + 1) + " done, removed: " + countRemoved);
                }
            }
        }
        rs.close();
        System.out.println("Total removed: " + countRemoved);

        // Dropping the table lets the next table's pass create tmp_merge_table again under the
        // same name.
        conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
    }

    /**
     * Local counterpart of processRepeatsForTable, run against audit.local_replication_log with no
     * suffix filter.
     */
    private void processLocalRepeatsForTable(String tableName, Timestamp transactionTimestamp) throws SQLException {
        StringBuilder foreignKeysEqualSql = new StringBuilder();
        StringBuilder foreignKeysDDL = new StringBuilder();
        StringBuilder foreignKeysSelect = new StringBuilder();
        if (!getCountsInTempTable(tableName, transactionTimestamp, foreignKeysEqualSql, foreignKeysDDL, foreignKeysSelect)) {
            return;
        }

        int minCount = 1;
        if ("inventory_revision_entries".equals(tableName)) minCount = 2;

        ResultSet rs = conn.createStatement().executeQuery("SELECT id, COUNT(*), audit_action " +
                "FROM tmp_merge_table GROUP BY id, audit_action HAVING COUNT(*) > " + minCount +
                " ORDER BY COUNT(*) DESC");
        int countRemoved = 0;
        for (int i = 0; rs.next(); i++) {

            int id = rs.getInt(1);
            String sql = "FROM tmp_merge_table tmp1 WHERE tmp1.id = " + id + " AND " +
                "EXISTS (SELECT 1 FROM tmp_merge_table tmp2 JOIN audit.local_replication_log mrl " +
                "ON mrl.audit_id = tmp2.audit_id " +
                "WHERE tmp2.id = tmp1.id AND tmp2.audit_action = tmp1.audit_action AND tmp2.audit_id > tmp1.audit_id AND " +
                "mrl.status = 0 " + foreignKeysEqualSql + ")";

            if (displayOnly) {
                System.out.println("Id = " + id + ", count = " + rs.getInt(2));
                ResultSet rs1 = conn.createStatement().executeQuery("SELECT COUNT(*) FROM "+
                        " audit.local_replication_log WHERE status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
                if (rs1.next()) {
                    System.out.println("removed = " + rs1.getInt(1));
                }
                rs1.close();
            } else {
                Statement updateStatement = conn.createStatement();
                int removed = updateStatement.executeUpdate("UPDATE " +
                        "audit.local_replication_log " +
                        "SET status = 7 WHERE status = 0 AND audit_id IN " +
                        "(SELECT tmp1.audit_id " + sql + ")");
                updateStatement.close();
                countRemoved += removed;

                if (((i + 1) % 100) == 0) {
                    System.out.println((i + 1) + " done, removed: " + countRemoved);
                }
            }
        }
        rs.close();
        System.out.println("Total removed: " + countRemoved);

        conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
    }

    /**
     * Without builders, the temporary table holds only id, audit_id and audit_action, which is
     * enough for the delete passes.
     */
    private boolean getCountsInTempTable(String tableName, Timestamp transactionTimestamp) throws SQLException {
        return getCountsInTempTable(tableName, transactionTimestamp, null, null, null);
    }

    /**
     * Copies this transaction's rows from audit.<tableName> into a new temporary table,
     * tmp_merge_table, and returns true. It returns false, creating nothing, unless the primary
     * key is the single column id. When builders are given, foreign key columns are appended to
     * them.
     */
    private boolean getCountsInTempTable(String tableName, Timestamp transactionTimestamp,
                                         StringBuilder foreignKeysEqualSql, StringBuilder foreignKeysDDL,
                                         StringBuilder foreignKeysSelect) throws SQLException {
        String[] primaryKeys = getPrimaryKeyFields(tableName);

        // only tables keyed by a single "id" column are handled
        if (primaryKeys.length > 1 || !"id".equals(primaryKeys[0])) return false;

        if (foreignKeysEqualSql != null) {
            String[] foreignKeys = getForeignKeyFields(tableName);
            for (String foreignKey : foreignKeys) {
                // Every foreign key gets an equality clause, but one named id is already a column,
                // so it is left out of the DDL and the select. Example: keys store_id and item_id
                // add " AND tmp1.store_id IS NOT DISTINCT FROM tmp2.store_id AND tmp1.item_id ..."
                // and ", store_id BIGINT, item_id BIGINT".
                foreignKeysEqualSql.append(" AND ").append("tmp1.")
                        .append(foreignKey).append(" IS NOT DISTINCT FROM tmp2.").append(foreignKey);

                if (!"id".equals(foreignKey)) {
                    foreignKeysDDL.append(", ").append(foreignKey).append(" BIGINT");
                    foreignKeysSelect.append(", ").append(foreignKey);
                }
            }
        }

        // The primary key (id, audit_id) rejects duplicate audit rows for one id. Foreign key
        // columns are typed BIGINT whatever their source type.
        conn.createStatement().executeUpdate("CREATE TEMPORARY TABLE tmp_merge_table " +
                "(id BIGINT, audit_id BIGINT, audit_action char(6)" +
                (foreignKeysDDL != null && foreignKeysDDL.length() > 0 ? foreignKeysDDL : "") +
                ", PRIMARY KEY (id, audit_id))");

        // The index leads with id, audit_action and audit_id, the columns that the correlated
        // EXISTS subqueries filter on.
        conn.createStatement().executeUpdate("CREATE INDEX tmp_merge_table_idx1 " +
                "ON tmp_merge_table (id, audit_action, audit_id)");
        conn.createStatement().executeUpdate("CREATE INDEX tmp_merge_table_idx2 " +
                "ON tmp_merge_table (audit_action)");

        // The select lists foreign key columns in the same order as the DDL, because INSERT ...
        // SELECT maps columns by position.
        PreparedStatement statement = conn.prepareStatement(
                "INSERT INTO tmp_merge_table SELECT id, audit_id, audit_action" +
                        (foreignKeysSelect != null && foreignKeysSelect.length() > 0 ? foreignKeysSelect : "") +
                        " FROM audit." + tableName + " WHERE audit_transaction_timestamp = ?");

        statement.setTimestamp(1, transactionTimestamp);
        statement.executeUpdate();
        statement.close();
        return true;
    }

    private void loadIdSuffixes() throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT id_suffix FROM " +
                "audit.replication_slaves ORDER BY id_suffix");
        while (rs.next()) {
            idSuffixes.add(rs.getInt(1));
        }
        rs.getStatement().close();
    }

    /**
     * Moves INSERT and UPDATE rows to status 8 when a later DELETE of the same id is still pending
     * for this suffix. Example: id 7 has pending INSERT 20, UPDATE 22 and DELETE 25; 20 and 22 are
     * marked and the DELETE stays.
     */
    private void processDeletesForTable(String tableName, Timestamp transactionTimestamp,
                                        int idSuffix) throws SQLException {
        if (!getCountsInTempTable(tableName, transactionTimestamp)) {
            return;
        }

        // tmp3 gathers audit_ids from both action passes, so the single update afterwards covers
        // them together.
        conn.createStatement().executeUpdate("CREATE TEMPORARY TABLE tmp3 (id BIGINT PRIMARY KEY)");

        for (String action : new String[] {"UPDATE", "INSERT"}) {
            String sql = "FROM tmp_merge_table tmp1 WHERE tmp1.audit_action = '" + action + "' AND " +
                    "EXISTS (SELECT 1 FROM tmp_merge_table tmp2 JOIN audit.master_replication_log mrl " +
                    "ON mrl.audit_id = tmp2.audit_id " +
                    "WHERE tmp2.id = tmp1.id AND tmp2.audit_action = 'DELETE' AND tmp2.audit_id > tmp1.audit_id AND " +
                    "mrl.status = 0 AND mrl.destination_id_suffix = " + idSuffix + ")";

            conn.createStatement().executeUpdate("INSERT INTO tmp3 SELECT tmp1.audit_id " + sql);
        }
        if (displayOnly) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM "+
                    " audit.master_replication_log WHERE destination_id_suffix = " +
                    idSuffix + " AND status = 0 AND audit_id IN (SELECT id FROM tmp3)");
            if (rs.next()) {
                System.out.println("Removed: " + rs.getInt(1));
            }
            rs.close();
        } else {
            int removed = conn.createStatement().executeUpdate("UPDATE " +
                    "audit.master_replication_log " +
                    "SET status = 8 WHERE destination_id_suffix = " +
                    idSuffix + " AND status = 0 AND audit_id IN (SELECT id FROM tmp3)");

            System.out.println("Removed: " + removed);
        }

        // Both temporary tables are dropped so the next table can create them again.
        conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
        conn.createStatement().executeUpdate("DROP TABLE tmp3");
    }

    /**
     * Local counterpart of the delete pass. Its single audit_action <> 'DELETE' condition covers
     * both actions, so no tmp3 is needed.
     */
    private void processLocalDeletesForTable(String tableName, Timestamp transactionTimestamp) throws SQLException {
        if (!getCountsInTempTable(tableName, transactionTimestamp)) {
            return;
        }

        String sql = "FROM tmp_merge_table tmp1 WHERE tmp1.audit_action <> 'DELETE' AND " +
                "EXISTS (SELECT 1 FROM tmp_merge_table tmp2 JOIN audit.local_replication_log mrl " +
                "ON mrl.audit_id = tmp2.audit_id " +
                "WHERE tmp2.id = tmp1.id AND tmp2.audit_action = 'DELETE' AND tmp2.audit_id > tmp1.audit_id AND " +
                "mrl.status = 0)";

        if (displayOnly) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM "+
                    " audit.local_replication_log WHERE status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
            if (rs.next()) {
                System.out.println("Removed: " + rs.getInt(1));
            }
            rs.close();
        } else {
            int removed = conn.createStatement().executeUpdate("UPDATE " +
                    "audit.local_replication_log " +
                    "SET status = 8 WHERE  status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");

            System.out.println("Removed: " + removed);
        }

        conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
    }

    /**
     * Timestamps are sorted by pending count, descending, so the loop stops at the first one not
     * above count. Example: with count 1000 and counts 5000, 1200 and 800, the first two are
     * merged and the loop stops at 800. In master mode, destinationIdSuffix only chooses the
     * timestamps, because the merge processes every suffix.
     */
    public void doAllOver(int count, boolean local, int destinationIdSuffix) throws SQLException {

        if (local) {
            ResultSet rs = conn.createStatement().executeQuery("select count(*), audit_transaction_timestamp " +
                    "from audit.local_replication_log where status = 0 " +
                    "group by audit_transaction_timestamp " +
                    "order by count(*) desc");

            while (rs.next() && rs.getInt(1) > count) {

                String[] args = new String[] {"", "", rs.getTimestamp(2).toString()};

                System.out.println("COUNT: " + rs.getInt(1) + ", TS: " + args[START_ARG]);

                mergeLocalRowsWithRepeatedUpdatesOrDeletes(args);
            }
            rs.getStatement().close();
        } else {
            ResultSet rs = conn.createStatement().executeQuery("select count(*), audit_transaction_timestamp " +
                    "from audit.master_replication_log where destination_id_suffix = " + destinationIdSuffix +
                    " and status = 0 " +
                    "group by audit_transaction_timestamp " +
                    "order by count(*) desc");

            while (rs.next() && rs.getInt(1) > count) {

                String[] args = new String[] {"", "", rs.getTimestamp(2).toString()};

                System.out.println("COUNT: " + rs.getInt(1) + ", TS: " + args[START_ARG]);

                mergeRowsWithRepeatedUpdatesOrDeletes(args);
            }
            rs.getStatement().close();
        }
    }

    /**
     * Arguments: host, database, count threshold, then "l" for local or "m" for master, with an
     * optional suffix after "m" that defaults to 1. Credentials come from DatabaseConstants.
     */
    public static void main(String[] args) {
        String hostName = args[0];
        String dbName = args[1];

        int destinationIdSuffix = 1;
        int count = Integer.parseInt(args[2]);
        boolean local = false;

        if ("l".equals(args[3])) {
            local = true;
        } else if ("m".equals(args[3])) {
            local = false;

            if (args.length > 4) {
                destinationIdSuffix = Integer.parseInt(args[4]);
            }
        } else {
            System.err.println("Invalid parameter: " + args[3]);
            System.exit(1);
        }

        try {
            // Loads the PostgreSQL driver class; a missing driver ends up in the
            // ClassNotFoundException handler.
            Class.forName("org.postgresql.Driver");

            Connection conn = DriverManager.getConnection("jdbc:postgresql://" +
                    hostName + "/" + dbName, DatabaseConstants.getUsername(), DatabaseConstants.getPassword());
            ReplicationHelperTool replicationHelperTool = new ReplicationHelperTool(conn);
            replicationHelperTool.doAllOver(count, local, destinationIdSuffix);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
