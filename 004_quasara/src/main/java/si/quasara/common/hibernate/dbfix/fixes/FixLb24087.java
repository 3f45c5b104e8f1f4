/*
 * Moves database sequences to match the values already stored in the data, but only when an
 * advantik_modules row for FISCALISATION_AUT exists. It reads the installation's id suffix from
 * db_info once. It then resets each table's id sequence from the highest id ending in that suffix,
 * and sets every DocumentNumbering counter to one past the highest number stored. Last, it resets
 * guid_seq from the highest guid across tables. Auto-commit is switched off first, so every update
 * is committed together at the end.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.NumberGenerator;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.common.hibernate.dbfix.AbstractFix;
import si.quasara.common.util.StringUtils;

public class FixLb24087 extends AbstractFix {

  public static final Logger LOG = Logger.getLogger(FixLb24087.class);
  /**
   * Invoice numbers are parsed differently: their year group may carry leading word characters,
   * and that leading part becomes part of the sequence name.
   */
  public static final String INVOICES_TABLE_NAME = "invoices";

  @Override
  public String getUniqueCode() {
    return "LB-24087";
  }

  @Override
  public boolean runOnlyOnce() {
    return true;
  }

  @Override
  protected void onPerformFix(final Connection conn) throws SQLException, IOException {
    // Without the module row nothing is changed and the method returns normally.
    if (isAutFiscalisationEnabled(conn)) {
      // With auto-commit off, all updates made by fixSequences are committed only after every step
      // has succeeded, and an exception skips the final commit.
      conn.setAutoCommit(false);
      conn.commit();
      fixSequences(conn);
      conn.commit();
    }
  }

  public void fixSequences(final Connection conn) throws SQLException {
    // The suffix is read once and passed to both the id and guid steps; the number sequences do
    // not use it.
    int idSuffix = getIdSuffix(conn);
    updateIdSequences(conn, idSuffix);
    updateNumberSequences(conn);
    updateGuidSequence(conn, idSuffix);
  }

  private void updateIdSequences(final Connection conn, final int idSuffix) throws SQLException {
    // Lists every sequence (relkind 'S') in the catalog. The names are collected first, and this
    // statement is closed before any per-table query runs.
    ResultSet seqResult = conn.createStatement().executeQuery("SELECT relname FROM pg_class WHERE relkind='S'");
    List<String> sequenceNames = new ArrayList<>();

    while (seqResult.next()) {
      String seqName = seqResult.getString("relname");

      // The two replication log sequences are left untouched, and guid_seq is handled separately
      // by updateGuidSequence.
      if (seqName.equals("local_replication_log_seq") ||
          seqName.equals("master_replication_log_id_seq") ||
          seqName.equals("guid_seq")) {
        // skip
      } else if (!seqName.endsWith("_seq")) {
        LOG.error("Sequence " + seqName + " does not end in _seq, skipping.");
      } else {
        sequenceNames.add(seqName);
      }
    }
    seqResult.getStatement().close();

    for (String seqName : sequenceNames) {
      // Drops the four characters of _seq to get the table name, e.g. orders_seq becomes orders.
      String tableName = seqName.substring(0, seqName.length() - 4);

      if (!tableExists(conn, tableName)) {
        LOG.error("Table " + tableName + " does not exist, skipping.");
      } else if ("broadcast_events".equals(tableName)) {
        updateIdSequenceWithoutSuffix(conn, seqName, tableName);
      } else {
        updateIdSequence(conn, idSuffix, seqName, tableName);
      }
    }
  }

  private void updateGuidSequence(final Connection conn, final int idSuffix) throws SQLException {
    // Finds every ordinary table (relkind 'r') that has a column named guid.
    ResultSet rset = conn.createStatement().executeQuery("SELECT relname FROM pg_class, pg_attribute\n" +
        "WHERE pg_class.oid = pg_attribute.attrelid\n" +
        "AND attname = 'guid'\n" +
        "AND relkind = 'r'");
    long maxGuid = 0;

    while (rset.next()) {
      // Only guids whose last three digits equal the suffix count. An empty table or no match
      // gives NULL, which is read as 0 and leaves the running maximum unchanged.
      ResultSet rset2 = conn.createStatement().executeQuery("SELECT max(guid) FROM " + rset.getString(1) +
          " WHERE guid % " + 1000 + "=" + idSuffix);
      rset2.next();

      maxGuid = Math.max(maxGuid, rset2.getLong(1));
      rset2.getStatement().close();
    }

    // Drops the three suffix digits, then divides by a further 100, and values under 100 restart
    // at 1. Example: max guid 4567003 gives max val 4567 and sequence value 45.
    long maxVal = maxGuid / 1000;
    long seqVal = (maxVal < 100) ? 1 : maxVal / 100;

    LOG.info("Updating guid sequence to " + seqVal + " (max guid was " + maxGuid + ", max val was " + maxVal + ")");
    // With is_called true, the next nextval on guid_seq returns seqVal + 1.
    conn.createStatement().execute("SELECT pg_catalog.setval('guid_seq', " + seqVal + ", true)");
  }

  private boolean tableExists(final Connection conn, final String tableName) throws SQLException {
    // Checks only the public schema, and the result is true only when exactly one such table is
    // counted.
    ResultSet rset = conn.createStatement().executeQuery("select count(*) from pg_tables where tablename = '" + tableName +
        "' and schemaname = 'public'");
    rset.next();
    long count = rset.getLong(1);
    rset.getStatement().close();

    return count == 1L;
  }


  private int getIdSuffix(final Connection conn) throws SQLException {
    // Takes id_suffix from the first row returned.
    ResultSet rset = conn.createStatement().executeQuery("SELECT id_suffix FROM db_info");
    rset.next();

    return rset.getInt(1);
  }

  /**
   * Sets seqName from the highest id in tableName whose last three digits equal idSuffix. The id
   * is divided by 1000 to drop the suffix and then by 10, and values under 10 restart at 1.
   * Example: suffix 7 and max id 123007 give max val 123 and sequence value 12. No matching row
   * gives NULL, read as 0, so the sequence goes to 1.
   */
  public void updateIdSequence(final Connection conn,
      final int idSuffix,
      final String seqName,
      final String tableName) throws SQLException {
    // get first free seq val
    String query = "SELECT max(id) AS val FROM " + tableName +
        " WHERE id % " + 1000 + "=" + idSuffix;
    ResultSet rset = conn.createStatement().executeQuery(query);

    rset.next();
    long maxId = rset.getLong("val");
    rset.getStatement().close();
    long maxVal = maxId / 1000;
    long seqVal = (maxVal < 10) ? 1 : maxVal / 10;

    LOG.info("Updating id sequence " + seqName + " to " + seqVal + " (max id was " + maxId + ", max val was " + maxVal + ")");
    Statement setvalStatement = conn.createStatement();
    setvalStatement.execute("SELECT pg_catalog.setval('" + seqName + "', " + seqVal + ", true)");
    setvalStatement.close();
  }

  /**
   * Sets seqName to the plain highest id in tableName. An empty table (max NULL, read as 0) sets
   * it to 1. Example: max id 58 sets 58, so the next nextval returns 59.
   */
  public void updateIdSequenceWithoutSuffix(final Connection conn,
      final String seqName,
      final String tableName) throws SQLException {
    // get first free seq val
    String query = "SELECT max(id) AS val FROM " + tableName;
    ResultSet rset = conn.createStatement().executeQuery(query);

    rset.next();
    long maxId = rset.getLong("val");
    if (maxId == 0) {
      maxId = 1;
    }

    LOG.info("Updating id sequence " + seqName + " to " + maxId);
    conn.createStatement().execute("SELECT pg_catalog.setval('" + seqName + "', " + maxId + ", true)");
  }

  public void updateNumberSequences(final Connection conn) throws SQLException {
    // values() yields the constants in declaration order, so the numberings are updated in that
    // order.
    for (DocumentNumbering numbering : DocumentNumbering.values()) {
      updateNumberSequence(conn, numbering);
    }
  }

  /**
   * Groups the stored numbers of one numbering by their year part and optional middle number, then
   * sets each group's counter from its highest running number. Counters under the same prefix that
   * no group produced go back to 1. A WHERE on the discriminator column is added only when the
   * numbering defines one.
   */
  public static void updateNumberSequence(final Connection conn, DocumentNumbering numbering) throws SQLException {
    final String tableName = numbering.getEntityTableName();
    final String columnName = numbering.getNumberColumnName();
    final String seqNamePrefix = numbering.getSequenceNamePrefix();

    LOG.info("Updating number sequences " + seqNamePrefix + " (table: " + tableName + ", column: " + columnName + ")");

    // The doubled backslashes in the Java literals become single backslashes inside PostgreSQL's
    // E'' strings, which is what the regex needs.
    ResultSet rset = conn.createStatement().executeQuery(
        // group by year prefix and number suffix
        "SELECT substring(" + columnName + ", E'" + getYearPrefixRegex(tableName) + "') AS n1, " +
            "substring(" + columnName + ", E'" + getNumberSuffixRegex(tableName) + "') AS n2, " +
            // highest running number in each group, as bigint
            "max(cast(substring(" + columnName + ", E'" + getMaxValueRegex(tableName) + "') AS bigint)) AS n3 " +
            "FROM " + tableName + " " +
            (numbering.getDiscriminatorColumn() == null ? "" : "WHERE " + numbering.getDiscriminatorColumn()
                + " = '" + numbering.getDiscriminatorValue() + "' ") +
            "GROUP BY n1, n2");


    Set<String> sequencesFixed = new HashSet<>();
    while (rset.next()) {
      String year = rset.getString(1);
      String numberSuffix = rset.getString(2);
      long nextValue = rset.getLong(3);
      // Builds prefix_suffix_20yy, using 0 when there is no middle number. Example: non-invoice
      // PR23-4-117 gives year 23, suffix 4 and running number 117, so prefix_4_2023 is set to 118.
      // Invoice R23-117 gives prefix_R_0_2023.
      String seqName = getSeqNamePrefix(seqNamePrefix, tableName, year) + '_' +
          (numberSuffix == null ? '0' : numberSuffix) + '_' + 20 + FixLb24087.getYear(year, tableName);

      LOG.info("Updating document number seq " + seqName + " to " + (nextValue + 1));
      NumberGenerator numberGenerator = NumberGenerator.getInstance(seqName);
      // A zero result from reset is taken to mean the counter row is missing. generateNextNumber
      // creates the row, and reset then runs again with the wanted value.
      if (numberGenerator.reset(conn, nextValue + 1) == 0) {
        LOG.info("Document numbering row missing, creating...");
        numberGenerator.generateNextNumber(conn, true);
        numberGenerator.reset(conn, nextValue + 1);
      }
      sequencesFixed.add(seqName);
    }
    rset.getStatement().close();

    // reset all other sequences
    rset = conn.createStatement().executeQuery("SELECT name FROM document_numbering_values WHERE name like '"
        + seqNamePrefix + '%' + "'"
        + (sequencesFixed.isEmpty() ? ""
        : " AND name NOT IN ('" + StringUtils.build(sequencesFixed, "','") + "')"));
    // Every other counter whose name starts with the prefix goes back to 1. When no group was
    // found the NOT IN clause is left out, so every counter under the prefix is reset.
    while (rset.next()) {
      NumberGenerator.getInstance(rset.getString(1)).reset(conn, 1L);
    }
    rset.getStatement().close();
  }

  /**
   * For invoices, keeps only the last two characters of the year group, so R23 gives 23. If
   * extracting digits from those two characters changes them, a RuntimeException stops the fix.
   * Other tables pass the value through, and so do invoice values that are null or no longer than
   * two characters.
   */
  private static String getYear(final String year, final String tableName) {
    if (INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2) {
      String extractedYear = year.substring(year.length() - 2);
      if (!StringUtils.extractDigits(extractedYear).equals(extractedYear)) {
        throw new RuntimeException("Can not parse year from results. Something is wrong with ("
            + tableName + ", " + year + ")");
      }

      return extractedYear;
    } else {
      return year;
    }
  }

  /**
   * For invoices with a year group longer than two characters, appends everything before the last
   * two, so R23 adds _R. Otherwise the plain prefix is returned.
   */
  private static String getSeqNamePrefix(final String seqNamePrefix, final String tableName, final String year) {
    if (INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2) {
      return seqNamePrefix + '_' + year.substring(0, year.length() - 2);
    } else {
      return seqNamePrefix;
    }
  }

  /**
   * Captures the last run of digits after the first dash, skipping one optional middle number:
   * both R23-117 and R23-4-117 give 117.
   */
  @NotNull
  private static String getMaxValueRegex(final String tableName) {
    if (INVOICES_TABLE_NAME.equals(tableName)) {
      return "^\\\\w*-(?:\\\\d+-)?(\\\\d+).*$";
    } else {
      return "^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$";
    }
  }

  /**
   * Captures the middle number between two dashes. The group is required, so R23-117 does not
   * match and substring returns NULL, which later becomes 0.
   */
  @NotNull
  private static String getNumberSuffixRegex(final String tableName) {
    if (INVOICES_TABLE_NAME.equals(tableName)) {
      return "^\\\\w*-(?:(\\\\d+)-)\\\\d+.*$";
    } else {
      return "^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$";
    }
  }

  /**
   * Invoices capture all word characters before the first dash (R23 from R23-117). Other tables
   * capture the two digits just before it (23 from PR23-117).
   */
  @NotNull
  private static String getYearPrefixRegex(final String tableName) {
    if (INVOICES_TABLE_NAME.equals(tableName)) {
      return "^(\\\\w*)-(?:\\\\d+-)?\\\\d+.*$";
    } else {
      return "^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$";
    }
  }

  /**
   * True when at least one row exists for FISCALISATION_AUT.
   */
  private boolean isAutFiscalisationEnabled(final Connection conn) throws SQLException {
    final ResultSet rs = conn.createStatement()
        .executeQuery("SELECT 1 FROM advantik_modules WHERE advantik_modules.advantik_module_id = 'FISCALISATION_AUT'");
    try {
      return rs.next();
    } finally {
      rs.close();
    }
  }
}
