/*
 * Merges rows of party_summaries that agree on party_id and all eight name, comment and address
 * fields into the row with the smallest id. createMappingTable fills id_mapping with each row's id
 * and the smallest id of its group. Every listed referencing column is then pointed at that
 * smallest id, and only after that are the other rows deleted. The work runs as a LongRunningTask,
 * and its session is kept in a field because deleteUnusedPartySummaries opens its own transactions
 * on it. Temporary indexes speed up the updates and are dropped at the end together with
 * id_mapping.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class RemoveDuplicatePartySummaries extends AbstractDbFix {

    /**
     * Set when the task starts and closed when it ends. deleteUnusedPartySummaries needs it to
     * begin transactions, so that method may only run inside the task.
     */
    private Session session;

    @Override
    public void run(ProgressCallBack progressCallBack) {
        LongRunningTaskUtils.runTask(null, new LongRunningTask() {

            // Text returned by getMinorText; it is updated before each phase.
            private String text2 = "";

            @Override
            public void run(ProgressCallBack progressCallBack) {
                session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    try {
                        // All raw SQL runs on the session's own JDBC connection, so it joins the
                        // Hibernate transactions begun on the session.
                        Connection conn = session.connection();

                        text2 = "Iščem podvojene zapise";
                        progressCallBack.updateProgress(0);

                        // Ustvarimo tabelo
                        createMappingTable(conn);

                        // A flat list of table and column pairs, read two at a time: each even
                        // index is a table and the next entry is its column holding a
                        // party_summaries id. There are 11 pairs.
                        String[] tablesAndColumns = new String[] {
                                "orders", "vendor_id",
                                "orders", "sales_agent_id",
                                "orders", "payment_receiver_id",
                                "orders", "order_initiator_id",
                                "orders", "purchaser_id",
                                "orders", "delivery_receiver_id",
                                "order_lines", "delivery_receiver_id",
                                "amend_party_summary_events", "original_party_summary_id",
                                "amend_party_summary_events", "new_party_summary_id",
                                "inventory_transfers", "receiver_id",
                                "inventory_transfers", "dispatcher_id"
                        };
                        // Starts at 10, and the repointing loop adds 5 per pair, giving 15 up to
                        // 65 before deletion reports 70.
                        int progress = 10;
                        for (int ii=0;ii<tablesAndColumns.length;ii+=2) {
                            String tableName = tablesAndColumns[ii];
                            String columnName = tablesAndColumns[ii+1];
                            // Indexes are named tmp_<table>_<column>, such as
                            // tmp_orders_vendor_id, and are created only when absent, so a run
                            // after an interrupted one does not fail on an existing name.
                            if (!indexExists(conn, "tmp_" + tableName + "_" + columnName)) {
                                Statement indexStat = conn.createStatement();
                                try {
                                    indexStat.executeUpdate("CREATE INDEX tmp_" + tableName + "_" + columnName + " ON " + tableName + "(" + columnName + ")");
                                } finally {
                                    indexStat.close();
                                }
                            }
                        }
                        // Commits the mapping table and indexes, then runs ANALYZE in its own
                        // transaction so that planner statistics cover them before the updates.
                        tx.commit();
                        tx = session.beginTransaction();
                        conn.createStatement().executeUpdate("ANALYZE");
                        tx.commit();
                        // Each column is repointed and committed separately, so if a later column
                        // fails, the earlier columns stay changed.
                        for (int ii=0;ii<tablesAndColumns.length;ii+=2) {
                            tx = session.beginTransaction();
                            progress+=5;
                            String tableName = tablesAndColumns[ii];
                            String columnName = tablesAndColumns[ii+1];
                            text2 = "Odstranjujem podvojene zapise v " + tableName + "." + columnName;
                            progressCallBack.updateProgress(progress);
                            removeDuplicatesInColumn(conn, tableName, columnName);
                            tx.commit();
                        }
                        text2 = "Brišem odvečne zapise...";
                        progressCallBack.updateProgress(70);
                        // Runs only after every listed column points at the kept ids, and opens
                        // and commits its own transactions through the session field.
                        deleteUnusedPartySummaries(conn);
                        progressCallBack.updateProgress(80);

                        // One final transaction drops the temporary indexes and id_mapping.
                        tx = session.beginTransaction();
                        for (int ii=0;ii<tablesAndColumns.length;ii+=2) {
                            progress+=5;
                            String tableName = tablesAndColumns[ii];
                            String columnName = tablesAndColumns[ii+1];
                            conn.createStatement().executeUpdate("DROP INDEX tmp_" + tableName + "_" + columnName);
                        }
                        conn.createStatement().executeUpdate("DROP TABLE id_mapping");
                        tx.commit();

                        progressCallBack.updateProgress(100);

                    } catch (SQLException ex) {
                        if (tx.isActive()) {
                            tx.rollback();
                        }
                        throw new RuntimeException(ex);
                    }
                } finally {
                    session.close();
                }
            }

            @Override
            public String getTitle() {
                return "Optimizacija baze";
            }

            @Override
            public String getMajorText() {
                return "Odstranjujem podvojene party summary zapise...";
            }

            @Override
            public String getMinorText() {
                return text2;
            }

            @Override
            public boolean isMinorTextVisible() {
                return false;
            }

            @Override
            public void performAfterCompletion() {

            }
        });
    }

    /**
     * id_mapping is created with its min_id index on first use and emptied on later runs.
     * unique_party_summaries holds one row, with the smallest id, per distinct combination of
     * party_id and the eight fields. GROUP BY puts NULLs together and IS NOT DISTINCT FROM matches
     * NULL to NULL, so every row joins its own group. If ids 5, 9 and 12 match, id_mapping maps 5,
     * 9 and 12 to 5. party_id is compared with =, so rows with a NULL party_id get no mapping.
     */
    private void createMappingTable(Connection conn) throws SQLException {
        if (!tableExists(conn, "id_mapping")) {
            conn.createStatement().executeUpdate("CREATE TABLE id_mapping (id int8, min_id int8, primary key(id))");
            conn.createStatement().executeUpdate("CREATE INDEX id_mapping_min_id_idx ON id_mapping (min_id)");
        } else {
            conn.createStatement().executeUpdate("TRUNCATE TABLE id_mapping");
        }

        conn.createStatement().executeUpdate(
                "CREATE TEMP TABLE unique_party_summaries (party_id int8, name varchar, comment varchar, address_line varchar, " +
                        "zip_code varchar, city varchar, state varchar, country varchar, additional_address_line varchar, min_id int8)");

        conn.createStatement().executeUpdate(
                "INSERT INTO unique_party_summaries " +
                        "SELECT ps.party_id, ps.name, ps.comment, ps.address_line, ps.zip_code, ps.city, ps.state, ps.country, ps.additional_address_line, min(ps.id) " +
                        "FROM party_summaries ps " +
                        "GROUP BY ps.party_id, ps.name, ps.comment, ps.address_line, ps.zip_code, ps.city, ps.state, ps.country, ps.additional_address_line");

        conn.createStatement().executeUpdate(
                "INSERT INTO id_mapping " +
                        "SELECT ps1.id, ps2.min_id FROM party_summaries ps1, unique_party_summaries ps2 " +
                        "WHERE ps1.party_id=ps2.party_id " +
                        "AND (ps1.name IS NOT DISTINCT FROM ps2.name)" +
                        "AND (ps1.comment IS NOT DISTINCT FROM ps2.comment)" +
                        "AND (ps1.address_line IS NOT DISTINCT FROM ps2.address_line)" +
                        "AND (ps1.zip_code IS NOT DISTINCT FROM ps2.zip_code)" +
                        "AND (ps1.city IS NOT DISTINCT FROM ps2.city)" +
                        "AND (ps1.state IS NOT DISTINCT FROM ps2.state)" +
                        "AND (ps1.country IS NOT DISTINCT FROM ps2.country)" +
                        "AND (ps1.additional_address_line IS NOT DISTINCT FROM ps2.additional_address_line)");
    }

    /**
     * Replaces each non-null reference with the smallest id of its group. References already at
     * that id are not touched, and neither are references with no mapping, because the subquery
     * gives NULL and the comparison is not true. A vendor_id of 12 becomes 5.
     */
    private void removeDuplicatesInColumn(Connection conn, String tableName, String columnName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            stat.executeUpdate(
                    "UPDATE " + tableName + " SET " + columnName + "=(SELECT min_id FROM id_mapping WHERE id=" + columnName + ") " +
                            "WHERE " + columnName + " IS NOT NULL AND " + columnName + " <> (SELECT min_id FROM id_mapping WHERE id=" + columnName + ")");
        } finally {
            stat.close();
        }
    }

    /**
     * Counts the rows to drop in a first transaction, then deletes them in blocks of 100 chosen by
     * ORDER BY id with LIMIT and OFFSET. After each block it commits and advances the offset by
     * 100, stopping once the offset reaches that count; a count of 250 gives deletes at offsets 0,
     * 100 and 200.
     */
    private void deleteUnusedPartySummaries(Connection conn) throws SQLException {
        int blockSize = 100;
        Transaction tx = session.beginTransaction();
        int count = 0;

        ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM id_mapping WHERE id <> min_id");
        if (rs.next()) {
            count = rs.getInt(1);
        }
        rs.close();
        tx.commit();
        int pos = 0;
        while (pos < count) {
            tx = session.beginTransaction();
            Statement stat = conn.createStatement();
            try {
                stat.executeUpdate("DELETE FROM party_summaries WHERE id IN (SELECT id FROM id_mapping WHERE id <> min_id ORDER BY id LIMIT " + blockSize + " OFFSET " + pos + ")");
            } finally {
                stat.close();
            }
            pos += blockSize;
            tx.commit();
        }
    }

    @Override
    public String getDescription() {
        return "Iz tabele party_summaries odstrani podvojene zapise";
    }

    /**
     * True when pg_class holds an index of that name in any schema.
     */
    protected boolean indexExists(Connection conn, String indexName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + indexName + "' and relkind='i'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * True when pg_class holds an ordinary table of that name in any schema.
     */
    protected boolean tableExists(Connection conn, String tableName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + tableName + "' and relkind='r'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * Loads the application properties and runs without a callback. A failed load is printed, and
     * the process exits with 0 in both cases.
     */
    public static void main(String[] args) {

        try {
            Application.loadProperties();

            RemoveDuplicatePartySummaries removeDuplicatePartySummaries = new RemoveDuplicatePartySummaries();
            removeDuplicatePartySummaries.run(null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.exit(0);

    }
}
