/*
 * A command-line tool that prints the changes of one or more replication transactions as readable
 * SQL statements. main connects to a PostgreSQL database and optionally rebuilds the local
 * replication log. It then collects transaction timestamps from an audit id, a literal timestamp
 * or an arbitrary query, and for each timestamp lists the logged audit rows from the local or
 * master log. Each audit row is read in full from its audit table and rendered by formatStatement
 * or formatDeleteStatement, both of which end in printStatement trimming the trailing separator.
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

public class DisplayReplicationTransaction {

  static {
    FileUtils.addAdvantikUserDirToSystemProperties();
  }

  public static void main(String[] args) {
    Option dbOption = new Option("db", true, "Name of the database from which client data will be read");
    dbOption.setRequired(true);
    
    Options options = new Options();
    options.addOption(dbOption);
    // Exactly one of id, t and s must be given, because the group is marked required below.
    OptionGroup optionGroup = new OptionGroup().
        addOption(new Option("id", true, "Audit id from which audit transaction timestamp will be found")).
        addOption(new Option("t", true, "Audit transaction timestamp")).
        addOption(new Option("s", true, "SQL statement which retrieves transaction timestamps"));
    options.addOption(new Option("h", true, "Database host"));
    options.addOption(new Option("d", true, "Destination id suffix (if running on master)"));
    options.addOption(new Option("m", false, "Display transaction from replication master"));
    options.addOption(new Option("b", false, "Rebuild local replication log (in case of databases which don't have replication)"));
    optionGroup.setRequired(true);
    options.addOptionGroup(optionGroup);
    
    CommandLineParser parser = new GnuParser();
    try {
      CommandLine line = parser.parse(options, args);
      String dbName = line.getOptionValue("db");
      String hostName = line.hasOption("h") ? line.getOptionValue("h") : "localhost";
      Class.forName("org.postgresql.Driver");
      Connection conn = DriverManager.getConnection("jdbc:postgresql://" + hostName + "/" + dbName,
          DatabaseConstants.getUsername(), DatabaseConstants.getPassword());
      // Rebuilding happens before the timestamp lookup, so a lookup by audit id in the local log
      // sees the rebuilt entries.
      if (line.hasOption("b")) {
        rebuildLocalLog(conn);
      }

      List<Timestamp> timestamps = new ArrayList<Timestamp>();
      // Without -d, the master log is filtered on destination suffix 0.
      int destinationIdSuffix = line.hasOption("d") ? Integer.valueOf(line.getOptionValue("d")) : 0;
      boolean master = line.hasOption("m");

      if (line.hasOption("id")) {
        Long auditId = Long.valueOf(line.getOptionValue("id"));
        String logTable = master ? "master_replication_log" : "local_replication_log"; 
        ResultSet rs = conn.createStatement().executeQuery("SELECT audit_transaction_timestamp FROM audit." +
            logTable + " WHERE audit_id = " + auditId);
        // Only the first matching row is used; an unknown audit id leaves the list empty.
        if (rs.next()) {
          timestamps.add(rs.getTimestamp(1));
        }
        rs.close();
      } else if (line.hasOption("s")) {
        // The first column of every row the user's query returns is read as a timestamp.
        ResultSet res = conn.createStatement().executeQuery(line.getOptionValue("s"));
        while (res.next()) {
          timestamps.add(res.getTimestamp(1));
        }
        res.close();
      } else if (line.hasOption("t")) {
        // Timestamp.valueOf expects the JDBC escape form yyyy-mm-dd hh:mm:ss with optional
        // fractional seconds and throws IllegalArgumentException otherwise, which the catch below
        // prints.
        timestamps.add(Timestamp.valueOf(line.getOptionValue("t")));
      }
      if (timestamps.isEmpty()) {
        System.err.println("No rows for this transaction timestamp!");
        // Exits with status 0 even though nothing was found.
        System.exit(0);
      }
      
      for (Timestamp timestamp : timestamps) {
        System.out.println("Transaction with timestamp " + timestamp + " =========================================================");
        StringBuilder st = null;
        PreparedStatement st2 = null;
        if (master) {
          st2 = conn.prepareStatement("SELECT audit_id, table_name FROM audit.master_replication_log WHERE audit_transaction_timestamp = ? AND destination_id_suffix = ? ORDER BY audit_id");
          st2.setInt(2, destinationIdSuffix);
        } else {
          st2 = conn.prepareStatement("SELECT audit_id, table_name FROM audit.local_replication_log WHERE audit_transaction_timestamp = ? ORDER BY audit_id");
        }
        st2.setTimestamp(1, timestamp);
        ResultSet rs = st2.executeQuery();
        while (rs.next()) {
          String tableName = rs.getString(2);
          st = new StringBuilder();
          Statement stTable = conn.createStatement();
          // Each log entry names the audit table that holds the full row, which is fetched by its
          // audit_id; an audit id with no row prints nothing.
          ResultSet rsTable = stTable.executeQuery("SELECT * FROM audit." + tableName + " WHERE audit_id = " + rs.getLong(1));
          if (rsTable.next()) {
            System.out.println("------------");
            String action = rsTable.getString("audit_action");
            // Actions other than UPDATE, INSERT and DELETE print only the separator line.
            if ("UPDATE".equals(action)) {
              st.append("UPDATE " + tableName + " SET ");
              formatStatement(rsTable, st);
            } else if ("INSERT".equals(action)) {
              st.append("INSERT INTO " + tableName + " ");
              formatStatement(rsTable, st);
            } else if ("DELETE".equals(action)) {
              formatDeleteStatement(tableName, rsTable, conn);
            }
          }
          // formatStatement and formatDeleteStatement have already closed rsTable, and closing a
          // closed JDBC ResultSet again has no effect.
          rsTable.close();
          stTable.close();
        }
        rs.close();
        st2.close();
      }
      conn.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Empties the local log and refills it with one status 0 entry per distinct audit_id and
   * transaction timestamp of every table in the audit schema, except the four replication
   * bookkeeping tables. Each table name is echoed to standard error as it is processed.
   */
  private static void rebuildLocalLog(Connection conn) throws SQLException {
    conn.createStatement().executeUpdate("TRUNCATE TABLE audit.local_replication_log");
    ResultSet res = conn.createStatement().executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'audit'");
    while (res.next()) {
      String tableName = res.getString(1);
      System.err.println(tableName);
      if ("local_replication_log".equals(tableName)
          || "replication_exceptions".equals(tableName)
          || "replication_slaves".equals(tableName)
          || "master_replication_log".equals(tableName)) {
        continue;
      }
      Statement stInsert = conn.createStatement();
      // GROUP BY collapses several audit rows that share an audit_id and timestamp into one log
      // entry.
      stInsert.executeUpdate(
          "INSERT INTO audit.local_replication_log " +
          "SELECT audit_id, audit_transaction_timestamp, '" + tableName + "', 0 " +
          "FROM audit." + tableName + " " +
          "GROUP BY audit_id, audit_transaction_timestamp");
      stInsert.close();
    }
    res.close();  
  }
  
  private static void formatDeleteStatement(String tableName, ResultSet rs, Connection conn) throws SQLException {
    StringBuilder st = new StringBuilder("DELETE FROM " + tableName + " WHERE ");
    // Values are appended unquoted, and every condition ends with a comma and space, which
    // printStatement strips from the last one.
    String[] keys = SchemaInfo.findPrimaryKeysNoCache(conn, tableName);
    for (String key : keys) {
      st.append(key).append(" = ").append(rs.getObject(key)).append(", ");
    }
    rs.close();
    printStatement(st);
  }
  
  public static void formatStatement(ResultSet rs, StringBuilder st) throws SQLException {
    ResultSetMetaData data = rs.getMetaData();
    formatStatement(rs, data, st, false);
    rs.close();
    printStatement(st);
  }

  /**
   * JDBC columns are numbered from 1, hence i + 1. Character columns are quoted and nulls are
   * written as NULL; for columns id 5 and name kava, with audit_ columns hidden, the builder gains
   * id = 5, name = 'kava', followed by a trailing comma and space.
   */
  public static void formatStatement(ResultSet rs, ResultSetMetaData data, StringBuilder st, boolean showAuditColumns) throws SQLException {
    for (int i = 0; i < data.getColumnCount(); i++) {
      String columnName = data.getColumnName(i + 1);
      if (showAuditColumns || !columnName.startsWith("audit_")) {
        st.append(columnName).append(" = ");
        Object o = rs.getObject(i + 1);
        int columnType = data.getColumnType(i + 1);
        if (columnType == Types.CHAR || columnType == Types.LONGVARCHAR || columnType == Types.VARCHAR) {
          st.append(o == null ? "NULL" : "'" + o + "'");
        } else {
          st.append(o == null ? "NULL" : o); 
        }
        st.append(", ");
      }
    }
  }

  /**
   * Drops the final two characters, the separator after the last item; it assumes at least one
   * item was appended.
   */
  private static void printStatement(StringBuilder st) {
    System.out.println(st.substring(0, st.length() - 2));
  }
  
}
