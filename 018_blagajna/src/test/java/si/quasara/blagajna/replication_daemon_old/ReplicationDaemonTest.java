/*
 * Tests the old ReplicationDaemon on two databases rebuilt for each test. Both get db_info, the
 * tables items and tags with row 1 named 'first', and the log script from the
 * sql/local_replication_log.sql resource; the master also gets the master_replication_log tables
 * and sequence. The daemon lists the master as its own client 0 and the other database as client
 * 1, and each ReplicationThread is run directly in the test thread. Both tests cut row_id in
 * local_replication_log down to its second ':'-separated part, so rows of items and tags end up
 * under the same row_id.
 */
package si.quasara.blagajna.replication_daemon_old;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * The old daemon on two databases of the local PostgreSQL server, each with the log schema that
 * sql/local_replication_log.sql creates: the master is also its own client 0, client 1 the other.
 */
public class ReplicationDaemonTest {

    private static final String MASTER = "old_replication_test_master";
    private static final String CLIENT = "old_replication_test_client";

    private static Connection connect(String db) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "postgres", "");
    }

    /**
     * Each call drops and recreates the database through the test database, so every test starts
     * from the same rows.
     */
    private static void createDatabase(String db) throws Exception {
        try (Connection admin = connect("test"); Statement st = admin.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + db);
            st.execute("CREATE DATABASE " + db);
        }
        String logSchema;
        try (InputStream in = ReplicationDaemonTest.class.getResourceAsStream("/sql/local_replication_log.sql")) {
            logSchema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = connect(db); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE db_info (id integer PRIMARY KEY, version integer)");
            st.execute("INSERT INTO db_info VALUES (1, 1327)");
            st.execute("CREATE FUNCTION in_replication_thread() RETURNS boolean AS "
                    + "$$ SELECT current_setting('quasara.replication_thread', true) = 't' $$ LANGUAGE sql");
            st.execute("CREATE FUNCTION delete_orphaned_orderlines() RETURNS void AS $$ BEGIN END $$ LANGUAGE plpgsql");
            st.execute("CREATE TABLE items (id bigint PRIMARY KEY, name text)");
            st.execute("INSERT INTO items VALUES (1, 'first')");
            st.execute("CREATE TABLE tags (id bigint PRIMARY KEY, name text)");
            st.execute("INSERT INTO tags VALUES (1, 'first')");
            // The whole log script goes in one execute call, after the tables and their first rows
            // exist.
            st.execute(logSchema);
        }
    }

    /**
     * Returns the open master connection, and the caller closes it, as both tests do.
     */
    private static Connection createDatabases() throws Exception {
        System.setProperty("database.username", "postgres");
        createDatabase(MASTER);
        createDatabase(CLIENT);
        Connection master = connect(MASTER);
        // Only the master gets master_replication_log, a key table whose rows are deleted along
        // with their log row, and the id sequence.
        master.createStatement().execute("CREATE TABLE master_replication_log (id bigint PRIMARY KEY, id_suffix bigint, "
                + "row_id text, \"timestamp\" timestamp, status int, table_name text)");
        master.createStatement().execute("CREATE TABLE master_replication_log_keys (log_id bigint REFERENCES "
                + "master_replication_log(id) ON DELETE CASCADE, column_name text, column_value text)");
        master.createStatement().execute("CREATE SEQUENCE master_replication_log_id_seq");
        return master;
    }

    private static ReplicationDaemon daemon() throws Exception {
        Properties conf = new Properties();
        conf.setProperty("sql_port", "5432");
        conf.setProperty("sql_database", MASTER);
        conf.setProperty("rep_master_ip", "127.0.0.1");
        conf.setProperty("rep_master_sleep", "1");
        // rep_clients is a comma list of slash-separated entries; the first part is the number the
        // ReplicationThread constructor takes below (0 or 1) and the last part is the database
        // name.
        conf.setProperty("rep_clients", "0/127.0.0.1/1/" + MASTER + ",1/127.0.0.1/1/" + CLIENT);
        ReplicationDaemon daemon = new ReplicationDaemon();
        daemon.init(conf);
        // Set after init, so it overrides whatever init chose for this option.
        daemon.opts_sequential_operation = true;
        return daemon;
    }

    @Test
    public void rowChangedOnTheMasterReachesTheClient() throws Exception {
        try (Connection master = createDatabases()) {
            master.createStatement().execute("UPDATE items SET name = 'changed on the master' WHERE id = 1");
            master.createStatement().execute("INSERT INTO items VALUES (2, 'new on the master')");
            master.createStatement().execute("UPDATE tags SET name = 'tag on the master' WHERE id = 1");
            // row_id '1' of both tables, as in the client's case below
            master.createStatement().execute("UPDATE local_replication_log SET row_id = split_part(row_id, ':', 2)");
        }
        ReplicationDaemon daemon = daemon();

        // Calls run() rather than start(): client 0, the master itself, goes first, then client 1,
        // and each finishes before the next line.
        new ReplicationThread(daemon, 0).run();
        new ReplicationThread(daemon, 1).run();

        // Joins the item names in id order and appends the tag name, so one string checks all
        // three changes.
        try (Connection client = connect(CLIENT); ResultSet rs = client.createStatement().executeQuery(
                "SELECT string_agg(name, ',' ORDER BY id) || ',' || (SELECT name FROM tags WHERE id = 1) FROM items")) {
            rs.next();
            assertEquals("changed on the master,new on the master,tag on the master", rs.getString(1));
        }
    }

    @Test
    public void rowsOfTwoTablesUnderOneRowIdBothReachTheMaster() throws Exception {
        createDatabases().close();
        try (Connection client = connect(CLIENT); Statement st = client.createStatement()) {
            st.execute("UPDATE items SET name = 'item on the client' WHERE id = 1");
            st.execute("UPDATE tags SET name = 'tag on the client' WHERE id = 1");
            // a log that keys its rows by their key alone, as row_id '1' of both tables
            st.execute("UPDATE local_replication_log SET row_id = split_part(row_id, ':', 2)");
        }

        // Only client 1 runs, so the changes must travel from the client database to the master.
        new ReplicationThread(daemon(), 1).run();

        // Row 1 in both tables must carry the client's values, showing that neither change hid the
        // other under the shared row_id.
        try (Connection master = connect(MASTER); ResultSet rs = master.createStatement().executeQuery(
                "SELECT i.name || ',' || t.name FROM items i, tags t WHERE i.id = 1 AND t.id = 1")) {
            rs.next();
            assertEquals("item on the client,tag on the client", rs.getString(1));
        }
    }
}
