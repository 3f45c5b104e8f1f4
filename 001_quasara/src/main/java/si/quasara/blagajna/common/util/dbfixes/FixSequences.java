/*
 * Sets PostgreSQL ID sequences, the GUID sequence and document-number counters from the highest
 * values already stored in the tables. run opens a JDBC connection, turns off auto-commit and
 * calls fixSequencesInExistingTransaction. That method reads the id suffix from db_info, then
 * updates the ID sequences, then the document-number counters, and last the GUID sequence through
 * the overridable handleGuid. All changes share one transaction, which is committed at the end or
 * rolled back on SQLException. On success run shows a restart message and ends the JVM;
 * fixSequencesInExistingTransaction can instead be called on a connection whose transaction the
 * caller owns.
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

/**
 * Ta program popravi stanje zaporedij v bazi tako, da ne more priti
 * do podvajanj id-jev in stevilk dokumentov.
 */
public class FixSequences extends AbstractDbFix {

    public final static Logger LOG = Logger.getLogger(FixSequences.class);

    /**
     * Document numbers of this table use their own regular expressions and may carry text before
     * the two-digit year; see getYear and getSeqNamePrefix.
     */
    public final static String INVOICES_TABLE_NAME = "invoices";

    /**
     * Expects a hostname, a database name and an optional port, which defaults to 5432. Any other
     * argument count logs the usage and exits with -1. run ends the JVM itself.
     */
    public static void main(String args[]) throws SQLException {
        String hostname;
        String databaseName;

        if(args.length != 2 && args.length != 3) {
            LOG.error("Usage: fixsequences.sh <hostname> <databasename> <port>");
            System.exit(-1);
        }

        hostname = args[0];
        databaseName = args[1];

        int databasePort = args.length == 3 ? Integer.parseInt(args[2]) : 5432;

        FixSequences fixSequences = new FixSequences();
        fixSequences.run(hostname, databaseName, databasePort, null);
    }

    @Override
    public boolean isProgressTextVisible() {
        return true;
    }

    public void run(String hostname, String databaseName, int databasePort, ProgressCallBack progressCallBack) throws SQLException {
        HibernateUtils.loadPostgresDriver();
        // The user name and password come from the database utility class, not from the arguments.
        Connection conn = DriverManager.getConnection("jdbc:postgresql://" + hostname + ":" + databasePort + "/" + databaseName,
                AdvantikDatabaseUtils.getUsername(), AdvantikDatabaseUtils.getPassword());
        try {
            // Auto-commit is off, so every setval and counter reset below belongs to one
            // transaction that is committed once, after the last step.
            conn.setAutoCommit(false);
            conn.commit();
            fixSequencesInExistingTransaction(conn, progressCallBack);
            conn.commit();
        } catch (SQLException e) {
            // Any SQLException undoes every change made so far before it is rethrown; the
            // connection is closed in both cases.
            conn.rollback();
            throw e;
        } finally {
            conn.close();
        }
        // Reached only after a successful commit. System.exit(0) then ends the whole process, so
        // run never returns normally to its caller.
        JOptionPane.showMessageDialog(null,
                I18n.i18n("FixSequences.RestartNeeded.Message", "The application will restart. You must also restart applications on all other computers."),
                I18n.i18n("FixSequences.RestartNeeded.Title", "Restart needed"),
                JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
    }

    /**
     * Never commits or rolls back, so the caller's transaction decides the outcome. A null
     * callback is replaced by one that ignores updates. Progress is split so that ID sequences get
     * 0 to 20, document numbers get 20 to 95, the GUID step reports 95, and 100 is reported last.
     */
    public void fixSequencesInExistingTransaction(Connection conn, ProgressCallBack progressCallBack) throws SQLException {
        if (progressCallBack == null) {
            progressCallBack = new DummyProgressCallBack();
        }
        progressCallBack.updateProgress(0);
        // The suffix is read once and shared by the ID and GUID steps, which only look at values
        // whose remainder modulo 1000 equals it.
        int idSuffix = getIdSuffix(conn);
        progressCallBack.updateProgress(0);
        updateIdSequences(conn, idSuffix, new SubProgressCallBack(progressCallBack, 0, 20));
        progressCallBack.updateProgress(20);
        updateNumberSequences(conn, new SubProgressCallBack(progressCallBack, 20, 95));
        handleGuid(conn, progressCallBack, idSuffix);
        progressCallBack.updateProgress(100);
    }

    /**
     * Posodobi zaporedje za GUID. Podrazredi lahko to metodo prepisejo.
     */
    protected void handleGuid(Connection conn, ProgressCallBack progressCallBack, int idSuffix) throws SQLException {
        progressCallBack.updateProgress(95, "Updating GUID sequences");
        updateGuidSequence(conn, idSuffix);
    }

    /**
     * Posodobi zaporedja za ID-je.
     */
    private void updateIdSequences(Connection conn, int idSuffix, ProgressCallBack progressCallBack) throws SQLException {
        // Lists the sequences of every schema from pg_class. The replication log sequences and
        // guid_seq are skipped here, because guid_seq has its own step. Names without the _seq
        // ending are also skipped, since the table name is derived from that ending.
        ResultSet seqResult = conn.createStatement().executeQuery("select relname from pg_class where relkind='S'");
        List<String> sequenceNames = new ArrayList<String>();
        while(seqResult.next()) {
            String seqName = seqResult.getString("relname");
            if(seqName.equals("local_replication_log_seq") || seqName.equals("master_replication_log_id_seq")) {
                continue;
            }
            if (seqName.equals("guid_seq")) {
                continue;
            }
            if(!seqName.endsWith("_seq")) {
                LOG.error("Sequence " + seqName + " does not end in _seq, skipping.");
                continue;
            }
            sequenceNames.add(seqName);
        }

        int i=0;
        for(String seqName : sequenceNames) {
            // Progress per sequence is i*100/size, so the 10th of 40 sequences reports 22. With no
            // sequences the loop body never runs, so there is no division by zero.
            progressCallBack.updateProgress(i++ * 100 / sequenceNames.size(), "Updating ID sequence: " + seqName);
            // Drops the four characters of _seq, so orders_seq gives orders. A sequence without a
            // matching table in public is logged and skipped.
            String tableName = seqName.substring(0, seqName.length() - 4);
            if(!tableExists(conn, tableName)) {
                LOG.error("Table " + tableName + " does not exist, skipping.");
                continue;
            }

            if ("broadcast_events".equals(tableName)) {
                // Id-ji te tabele nimajo pripone
                updateIdSequenceWithoutSuffix(conn, seqName, tableName);
                continue;
            }
            updateIdSequence(conn, idSuffix, seqName, tableName);
        }
    }

    /**
     * Scans every ordinary table (relkind 'r') that has a column named guid and takes the highest
     * guid whose remainder modulo 1000 equals idSuffix. The sequence is set to that value divided
     * by 1000 and then by 100, or to 1 when the first quotient is below 100: a max guid of
     * 987654045 gives 987654 and then 9876. A table with no matching rows returns NULL, which
     * reads as 0 and never raises the maximum.
     */
    private void updateGuidSequence(Connection conn, int idSuffix) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery(
                "SELECT relname FROM pg_class, pg_attribute\n" +
                "WHERE pg_class.oid = pg_attribute.attrelid\n" +
                "AND attname = 'guid'\n" +
                "AND relkind = 'r'");
        long maxGuid = 0;
        while (rset.next()) {
            ResultSet maxGuidResult = conn.createStatement().executeQuery("SELECT max(guid) FROM " + rset.getString(1) + " WHERE guid % " + 1000 + "=" + idSuffix);
            maxGuidResult.next();
            maxGuid = Math.max(maxGuid, maxGuidResult.getLong(1));
            maxGuidResult.getStatement().close();
        }

        long maxVal = maxGuid / 1000;
        long seqVal = maxVal < 100 ? 1 : maxVal / 100;
        LOG.info("Updating guid sequence to " + seqVal + " (max guid was " + maxGuid + ", max val was " + maxVal + ")");
        // With is_called set to true, the next nextval returns seqVal + 1.
        conn.createStatement().execute("SELECT pg_catalog.setval('guid_seq', " + seqVal + ", true)");
    }

    /**
     * True only when exactly one table of that name exists in the public schema.
     */
    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("select count(*) from pg_tables where tablename = '" + tableName + "' and schemaname = 'public'");
        rset.next();
        return rset.getLong(1) == 1;
    }

    /**
     * Vrne ID-SUFFIX.
     */
    private int getIdSuffix(Connection conn) throws SQLException {
        // Reads id_suffix from the first row that db_info returns.
        ResultSet rset = conn.createStatement().executeQuery("SELECT id_suffix FROM db_info");
        rset.next();
        return rset.getInt(1);
    }

    /**
     * Considers only ids whose remainder modulo 1000 is idSuffix. The sequence is set to
     * max/1000/10, or to 1 when max/1000 is below 10: with suffix 45 and a highest id of 123045
     * this gives 123 and then 12. A table without such ids yields NULL, which reads as 0, so the
     * sequence becomes 1.
     */
    public void updateIdSequence(Connection conn, int idSuffix, String seqName, String tableName) throws SQLException {
        String query = "SELECT max(id) AS val FROM " + tableName + " WHERE id % " + 1000 + "=" + idSuffix;
        ResultSet rset = conn.createStatement().executeQuery(query);
        rset.next();
        long maxId = rset.getLong("val");
        long maxVal = maxId / 1000;
        long seqVal = maxVal < 10 ? 1 : maxVal / 10;
        LOG.info("Updating id sequence " + seqName + " to " + seqVal + " (max id was " + maxId + ", max val was " + maxVal + ")");
        conn.createStatement().execute("SELECT pg_catalog.setval('" + seqName + "', " + seqVal + ", true)");
    }

    /**
     * For tables whose ids carry no suffix, the sequence is set straight to the highest id. An
     * empty table gives 0 from getLong, which is raised to 1.
     */
    public void updateIdSequenceWithoutSuffix(Connection conn, String seqName, String tableName) throws SQLException {
        String query = "SELECT max(id) AS val FROM " + tableName;
        ResultSet rset = conn.createStatement().executeQuery(query);
        rset.next();
        long maxId = rset.getLong("val");
        if (maxId == 0)
            maxId = 1;

        LOG.info("Updating id sequence " + seqName + " to " + maxId);
        conn.createStatement().execute("SELECT pg_catalog.setval('" + seqName + "', " + maxId + ", true)");
    }

    /**
     * Posodobi vsa zaporedja za stevilke dokumentov.
     */
    public void updateNumberSequences(Connection conn, ProgressCallBack progressCallBack) throws SQLException {
        // Uses the same progress formula as the ID sequences, advancing by 100 divided by the
        // number of DocumentNumbering constants for each constant.
        int i=0;
        for(DocumentNumbering numbering : DocumentNumbering.values()) {
            progressCallBack.updateProgress(i++ * 100 / DocumentNumbering.values().length,
                    "Updating document numbering: " + numbering.getSequenceNamePrefix());
            updateNumberSequence(conn, numbering);
        }
    }

    /**
     * Posodobi zaporedje za stevilke dokumentov.
     */
    public static void updateNumberSequence(Connection conn, DocumentNumbering numbering) throws SQLException {
        // Each DocumentNumbering supplies the table, the number column, the counter name prefix
        // and an optional discriminator that limits the rows to one document kind.
        String tableName = numbering.getEntityTableName();
        String columnName = numbering.getNumberColumnName();
        String seqNamePrefix = numbering.getSequenceNamePrefix();

        LOG.info("Updating number sequences " + seqNamePrefix + " (table: " + tableName + ", column: " + columnName + ")");

        // Iz vseh stevilk dokumentov v stevilki opredelimo letnico, serijo in najvisjo stevilko.
        ResultSet rset = conn.createStatement().executeQuery(
                "SELECT substring(" + columnName + ", E'" + getYearPrefixRegex(tableName) + "') AS n1, substring(" + columnName + ", E'" + getNumberSuffixRegex(tableName) + "') AS n2, max(cast(substring(" + columnName + ", E'" + getMaxValueRegex(tableName) + "') AS bigint)) AS n3"
                        + " FROM " + tableName + " " + (numbering.getDiscriminatorColumn() == null ? "" : ("WHERE " + numbering.getDiscriminatorColumn() + " = '" + numbering.getDiscriminatorValue() + "' " )) +
                        "GROUP BY n1, n2");
        // Each row of the grouped query holds n1, the year part; n2, the series, which is NULL
        // when the number has only one numeric part; and n3, the highest running number in that
        // group. PostgreSQL substring with a pattern returns the first parenthesised group, so a
        // non-invoice number X23-2-0145 gives 23, 2 and 145. sequencesFixed collects the counter
        // names reset in this loop.
        Set<String> sequencesFixed = new HashSet<String>();
        while (rset.next()) {
            String year = rset.getString(1);
            // Numbers that do not match the year pattern give NULL and are skipped.
            if (year == null) continue;
            String numberSuffix = rset.getString(2);
            long nextValue = rset.getLong(3);

            // The counter name is the prefix, then the series (0 when absent), then 20 plus the
            // two-digit year, so X23-2-0145 gives <prefix>_2_2023. For invoices, getSeqNamePrefix
            // and getYear first split a longer year part, so AB24-3-105 gives <prefix>_AB_3_2024.
            String seqName = getSeqNamePrefix(seqNamePrefix, tableName, year) + "_" + (numberSuffix == null ? '0' : numberSuffix) + "_20" + getYear(year, tableName);
            LOG.info("Updating document number seq " + seqName + " to " + (nextValue + 1));

            NumberGenerator numberGenerator = NumberGenerator.getInstance(seqName);
            // The counter is set to one above the highest stored number, so 145 gives 146.
            int rowsSet = numberGenerator.reset(conn, (nextValue + 1));
            if (rowsSet == 0) {
                // Vrstica za zaporedje ne obstoji, zato jo ustvarimo.
                LOG.info("Document numbering row missing, creating...");
                numberGenerator.generateNextNumber(conn, true);
                // The reset is repeated so that the row created just above also ends at nextValue
                // + 1.
                numberGenerator.reset(conn, (nextValue + 1));
            }
            sequencesFixed.add(seqName);
        }

        // Preostala zaporedja nastavimo na 1
        rset = conn.createStatement().executeQuery("SELECT name FROM document_numbering_values WHERE name like '" + seqNamePrefix + "%'" + (sequencesFixed.isEmpty() ? "" : (" AND name NOT IN ('" + StringUtils.build(sequencesFixed, "','") + "')")));
        while (rset.next()) {
            NumberGenerator.getInstance(rset.getString(1)).reset(conn, 1L);
        }
    }

    /**
     * For invoices whose year part is longer than two characters, returns the last two characters,
     * which must all be digits or a RuntimeException stops the fix; AB24 gives 24. Any other
     * value, including a two-character one or NULL, is returned unchanged.
     */
    private static String getYear(String year, String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2) {
            String extractedYear = year.substring(year.length() - 2);
            if (!StringUtils.extractDigits(extractedYear).equals(extractedYear)) {
                throw new RuntimeException("Can not parse year from results. Something is wrong with (" + tableName + ", " + year + ")");
            }
            return extractedYear;
        } else return year;
    }

    /**
     * Counterpart of getYear: for the same invoice year parts, appends an underscore and
     * everything before the last two characters to the prefix, so AB24 adds _AB.
     */
    private static String getSeqNamePrefix(String seqNamePrefix, String tableName, String year) {
        if (INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2) {
            return seqNamePrefix + "_" + year.substring(0, year.length() - 2);
        } else return seqNamePrefix;
    }

    /**
     * The four backslashes in the Java source become two in the string, and the E'' literal in the
     * query turns those into one, so PostgreSQL sees \d and \w. This pattern captures the last
     * numeric part, which follows the optional series.
     */
    @NotNull
    private static String getMaxValueRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^\\\\w*-(?:\\\\d+-)?(\\\\d+).*$";
        } else {
            return "^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$";
        }
    }

    /**
     * Captures the series between the first and second hyphen. The group is not optional, so a
     * number with only one numeric part gives NULL.
     */
    @NotNull
    private static String getNumberSuffixRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^\\\\w*-(?:(\\\\d+)-)\\\\d+.*$";
        } else {
            return "^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$";
        }
    }

    /**
     * For invoices, captures every word character before the first hyphen; for other tables,
     * captures the two digits directly before it.
     */
    @NotNull
    private static String getYearPrefixRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^(\\\\w*)-(?:\\\\d+-)?\\\\d+.*$";
        } else {
            return "^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$";
        }
    }

    /**
     * Reads the host, database name and port (default 5432) from configuration, and wraps
     * SQLException in RuntimeException because this override declares no checked exception.
     */
    @Override
    public void run(ProgressCallBack progressCallBack) {
        try {
            run(Configuration.getProperty("database.hostname"), Configuration.getProperty("database.name"), Configuration.getIntProperty("database.port", 5432), progressCallBack);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDescription() {
        return "Popravi sekvence v bazi tako da ne prihaja do podvajanj id-jev in številk dokumentov";
    }
}
