/*
 * When the FISCALISATION_AUT module row is present, realigns stored counters with existing data:
 * each table's id sequence, the document number counters and guid_seq. Ids and guids carry this
 * database's suffix from db_info in their last three decimal digits, so a sequence position is
 * derived only from rows whose value modulo 1000 equals that suffix. fixSequences reads the suffix
 * once and passes it to the id and guid steps, while the number step works from each
 * DocumentNumbering constant. The work runs with autocommit off and is committed at the end.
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
     * Selects the invoice-specific regexes, and marks the table whose first number group holds a
     * prefix followed by a two-digit year.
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
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        if (isAutFiscalisationEnabled(conn)) {

            conn.setAutoCommit(false);

            conn.commit();

            fixSequences(conn);

            // Only this commit makes the sequence updates durable; an exception from fixSequences
            // propagates before it is reached.
            conn.commit();
        }
    }

    public void fixSequences(Connection conn) throws SQLException {
        int idSuffix = getIdSuffix(conn);
        updateIdSequences(conn, idSuffix);
        updateNumberSequences(conn);
        updateGuidSequence(conn, idSuffix);
    }

    private void updateIdSequences(Connection conn, int idSuffix) throws SQLException {
        Statement seqStmt = conn.createStatement();
        // Lists every sequence in pg_class. The two replication log sequences and guid_seq are
        // left out here; guid_seq is handled by updateGuidSequence.
        ResultSet seqResult = seqStmt.executeQuery("SELECT relname FROM pg_class WHERE relkind='S'");
        List<String> sequenceNames = new ArrayList<>();
        while (seqResult.next()) {
            String seqName = seqResult.getString("relname");
            if (seqName.equals("local_replication_log_seq") ||
                    seqName.equals("master_replication_log_id_seq") ||
                    seqName.equals("guid_seq")) {
                continue;
            }
            if (!seqName.endsWith("_seq")) {
                LOG.error("Sequence " + seqName + " does not end in _seq, skipping.");
                continue;
            }
            sequenceNames.add(seqName);
        }
        seqStmt.close();
        int i = 0;
        for (String seqName : sequenceNames) {
            // Drops the four-character '_seq' ending to get the table name, e.g. 'orders_seq'
            // gives 'orders'. A sequence with no public table of that name is logged and skipped.
            String tableName = seqName.substring(0, seqName.length() - 4);
            if (!tableExists(conn, tableName)) {
                LOG.error("Table " + tableName + " does not exist, skipping.");
                continue;
            }
            if ("broadcast_events".equals(tableName)) {
                // broadcast_events sequence is set from the plain max id, without the id suffix
                updateIdSequenceWithoutSuffix(conn, seqName, tableName);
            } else {
                updateIdSequence(conn, idSuffix, seqName, tableName);
            }
        }
    }

    private void updateGuidSequence(Connection conn, int idSuffix) throws SQLException {
        // Visits every ordinary table (relkind 'r') with a guid column and takes its largest guid
        // carrying this database's suffix. A table with no such guid yields NULL, which getLong
        // reads as 0, so it leaves the maximum unchanged.
        ResultSet rset = conn.createStatement().executeQuery(
                "SELECT relname FROM pg_class, pg_attribute\n" +
                        "WHERE pg_class.oid = pg_attribute.attrelid\n" +
                        "AND attname = 'guid'\n" +
                        "AND relkind = 'r'"
        );
        long maxGuid = 0L;
        while (rset.next()) {
            Statement stmt2 = conn.createStatement();
            ResultSet rset2 = stmt2.executeQuery(
                    "SELECT max(guid) FROM " + rset.getString(1) + " WHERE guid % " + 1000 +
                            "=" + idSuffix
            );
            rset2.next();
            maxGuid = Math.max(maxGuid, rset2.getLong(1));
            stmt2.close();
        }
        // Example: max guid 5432017 gives maxVal 5432 and seqVal 54. setval with true marks 54 as
        // used, so the next nextval returns 55.
        long maxVal = maxGuid / 1000;
        long seqVal;
        if (maxVal < 100) {
            // Avoid incorrectly setting the last value to 0
            seqVal = 1;
        } else {
            seqVal = maxVal / 100;
        }
        LOG.info("Updating guid sequence to " + seqVal + " (max guid was " + maxGuid + ", max val was " + maxVal + ")");
        conn.createStatement().execute("SELECT pg_catalog.setval('guid_seq', " + seqVal + ", true)");
    }

    /**
     * True only when exactly one table of this name exists in the public schema.
     */
    private boolean tableExists(Connection conn, String tableName) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            ResultSet rset = stmt.executeQuery(
                    "select count(*) from pg_tables where tablename = '" + tableName + "' and schemaname = 'public'");
            rset.next();
            return rset.getLong(1) == 1;
        }
    }

    private int getIdSuffix(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            ResultSet rset = stmt.executeQuery("SELECT id_suffix FROM db_info");
            rset.next();
            return rset.getInt(1);
        }
    }

    /**
     * Takes the largest id ending in this database's suffix, drops those three digits and then one
     * more decimal digit. With suffix 17, max id 123456017 gives maxVal 123456 and seqVal 12345.
     * Below 10, which includes an empty table whose NULL max reads as 0, the sequence is set to 1.
     */
    public void updateIdSequence(Connection conn, int idSuffix, String seqName, String tableName) throws SQLException {
        String query = "SELECT max(id) AS val FROM " + tableName + " WHERE id % " + 1000 + "=" + idSuffix;
        Statement stmt = conn.createStatement();
        ResultSet rset = stmt.executeQuery(query);
        rset.next();
        long maxId = rset.getLong("val");
        long maxVal = maxId / 1000;
        long seqVal;
        if (maxVal < 10) {
            // Avoid incorrectly setting the last value to 0
            seqVal = 1;
        } else {
            seqVal = maxVal / 10;
        }
        LOG.info("Updating id sequence " + seqName + " to " + seqVal + " (max id was " + maxId + ", max val was " + maxVal + ")");
        stmt.execute("SELECT pg_catalog.setval('" + seqName + "', " + seqVal + ", true)");
        stmt.close();
    }

    /**
     * Sets the sequence straight to the table's plain maximum id, or to 1 for an empty table whose
     * NULL maximum reads as 0.
     */
    public void updateIdSequenceWithoutSuffix(Connection conn, String seqName, String tableName) throws SQLException {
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

    public void updateNumberSequences(Connection conn) throws SQLException {
        int i = 0;
        for (DocumentNumbering numbering : DocumentNumbering.values()) {
            updateNumberSequence(conn, numbering);
        }
    }

    /**
     * Groups the entity's numbers, filtered by discriminator when one is set, by year group and
     * middle-number group, and takes each group's largest trailing counter. It then resets the
     * matching counter to that maximum plus one. With the non-invoice patterns, 'DN24-3-0157'
     * gives year '24', suffix '3' and counter 157, so counter prefix_3_2024 is reset to 158.
     * 'DN24-0157' has no middle number, so its suffix is NULL and the name becomes prefix_0_2024.
     */
    public static void updateNumberSequence(Connection conn, DocumentNumbering numbering) throws SQLException {
        String tableName = numbering.getEntityTableName();
        String columnName = numbering.getNumberColumnName();
        String seqNamePrefix = numbering.getSequenceNamePrefix();
        LOG.info("Updating number sequences " + seqNamePrefix + " (table: " + tableName + ", column: " + columnName + ")");
        Statement stmt = conn.createStatement();
        // The regexes use four backslashes: Java reduces them to two, and the PostgreSQL E''
        // literal reduces those to the single backslash the pattern needs. substring with a
        // pattern returns the first parenthesized group.
        ResultSet rset = stmt.executeQuery(
                "SELECT substring(" + columnName + ", E'" + getYearPrefixRegex(tableName) + "') AS n1, " +
                        "substring(" + columnName + ", E'" + getNumberSuffixRegex(tableName) + "') AS n2, " +
                        "max(cast(substring(" + columnName + ", E'" + getMaxValueRegex(tableName) + "') AS bigint)) AS n3 " +
                        "FROM " + tableName + " " +
                        (numbering.getDiscriminatorColumn() == null ? "" :
                                "WHERE " + numbering.getDiscriminatorColumn() + " = '" + numbering.getDiscriminatorValue() + "' ") +
                        "GROUP BY n1, n2");
        // Names reset in this loop are collected so the follow-up query can reset every other
        // counter with this prefix to 1. The NOT IN clause is added only for a non-empty set,
        // since an empty list would not be valid SQL.
        Set<String> sequencesFixed = new HashSet<>();
        while (rset.next()) {
            String year = rset.getString(1);
            String numberSuffix = rset.getString(2);
            long nextValue = rset.getLong(3);

            String seqName = getSeqNamePrefix(seqNamePrefix, tableName, year) +
                    "_" + (numberSuffix == null ? '0' : numberSuffix) + "_20" + getYear(year, tableName);
            LOG.info("Updating document number seq " + seqName + " to " + (nextValue + 1L));
            NumberGenerator numberGenerator = NumberGenerator.getInstance(seqName);
            // When reset returns 0 there is no row for this name. As the log says, the row is then
            // created through generateNextNumber and the reset is repeated.
            if (numberGenerator.reset(conn, nextValue + 1) == 0) {
                LOG.info("Document numbering row missing, creating...");
                numberGenerator.generateNextNumber(conn, true);
                numberGenerator.reset(conn, nextValue + 1);
            }
            sequencesFixed.add(seqName);
        }
        // Additionally, we need to reset any unhandled sequences to 1
        rset = stmt.executeQuery(
                "SELECT name FROM document_numbering_values WHERE name like '" + seqNamePrefix + "%'" +
                        (sequencesFixed.isEmpty() ? "" : " AND name NOT IN ('" + StringUtils.build(sequencesFixed, "','") + "')"));
        while (rset.next()) {
            NumberGenerator.getInstance(rset.getString(1)).reset(conn, 1);
        }
        stmt.close();
    }

    /**
     * For invoices, a group such as 'A24' gives '24'. A group of two characters or fewer, and any
     * non-invoice table, is returned unchanged. Last two characters that extractDigits would alter
     * raise a RuntimeException.
     */
    private static String getYear(String year, String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2) {
            // For invoices the first group holds a prefix followed by the two-digit year
            String extractedYear = year.substring(year.length() - 2);
            if (!StringUtils.extractDigits(extractedYear).equals(extractedYear)) {
                throw new RuntimeException("Can not parse year from results. Something is wrong with (" +
                        tableName + ", " + year + ")");
            }
            return extractedYear;
        }
        return year;
    }

    /**
     * For invoices, the part of the group before the two-digit year is added to the prefix. Group
     * 'A24' turns prefix P into P_A, and with suffix 5 the counter is named P_A_5_2024.
     */
    private static String getSeqNamePrefix(String seqNamePrefix, String tableName, String year) {
        if (INVOICES_TABLE_NAME.equals(tableName) && year != null && year.length() > 2) {
            return seqNamePrefix + "_" + year.substring(0, year.length() - 2);
        }
        return seqNamePrefix;
    }

    /**
     * Captures the trailing counter. For invoices it is the digits after a word-character prefix,
     * a hyphen and an optional number-plus-hyphen; elsewhere it is the digits after the first
     * two-digit year, its hyphen and an optional middle number.
     */
    @NotNull
    private static String getMaxValueRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^\\\\w*-(?:\\\\d+-)?(\\\\d+).*$";
        }
        return "^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$";
    }

    /**
     * Captures the middle number between two hyphens. A number without one does not match, and
     * substring yields NULL.
     */
    @NotNull
    private static String getNumberSuffixRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^\\\\w*-(?:(\\\\d+)-)\\\\d+.*$";
        }
        return "^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$";
    }

    /**
     * For invoices, captures the whole word-character group before the first hyphen; elsewhere,
     * the two digits directly before it.
     */
    @NotNull
    private static String getYearPrefixRegex(String tableName) {
        if (INVOICES_TABLE_NAME.equals(tableName)) {
            return "^(\\\\w*)-(?:\\\\d+-)?\\\\d+.*$";
        }
        return "^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$";
    }

    private boolean isAutFiscalisationEnabled(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM advantik_modules WHERE advantik_modules.advantik_module_id = 'FISCALISATION_AUT'");
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

}
