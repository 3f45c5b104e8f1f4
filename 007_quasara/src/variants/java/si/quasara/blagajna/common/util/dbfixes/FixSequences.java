/*
 * Realigns the PostgreSQL sequences and document-number counters with the data already stored, so
 * that new rows do not reuse existing ids or document numbers. run opens its own connection and
 * performs the whole fix in one transaction that is committed or rolled back as a unit, then shows
 * a restart dialog and exits the JVM. fixSequencesInExistingTransaction reads the database's id
 * suffix from db_info and uses it in three passes: per-table id sequences, the counters for each
 * DocumentNumbering value, and the shared guid sequence. Ids and guids keep that suffix in their
 * last three decimal digits, so only values with the matching suffix are considered.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.NumberGenerator;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.common.DummyProgressCallBack;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.SubProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class FixSequences extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(FixSequences.class);
    public static final String INVOICES_TABLE_NAME = "invoices";

    /**
     * Expects a host name and database name, plus an optional port; any other argument count logs
     * the usage and exits with -1.
     */
    public static void main(String[] args) throws SQLException {
        if (args.length != 2 && args.length != 3) {
            LOG.error("Usage: fixsequences.sh <hostname> <databasename> <port>");
            System.exit(-1);
        }

        String hostname = args[0];
        String databaseName = args[1];

        int databasePort = 5432;
        if (args.length == 3) databasePort = Integer.parseInt(args[2]);

        FixSequences fixSequences = new FixSequences();
        fixSequences.run(hostname, databaseName, databasePort, null);
    }

    @Override
    public boolean isProgressTextVisible() {
        return true;
    }

    public void run(String hostname, String databaseName, int databasePort, ProgressCallBack progressCallBack)
            throws SQLException {
        HibernateUtils.loadPostgresDriver();

        Connection conn = DriverManager.getConnection(
                "jdbc:postgresql://" + hostname + ":" + databasePort + "/" + databaseName,
                AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
        // Autocommit is switched off so every sequence update belongs to one transaction; on
        // SQLException all of them are rolled back and the error is rethrown.
        try {
            conn.setAutoCommit(false);
            conn.commit();
            fixSequencesInExistingTransaction(conn, progressCallBack);
            conn.commit();
        } catch (SQLException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.close();
        }

        // Reached only after a successful commit, because an SQLException leaves the method before
        // this point.
        JOptionPane.showMessageDialog(null, I18n.i18n("FixSequences.RestartNeeded.Message",
                "The application will restart. You must also restart applications on all other computers."),
                I18n.i18n("FixSequences.RestartNeeded.Title", "Restart needed"),
                JOptionPane.INFORMATION_MESSAGE);

        // Ends the JVM, so a caller going through run(ProgressCallBack) never gets control back
        // after a successful fix.
        System.exit(0);
    }

    public void fixSequencesInExistingTransaction(Connection conn, ProgressCallBack progressCallBack)
            throws SQLException {
        // A null callback is replaced so that the steps below can report progress without null
        // checks.
        if (progressCallBack == null) progressCallBack = new DummyProgressCallBack();
        progressCallBack.updateProgress(0);

        int idSuffix = getIdSuffix(conn);

        progressCallBack.updateProgress(0);
        // Overall progress is split into spans: id sequences 0–20, document numbering 20–95, and
        // the guid sequence 95–100.
        updateIdSequences(conn, idSuffix, new SubProgressCallBack(progressCallBack, 0, 20));
        progressCallBack.updateProgress(20);

        updateNumberSequences(conn, new SubProgressCallBack(progressCallBack, 20, 95));
        progressCallBack.updateProgress(95, "Updating GUID sequences");

        updateGuidSequence(conn, idSuffix);

        progressCallBack.updateProgress(100);
    }

    private void updateIdSequences(Connection conn, int idSuffix, ProgressCallBack progressCallBack) throws SQLException {
        // Lists every sequence in pg_class (relkind 'S'), with no schema filter.
        ResultSet seqResult = conn.createStatement()
                .executeQuery("select relname from pg_class where relkind='S'");
        List<String> sequenceNames = new ArrayList<String>();
        while (seqResult.next()) {
            String seqName = seqResult.getString("relname");

            // These sequences are not per-table id sequences; guid_seq is handled separately by
            // updateGuidSequence.
            if (seqName.equals("local_replication_log_seq") || seqName.equals("master_replication_log_id_seq") ||
                seqName.equals("guid_seq")) {
                continue;
            }

            if (!seqName.endsWith("_seq")) {
                LOG.error("Sequence " + seqName + " does not end in _seq, skipping.");
                continue;
            }

            sequenceNames.add(seqName);
        }

        int i = 0;
        for (String seqName : sequenceNames) {
            // With 40 sequences, the 11th one (i = 10) reports 10 * 100 / 40 = 25 percent. An
            // empty list never enters the loop, so there is no division by zero.
            progressCallBack.updateProgress(i++ * 100 / sequenceNames.size(), "Updating ID sequence: " + seqName);
            // The table name is the sequence name without its trailing "_seq", e.g. "invoices_seq"
            // becomes "invoices".
            String tableName = seqName.substring(0, seqName.length() - 4);

            if (!tableExists(conn, tableName)) {
                LOG.error("Table " + tableName + " does not exist, skipping.");
                continue;
            }

            if ("broadcast_events".equals(tableName)) {
                // Broadcasted events do not have an added 3 digit number, thus need to be handled separately
                updateIdSequenceWithoutSuffix(conn, seqName, tableName);
            } else {
                updateIdSequence(conn, idSuffix, seqName, tableName);
            }
        }
    }

    /**
     * Updates the guid sequence so that an insert leads to correct guids for this database
     * (guid % 1000 = idSuffix, sequence divisor = 100).
     */
    private void updateGuidSequence(Connection conn, int idSuffix) throws SQLException {
        ResultSet rset2;

        // Finds every ordinary table (relkind 'r') that has a guid column, in any schema.
        ResultSet rset = conn.createStatement().executeQuery("SELECT relname FROM pg_class, pg_attribute\n" +
                "WHERE pg_class.oid = pg_attribute.attrelid\n" +
                "AND attname = 'guid'\n" +
                "AND relkind = 'r'");

        long maxGuid = 0;
        while (rset.next()) {
            rset2 = conn.createStatement().executeQuery("SELECT max(guid) FROM " + rset.getString(1) +
                " WHERE guid % " + 1000 + "=" + idSuffix);
            rset2.next();
            maxGuid = Math.max(maxGuid, rset2.getLong(1));
            rset2.getStatement().close();
        }

        // Example with suffix 567: max guid 1234567 gives maxVal 1234 and seqVal 12, so the
        // sequence continues after 12. A maxVal below 100, including 0 when no table has matching
        // guids, sets the sequence to 1.
        long maxVal = maxGuid / 1000L;
        long seqVal = maxVal < 100 ? 1 : maxVal / 100;

        LOG.info("Updating guid sequence to " + seqVal + " (max guid was " + maxGuid + ", max val was " + maxVal + ")");
        conn.createStatement().execute("SELECT pg_catalog.setval('guid_seq', " + seqVal + ", true)");
    }

    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        // Counts matches only in the public schema; the table exists when exactly one row is
        // found.
        ResultSet rset = conn.createStatement().executeQuery("select count(*) from pg_tables " +
                "where tablename = '" + tableName + "' and schemaname = 'public'");
        rset.next();
        return rset.getLong(1) == 1;
    }

    private int getIdSuffix(Connection conn) throws SQLException {
        // Assumes db_info has a row; only the first row's id_suffix is used.
        ResultSet rset = conn.createStatement().executeQuery("SELECT id_suffix FROM db_info");
        rset.next();
        return rset.getInt(1);
    }

    /**
     * Sets the id sequence to a safe value dependent on the current max value of id + the hosts's idSuffix
     */
    public void updateIdSequence(Connection conn, int idSuffix, String seqName, String tableName)
            throws SQLException {
        ResultSet rset;
        String query = "SELECT max(id) AS val FROM " + tableName +
                " WHERE id % " + 1000 + "=" + idSuffix;


        // max(id) is NULL when no id carries this suffix; getLong then returns 0, which leads to
        // seqVal 1 below.
        rset = conn.createStatement().executeQuery(query);
        rset.next();
        long maxId = rset.getLong("val");

        long maxVal = maxId / 1000L;
        // Example with suffix 123: max id 456123 gives maxVal 456 and seqVal 45, so the next value
        // drawn follows 45. maxVal below 10 sets the sequence to 1.
        long seqVal = maxVal < 10 ? 1 : maxVal / 10;

        LOG.info("Updating id sequence " + seqName + " to " + seqVal + " (max id was " + maxId + ", max val was " + maxVal + ")");
        conn.createStatement().execute("SELECT pg_catalog.setval('" + seqName + "', " + seqVal + ", true)");
    }

    /**
     * Sets the id sequence to max value encountered in the table
     */
    public void updateIdSequenceWithoutSuffix(Connection conn, String seqName, String tableName) throws SQLException {
        ResultSet rset;
        String query = "SELECT max(id) AS val FROM " + tableName;
        rset = conn.createStatement().executeQuery(query);
        rset.next();
        long maxId = rset.getLong("val");

        // An empty table yields NULL, read as 0; 1 is used instead because a sequence with the
        // default minimum of 1 does not accept 0.
        if (maxId == 0) maxId = 1;

        LOG.info("Updating id sequence " + seqName + " to " + maxId);
        conn.createStatement().execute("SELECT pg_catalog.setval('" + seqName + "', " + maxId + ", true)");
    }

    public void updateNumberSequences(Connection conn, ProgressCallBack progressCallBack) throws SQLException {
        int i = 0;
        // Each DocumentNumbering value is processed in declaration order, and progress is reported
        // as a percentage of the value count.
        for (DocumentNumbering numbering : DocumentNumbering.values()) {
            progressCallBack.updateProgress(i++ * 100 / DocumentNumbering.values().length, "Updating document numbering: " + numbering.getSequenceNamePrefix());
            updateNumberSequence(conn, numbering);
        }
    }

    public static void updateNumberSequence(Connection conn, DocumentNumbering numbering) throws SQLException {
        String tableName = numbering.getEntityTableName();

        String columnName = numbering.getNumberColumnName();
        String seqNamePrefix = numbering.getSequenceNamePrefix();

        LOG.info("Updating number sequences " + seqNamePrefix + " (table: " + tableName + ", column: " + columnName + ")");
        // Groups document numbers by year part (n1) and middle number (n2) and takes the highest
        // running number (n3) in each group. When a discriminator column is set, only rows with
        // the discriminator value count. Example for a non-invoice number "RA23-5-120": n1 "23",
        // n2 "5", n3 120.
        ResultSet rset = conn.createStatement().executeQuery("SELECT " +
                "substring(" + columnName + ", E'" + getYearPrefixRegex(tableName) + "') AS n1, " +
                "substring(" + columnName + ", E'" + getNumberSuffixRegex(tableName) + "') AS n2, " +
                "max(cast(substring(" + columnName + ", E'" + getMaxValueRegex(tableName) + "') AS bigint)) AS n3 " +
                "FROM " + tableName + " " +
                (numbering.getDiscriminatorColumn() == null
                        ? ""
                        : "WHERE " + numbering.getDiscriminatorColumn() + " = '" + numbering.getDiscriminatorValue() + "' ") +
                "GROUP BY n1, n2");

        // Collects each counter name set from real documents, so the query below can reset every
        // other counter that has this prefix.
        Set<String> sequencesFixed = new HashSet<String>();
        while (rset.next()) {
            String year = rset.getString(1);
            // substring yields NULL when a number does not match the year pattern; such groups are
            // skipped.
            if (year == null) continue;
            String numberSuffix = rset.getString(2);
            long nextValue = rset.getLong(3);
            // Continuing the example, "RA23-5-120" gives prefix + "_5_2023"; a number without a
            // middle part uses "_0_". For the invoice number "ABC24-3-77", n1 is "ABC24", so the
            // name becomes prefix + "_ABC_3_2024".
            String seqName = getSeqNamePrefix(seqNamePrefix, tableName, year) + "_" + (numberSuffix == null ? '0' : numberSuffix) + "_20" + getYear(year, tableName);

            LOG.info("Updating document number seq " + seqName + " to " + (nextValue + 1));

            NumberGenerator numberGenerator = NumberGenerator.getInstance(seqName);
            // The counter is set one past the highest number found, e.g. 121 after 120.
            if (numberGenerator.reset(conn, nextValue + 1) == 0) {  // row in document_numbering_values does not exist yet
                LOG.info("Document numbering row missing, creating...");
                numberGenerator.generateNextNumber(conn, true);
                // The new row is created with its own starting value, so the reset is repeated to
                // store nextValue + 1.
                numberGenerator.reset(conn, nextValue + 1);
            }
            sequencesFixed.add(seqName);
        }

        // The names are joined as 'a','b' for the NOT IN list; with an empty set the clause is
        // left out, so every counter matching the prefix is reset to 1.
        rset = conn.createStatement().executeQuery("SELECT name FROM document_numbering_values WHERE name like '"
                + seqNamePrefix + "%'" + (sequencesFixed.isEmpty() ? "" : " AND name NOT IN ('" +
                StringUtils.build(sequencesFixed, "','") + "')"));
        while (rset.next()) {
            NumberGenerator.getInstance(rset.getString(1)).reset(conn, 1L);
        }
    }

    /**
     * For invoices n1 ends in a two-digit year, so only its last two characters are kept; if they
     * are not all digits, a RuntimeException is thrown. Values of two characters or fewer are
     * returned unchanged.
     */
    private static String getYear(String year, String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            if (year != null && year.length() > 2) {
                String extractedYear = year.substring(year.length() - 2);
                if (!StringUtils.extractDigits(extractedYear).equals(extractedYear)) {
                    throw new RuntimeException("Can not parse year from results. Something is wrong with (" + tableName + ", " + year + ")");
                }
                return extractedYear;
            }
        }

        return year;
    }

    /**
     * For invoices the part of n1 before its last two characters ("ABC" from "ABC24") is added to
     * the counter name.
     */
    private static String getSeqNamePrefix(String seqNamePrefix, String tableName, String year) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            if (year != null && year.length() > 2) {
                return seqNamePrefix + "_" + year.substring(0, year.length() - 2);
            }
        }

        return seqNamePrefix;
    }

    /** Regex extracting the running number of a document number. */
    @NotNull
    private static String getMaxValueRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^\\\\w*-(?:\\\\d+-)?(\\\\d+).*$";
        } else {
            return "^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$";
        }
    }

    /** Regex extracting the number part between the prefix and the running number. */
    @NotNull
    private static String getNumberSuffixRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^\\\\w*-(?:(\\\\d+)-)\\\\d+.*$";
        } else {
            return "^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$";
        }
    }

    /** Regex extracting the year prefix of a document number. */
    @NotNull
    private static String getYearPrefixRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^(\\\\w*)-(?:\\\\d+-)?\\\\d+.*$";
        } else {
            return "^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$";
        }
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
        try {
            run(Configuration.getProperty("database.hostname"), Configuration.getProperty("database.name"),
                    Configuration.getIntProperty("database.port", 5432), progressCallBack);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDescription() {
        return "Popravi sekvence v bazi tako da ne prihaja do podvajanj id-jev in številk dokumentov";
    }
}
