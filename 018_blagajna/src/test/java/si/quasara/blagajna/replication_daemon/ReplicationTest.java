/*
 * Integration tests that build a master and a slave database on the local PostgreSQL server and
 * run the replication daemons and tools against them. createDatabases runs once for the class. It
 * recreates both databases, gives each a db_info row, stub functions and an items table, has
 * ReplicationUtils add the audit schema, and then registers the slave under id 2 on the master.
 * All tests share these databases, so rows carry over from test to test, and each test works on
 * its own item ids. startMaster runs the master daemon on a background thread, while the client
 * daemon and the tools run in the test thread and finish before the asserts.
 */
package si.quasara.blagajna.replication_daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.common.data.DbInfo;

/**
 * Runs the replication daemons and tools on two databases of the local PostgreSQL server: a
 * master (id suffix 1) and one slave (id suffix 2), each with the program's db_info and a small
 * table, audited by ReplicationUtils.
 */
public class ReplicationTest {

    private static final String HOST = "127.0.0.1";
    private static final String MASTER = "replication_test_master";
    private static final String SLAVE = "replication_test_slave";

    @BeforeClass
    public static void createDatabases() throws Exception {
        System.setProperty("database.username", "postgres");
        // Drops and creates go through the existing database named test, because PostgreSQL will
        // not drop a database that the current connection has open.
        try (Connection admin = connect("test"); Statement st = admin.createStatement()) {
            for (String db : new String[] {MASTER, SLAVE}) {
                st.execute("DROP DATABASE IF EXISTS " + db);
                st.execute("CREATE DATABASE " + db);
            }
        }
        // The master takes id suffix 1 with replication_master true, and the slave takes 2 with
        // replication_slave true, the negation of the same flag.
        createSchema(MASTER, 1, true);
        createSchema(SLAVE, 2, false);
        try (Connection master = connect(MASTER)) {
            // Registers the slave on the master under id 2, its id suffix, at the test host;
            // masterRefusesASlaveItDoesNotKnow removes and restores this same row.
            master.createStatement().execute("INSERT INTO audit.replication_slaves VALUES (2, '" + HOST + "', false, false, 'slave')");
        }
    }

    private static void createSchema(String db, int idSuffix, boolean master) throws Exception {
        try (Connection conn = connect(db); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE db_info (id integer PRIMARY KEY, version integer, id_suffix integer, "
                    + "replication_master boolean, replication_slave boolean, audit boolean)");
            st.execute("INSERT INTO db_info VALUES (1, " + DbInfo.getSupportedDbVersion() + ", " + idSuffix + ", "
                    + master + ", " + !master + ", true)");
            // With missing_ok true, current_setting yields null when quasara.replication_thread
            // was never set, so the function returns true only for 't' and returns null rather
            // than false when the setting is unset.
            st.execute("CREATE FUNCTION in_replication_thread() RETURNS boolean AS "
                    + "$$ SELECT current_setting('quasara.replication_thread', true) = 't' $$ LANGUAGE sql");
            st.execute("CREATE FUNCTION delete_orphaned_orderlines() RETURNS void AS $$ BEGIN END $$ LANGUAGE plpgsql");
            st.execute("CREATE FUNCTION recalculate_inventory() RETURNS void AS $$ BEGIN END $$ LANGUAGE plpgsql");
            st.execute("CREATE TABLE items (id bigint PRIMARY KEY, name text)");
        }
        // -create_audit runs after items exists; the tests later read audit.items and the audit
        // log tables.
        ReplicationUtils.main(new String[] {"-db", db, "-h", HOST, "-create_audit"});
    }

    private static Connection connect(String db) throws SQLException {
        return DriverManager.getConnection(dsn(db), "postgres", "");
    }

    private static String dsn(String db) {
        return "jdbc:postgresql://" + HOST + ":5432/" + db;
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row; a count(*)
     * comes back as a string such as "0".
     */
    private static String query(String db, String sql) throws SQLException {
        try (Connection conn = connect(db); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Starts a master daemon on a free port and waits until it accepts connections.
     */
    private static int startMaster() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port, and the socket is closed again so the
        // daemon can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final int masterPort = port;
        final ReplicationMasterDaemon masterDaemon = new ReplicationMasterDaemon(dsn(MASTER));
        Thread masterThread = new Thread(() -> masterDaemon.run(dsn(MASTER), masterPort, 2, ReplicationDaemon.getTimeouts("30"), 100));
        // A daemon thread, so it does not keep the JVM alive once the tests end.
        masterThread.setDaemon(true);
        masterThread.start();
        // Polls until a connection succeeds: attempts i = 0 to 51, with 51 sleeps of 100 ms
        // between them (about 5 seconds), and the last IOException is then rethrown.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket(HOST, port)) {
                return port;
            } catch (java.io.IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void clientAndMasterExchangeTheirChanges() throws Exception {
        try (Connection slave = connect(SLAVE); Connection master = connect(MASTER)) {
            slave.createStatement().execute("INSERT INTO items VALUES (102, 'made on the slave')");
            master.createStatement().execute("INSERT INTO items VALUES (101, 'made on the master')");
        }
        int port = startMaster();

        new ReplicationClientDaemon(dsn(SLAVE), true, false).run(dsn(SLAVE), HOST, port, ReplicationDaemon.getTimeouts("30"), 100);

        assertEquals("made on the slave", query(MASTER, "SELECT name FROM items WHERE id = 102"));
        assertEquals("made on the master", query(SLAVE, "SELECT name FROM items WHERE id = 101"));
        // A row held back keeps status 0, as the refusal test expects, so a count of 0 means no
        // logged row is still waiting.
        assertEquals("0", query(SLAVE, "SELECT count(*) FROM audit.local_replication_log WHERE status = 0"));
        assertEquals("0", query(MASTER, "SELECT count(*) FROM audit.master_replication_log WHERE status = 0"));
        assertEquals("0", query(MASTER, "SELECT count(*) FROM audit.local_replication_log WHERE status = 0"));
    }

    @Test
    public void masterRefusesASlaveItDoesNotKnow() throws Exception {
        int port;
        try (Connection master = connect(MASTER)) {
            // The slave list is empty only while the master starts, and finally puts the row back
            // before the client connects, so the expected refusal comes from the list as the
            // master read it on start.
            master.createStatement().execute("DELETE FROM audit.replication_slaves");
            try {
                port = startMaster();
            } finally {
                master.createStatement().execute("INSERT INTO audit.replication_slaves VALUES (2, '" + HOST + "', false, false, 'slave')");
            }
        }
        try (Connection slave = connect(SLAVE)) {
            slave.createStatement().execute("INSERT INTO items VALUES (401, 'kept back')");
        }

        new ReplicationClientDaemon(dsn(SLAVE), true, false).run(dsn(SLAVE), HOST, port, ReplicationDaemon.getTimeouts("30"), 100);

        assertEquals(null, query(MASTER, "SELECT name FROM items WHERE id = 401"));
        assertEquals("0", query(SLAVE, "SELECT min(l.status) FROM audit.local_replication_log l JOIN audit.items a USING (audit_id) WHERE a.id = 401"));
    }

    @Test
    public void helperToolRetiresRowsSupersededInTheSameTransaction() throws Exception {
        try (Connection slave = connect(SLAVE); Statement st = slave.createStatement()) {
            // All five changes go into one transaction so they share one
            // audit_transaction_timestamp, which the join below matches on.
            slave.setAutoCommit(false);
            st.execute("INSERT INTO items VALUES (201, 'a')");
            st.execute("UPDATE items SET name = 'b' WHERE id = 201");
            st.execute("UPDATE items SET name = 'c' WHERE id = 201");
            st.execute("INSERT INTO items VALUES (202, 'gone')");
            st.execute("DELETE FROM items WHERE id = 202");
            slave.commit();
            slave.setAutoCommit(true);

            new ReplicationHelperTool(slave).doAllOver(1, true, 0);
        }
        String statuses = "SELECT string_agg(l.status::text, ',' ORDER BY l.audit_id) FROM audit.local_replication_log l "
                + "JOIN audit.items a USING (audit_id, audit_transaction_timestamp) WHERE a.id = ";
        // Log rows in audit_id order: for 201 the insert and the last update stay 0 while the
        // middle update gets 7; for 202 the insert gets 8 and the delete stays 0.
        assertEquals("0,7,0", query(SLAVE, statuses + 201));
        assertEquals("8,0", query(SLAVE, statuses + 202));
    }

    @Test
    public void displayShowsTheLoggedStatements() throws Exception {
        try (Connection slave = connect(SLAVE)) {
            slave.createStatement().execute("INSERT INTO items VALUES (301, 'shown')");
        }
        String auditId = query(SLAVE, "SELECT audit_id FROM audit.items WHERE id = 301");
        // System.out is swapped for a buffer while the tool prints, and finally restores it even
        // if the tool throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            DisplayReplicationTransaction.main(new String[] {"-db", SLAVE, "-h", HOST, "-id", auditId});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("INSERT INTO items id = 301, name = 'shown'"));
    }
}
