/*
 * Prints the changes recorded in the audit schema of a PostgreSQL database as readable SQL-like
 * statements, for one or more audit transaction timestamps. main parses the options, opens the
 * connection and optionally calls rebuildLocalLog. It then gathers timestamps from an audit id, an
 * ad hoc query or a literal value. For each timestamp it reads the audit_id and table_name rows
 * from local_replication_log, or from master_replication_log with -m, and fetches each audit row.
 * formatStatement or formatDeleteStatement append "column = value, " pieces to a StringBuilder,
 * and printStatement cuts the final two characters before printing.
 */
package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import si.quasara.blagajna.DatabaseConstants;
import si.quasara.common.util.FileUtils;

/**
 * Prikaze transakcijo z dolocenim timestamp-om v audit logu
 * (local_replication_log ali master_replication_log)
 */
public class DisplayReplicationTransaction {

    static {
        // Runs once when the class loads, before main parses options or opens the connection.
        FileUtils.addAdvantikUserDirToSystemProperties();
    }
    /**
     * Program sprejme naslednje argumente, npr.:
     * -db ime_baze -t "2012-01-01 00:00:00.000" -d 1 -m
     * <p/>
     * --> -d je vrednost destination_id_suffix v master_replication_log
     */
    public static void main(String[] args) {
        Option dbOption = new Option("db", true, "Name of the database from which client data will be read");
        // A missing -db makes parse throw, and the catch block prints the stack trace.
        dbOption.setRequired(true);
        Options options = new Options();
        options.addOption(dbOption);
        // With setRequired below, exactly one of -id, -t and -s must be given; commons-cli rejects
        // zero or two of them during parse.
        OptionGroup optionGroup = new OptionGroup()
                .addOption(new Option("id", true, "Audit id from which audit transaction timestamp will be found"))
                .addOption(new Option("t", true, "Audit transaction timestamp"))
                .addOption(new Option("s", true, "SQL statement which retrieves transaction timestamps"));
        options.addOption(new Option("h", true, "Database host"));
        options.addOption(new Option("d", true, "Destination id suffix (if running on master)"));
        options.addOption(new Option("m", false, "Display transaction from replication master"));
        options.addOption(new Option("b", false, "Rebuild local replication log (in case of databases which don't have replication)"));

        optionGroup.setRequired(true);
        options.addOptionGroup(optionGroup);
        CommandLineParser parser = new GnuParser();

        Connection conn = null;
        try {
            CommandLine line = parser.parse(options, args);
            // grab command line arguments
            String dbName = line.getOptionValue("db");
            String hostName = line.hasOption("h") ? line.getOptionValue("h") : "localhost";
            Class.forName("org.postgresql.Driver");
            conn = DriverManager.getConnection("jdbc:postgresql://" + hostName + "/" + dbName, DatabaseConstants.getUsername(), DatabaseConstants.getPassword());
            if (line.hasOption("b")) {
                rebuildLocalLog(conn);
            }
            List<Timestamp> timestamps = new ArrayList<Timestamp>();
            int destinationIdSuffix = line.hasOption("d") ? Integer.valueOf(line.getOptionValue("d")) : 0;
            boolean master = line.hasOption("m");

            if (line.hasOption("id")) {
                Long auditId = Long.valueOf(line.getOptionValue("id"));
                String logTable = master ? "master_replication_log" : "local_replication_log";
                // Only the first matching row's timestamp is kept; an unknown id leaves the list
                // empty.
                ResultSet rs = conn.createStatement().executeQuery("SELECT audit_transaction_timestamp FROM audit." + logTable + " WHERE audit_id = " + auditId);
                if (rs.next()) {
                    timestamps.add(rs.getTimestamp(1));
                }
                rs.close();
            } else if (line.hasOption("s")) {
                // The query text runs as given; the first column of every returned row is read as
                // a timestamp.
                ResultSet res = conn.createStatement().executeQuery(line.getOptionValue("s"));
                while (res.next()) {
                    timestamps.add(res.getTimestamp(1));
                }
                res.close();
            } else if (line.hasOption("t")) {
                // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss[.fffffffff] and otherwise
                // throws IllegalArgumentException, which ends in the catch block.
                timestamps.add(Timestamp.valueOf(line.getOptionValue("t")));
            }
            if (timestamps.isEmpty()) {
                System.err.println("No rows for this transaction timestamp!");
                System.exit(0);
            }
            for (Timestamp timestamp : timestamps) {
                System.out.println("Transaction with timestamp " + timestamp + " =========================================================");
                PreparedStatement st;
                // On the master the rows are also filtered by destination_id_suffix, which is 0
                // without -d. Both queries order by audit_id, so statements print in audit order.
                if (master) {
                    st = conn.prepareStatement("SELECT audit_id, table_name FROM audit.master_replication_log WHERE audit_transaction_timestamp = ? AND destination_id_suffix = ? ORDER BY audit_id");
                    st.setInt(2, destinationIdSuffix);
                } else {
                    st = conn.prepareStatement("SELECT audit_id, table_name FROM audit.local_replication_log WHERE audit_transaction_timestamp = ? ORDER BY audit_id");
                }
                st.setTimestamp(1, timestamp);
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    String tableName = rs.getString(2);
                    Statement stTable = conn.createStatement();
                    // Each log row names the audit table that holds the change. That table is
                    // queried by the row's audit_id, and only its first row is printed.
                    ResultSet rsTable = stTable.executeQuery("SELECT * FROM audit." + tableName + " WHERE audit_id = " + rs.getLong(1));
                    if (rsTable.next()) {
                        System.out.println("------------");
                        // The audit_action value picks the statement form; any other value prints
                        // just the separator line.
                        String action = rsTable.getString("audit_action");
                        if ("UPDATE".equals(action)) {
                            // UPDATE and INSERT share one column format, e.g. UPDATE t SET id = 5,
                            // code = 'x' and INSERT INTO t id = 5, code = 'x'.
                            formatStatement(rsTable, new StringBuilder("UPDATE " + tableName + " SET "));
                        } else if ("INSERT".equals(action)) {
                            formatStatement(rsTable, new StringBuilder("INSERT INTO " + tableName + " "));
                        } else if ("DELETE".equals(action)) {
                            formatDeleteStatement(tableName, rsTable, conn);
                        }
                    }
                    rsTable.close();
                    stTable.close();
                }
                rs.close();
                st.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Obnovi lokalni log za baze, ki nimajo replikacije
     */
    private static void rebuildLocalLog(Connection conn) throws SQLException {
        // Empties the local log first, so each run rebuilds it from the audit tables alone with no
        // rows left from earlier runs.
        conn.createStatement().executeUpdate("TRUNCATE TABLE audit.local_replication_log");
        ResultSet res = conn.createStatement().executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'audit'");
        while (res.next()) {
            String tableName = res.getString(1);
            System.err.println(tableName);
            // Skips the four bookkeeping tables, so only the remaining audit tables feed the log.
            if (!"local_replication_log".equals(tableName) && !"replication_exceptions".equals(tableName)
                    && !"replication_slaves".equals(tableName) && !"master_replication_log".equals(tableName)) {
                // GROUP BY gives one log row per distinct audit_id and timestamp pair, with the
                // table name as a literal and 0 as the fourth column.
                conn.createStatement().executeUpdate("INSERT INTO audit.local_replication_log " +
                        "SELECT audit_id, audit_transaction_timestamp, '" + tableName + "', 0 " +
                        "FROM audit." + tableName +
                        " GROUP BY audit_id, audit_transaction_timestamp");
            }
        }
        res.close();
    }

    private static void formatDeleteStatement(String tableName, ResultSet rs, Connection conn) throws SQLException {
        StringBuilder st = new StringBuilder("DELETE FROM " + tableName + " WHERE ");
        // Key column names come from SchemaInfo.findPrimaryKeysNoCache. Each one is read from the
        // audit row, so the audit table must hold those columns under the same names.
        String[] keys = SchemaInfo.findPrimaryKeysNoCache(conn, tableName);
        String separator = "";
        for (String key : keys) {
            // Values are appended via toString without quotes, e.g. DELETE FROM t WHERE id = 5 AND
            // line = 2.
            st.append(separator).append(key).append(" = ").append(rs.getObject(key));
            separator = " AND ";
        }
        // The trailing ", " matches what formatStatement leaves, because printStatement always
        // cuts the last two characters.
        st.append(", ");
        rs.close();
        printStatement(st);
    }

    public static void formatStatement(ResultSet rs, StringBuilder st) throws SQLException {
        ResultSetMetaData data = rs.getMetaData();
        formatStatement(rs, data, st, false);
        // Closes the result set passed in; the later close in main's loop then acts on an already
        // closed set, which JDBC treats as a no-op.
        rs.close();
        printStatement(st);
    }

    /**
     * Formatira statement iz result seta
     *
     * @param rs             - rezultati iz auditne tabele
     * @param appendAll      - ali vkljuciti tudi auditne stolpce
     */
    public static void formatStatement(ResultSet rs, ResultSetMetaData data, StringBuilder st, boolean appendAll) throws SQLException {
        // JDBC columns are 1-based, hence i + 1. With appendAll false, columns audit_id, id and
        // code give "id = 5, code = 'x', ".
        for (int i = 0; i < data.getColumnCount(); i++) {
            String columnName = data.getColumnName(i + 1);
            if (appendAll || !columnName.startsWith("audit_")) {
                st.append(columnName).append(" = ");
                Object o = rs.getObject(i + 1);
                int columnType = data.getColumnType(i + 1);
                // Only VARCHAR, LONGVARCHAR and CHAR values are wrapped in single quotes, with no
                // escaping. Every other type, dates included, is appended bare, and null becomes
                // NULL in both branches.
                if (columnType == Types.VARCHAR || columnType == Types.LONGVARCHAR || columnType == Types.CHAR) {
                    st.append(o == null ? "NULL" : "'" + o + "'");
                } else {
                    st.append(o == null ? "NULL" : o);
                }
                st.append(", ");
            }
        }
    }

    private static void printStatement(StringBuilder st) {
        // Drops the last two characters, the ", " separator: "UPDATE t SET id = 5, " prints as
        // "UPDATE t SET id = 5". If no column was appended, two characters of the prefix are cut
        // instead.
        System.out.println(st.substring(0, st.length() - 2));
    }
}
