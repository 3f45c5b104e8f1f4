/*
 * Base class for upgrade steps on a PostgreSQL schema. A subclass receives the Hibernate session
 * through setSession, which also takes the session's JDBC connection, and then uses the protected
 * helpers to add, alter, rename and drop columns, tables, sequences, indexes, constraints,
 * triggers and enum labels, or to query the system catalogs for what already exists. Many helpers
 * build an SQL string and hand it to executeUpdate, which logs it, logs its query plan where one
 * can be produced, times it and warns on long runs. Foreign keys are not created at once but
 * queued in HibernateUtils, and dropConstraint and alterForeignKeyConstraint check that queue
 * first. commit() only raises a flag that the caller reads and resets.
 */
package si.quasara.blagajna.common.util.schema.upgrade;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.util.dbfixes.FixNullIndexColumn;
import si.quasara.blagajna.common.util.schema.SchemaHelper;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StopWatch;
import si.quasara.common.util.StringUtils;

public abstract class SchemaUpgrade {

    public static final Logger LOG = Logger.getLogger(SchemaUpgrade.class);

    /**
     * Set only by setSession; every helper that touches the database dereferences it, so
     * setSession must run before any of them.
     */
    protected Connection conn;

    protected Session session;

    /**
     * Raised by commit() and cleared only by resetCommitFlag, so it stays set across later helper
     * calls until the owner clears it.
     */
    private boolean commitFlag;

    protected SchemaUpgrade() { }

    /**
     * Must be called before any other method, because the connection is taken from the session
     * here and the helpers use that connection directly.
     */
    public void setSession(Session session) {
        this.session = session;
        this.conn = session.connection();
    }

    /**
     * Hook for data changes that a subclass may override; the base version does nothing.
     */
    public void upgradeData() throws SQLException { }

    /**
     * Names are wrapped in double quotes, so they are passed to PostgreSQL with their exact case
     * and are not folded to lower case. The table name is not quoted.
     */
    protected void renameColumn(String tableName, String columnName, String newColumnName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " RENAME \"" + columnName + "\" TO \"" + newColumnName + "\";");
    }

    /**
     * Adds a nullable boolean column with no default and no fill value; the addBoolColumn
     * overloads cover those cases.
     */
    protected void addBooleanColumn(String tableName, String columnName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " boolean");
    }

    protected void addBoolColumn(String tableName, String columnName) throws SQLException {
        addBoolColumn(tableName, columnName, null);
    }

    /**
     * A non-null value also makes the column NOT NULL, because notNull is derived as value !=
     * null.
     */
    protected void addBoolColumn(String tableName, String columnName, Boolean value) throws SQLException {
        addBoolColumn(tableName, columnName, value, value != null);
    }

    protected void addBoolColumn(String tableName, String columnName, Boolean value, boolean notNull) throws SQLException {
        addColumn(tableName, columnName, "bool", value, notNull);
    }

    protected void addSmallIntColumn(String tableName, String columnName) throws SQLException {
        addSmallIntColumn(tableName, columnName, null);
    }

    protected void addSmallIntColumn(String tableName, String columnName, Integer value) throws SQLException {
        addSmallIntColumn(tableName, columnName, value, value != null);
    }

    /**
     * A non-null value makes the int column NOT NULL through the same rule as addBoolColumn.
     */
    protected void addSmallIntColumn(String tableName, String columnName, Integer value, boolean notNull) throws SQLException {
        addColumn(tableName, columnName, "smallint", value, notNull);
    }

    protected void addIntColumn(String tableName, String columnName) throws SQLException {
        addIntColumn(tableName, columnName, null);
    }

    protected void addIntColumn(String tableName, String columnName, Integer value) throws SQLException {
        addIntColumn(tableName, columnName, value, value != null);
    }

    /**
     * Maps int columns to PostgreSQL int4.
     */
    protected void addIntColumn(String tableName, String columnName, Integer value, boolean notNull) throws SQLException {
        addColumn(tableName, columnName, "int4", value, notNull);
    }

    protected void addDoubleColumn(String tableName, String columnName) throws SQLException {
        addDoubleColumn(tableName, columnName, null, false);
    }

    protected void addDoubleColumn(String tableName, String columnName, Double value, boolean notNull) throws SQLException {
        addColumn(tableName, columnName, "float8", value, notNull);
    }

    /**
     * The value is added to the SQL through its toString, so it becomes a literal: for example
     * addIntColumn("t", "c", 5) runs "ALTER TABLE t ADD COLUMN c int4 DEFAULT 5", then "ALTER
     * TABLE t ALTER COLUMN c DROP DEFAULT", then "SET NOT NULL". The DEFAULT fills every existing
     * row. Dropping it right after means later inserts get no silent default. NOT NULL is applied
     * only when a value was given, so a null value with notNull true just adds a nullable column.
     */
    protected void addColumn(String tableName, String columnName, String columnType, Object value, boolean notNull) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + (value == null ? "" : " DEFAULT " + value));
        if (value != null) {
            executeUpdate("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " DROP DEFAULT");
            if (notNull) {
                alterColumnNotNull(tableName, columnName);
            }
        }
    }

    protected void addBigDecimalColumn(String tableName, String columnName) throws SQLException {
        addBigDecimalColumn(tableName, columnName, null, false);
    }

    /**
     * Uses the default second numeric argument of 8, giving a numeric (19, 8) column.
     */
    protected void addBigDecimalColumn(String tableName, String columnName, BigDecimal initialValue, boolean notNull) throws SQLException {
        addBigDecimalColumn(tableName, columnName, initialValue, notNull, 8);
    }

    /**
     * Unlike addColumn, existing rows are filled by a bound UPDATE rather than a DEFAULT clause,
     * so the BigDecimal keeps its exact value and no default is ever left on the column. notNull
     * is ignored when initialValue is null.
     */
    protected void addBigDecimalColumn(String tableName, String columnName, BigDecimal initialValue, boolean notNull, int precision) throws SQLException {
        addNumericColumn(tableName, columnName, 19, precision);
        if (initialValue != null) {
            PreparedStatement stat = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ?");
            stat.setBigDecimal(1, initialValue);
            stat.executeUpdate();
            if (notNull) {
                alterColumnNotNull(tableName, columnName);
            }
        }
    }

    /**
     * The two ints are written in the given order into "numeric (a, b)", so addNumericColumn(t, c,
     * 19, 8) produces "numeric (19, 8)".
     */
    protected void addNumericColumn(String tableName, String columnName, int scale, int precision) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " numeric (" + scale + ", " + precision + ")");
    }


    protected void addLongColumn(String tableName, String columnName) throws SQLException {
        addLongColumn(tableName, columnName, null, false);
    }

    /**
     * Maps long columns to int8; the value and notNull handling is that of addColumn.
     */
    protected void addLongColumn(String tableName, String columnName, Long value, boolean notNull) throws SQLException {
        addColumn(tableName, columnName, "int8", value, notNull);
    }

    protected void addTimestampColumn(String tableName, String columnName) throws SQLException {
        addTimestampColumn(tableName, columnName, null, false);
    }

    /**
     * The column is added before the argument check. With notNull true and a null value, the
     * exception is thrown after the ALTER TABLE has already run. With a value, every existing row
     * is set to it before NOT NULL is applied, so the constraint check passes.
     */
    protected void addTimestampColumn(String tableName, String columnName, Timestamp value, boolean notNull) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " timestamp");
        if(value != null) {
            PreparedStatement stat = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ?");
            stat.setTimestamp(1, value);
            stat.execute();
            stat.close();
        }
        else if(notNull) {
            throw new IllegalStateException("Adding column with NOT NULL requires an initial value!");
        }
        if(notNull) {
            alterColumnNotNull(tableName, columnName);
        }
    }

    protected void addDateColumn(String tableName, String columnName) throws SQLException {
        addDateColumn(tableName, columnName, null, false);
    }

    /**
     * Same sequence of steps as addTimestampColumn, with a date column and setDate.
     */
    protected void addDateColumn(String tableName, String columnName, Date value, boolean notNull) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " date");
        if(value != null) {
            PreparedStatement stat = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ?");
            stat.setDate(1, value);
            stat.execute();
            stat.close();
        }
        else if(notNull) {
            throw new IllegalStateException("Adding column with NOT NULL requires an initial value!");
        }
        if(notNull) {
            alterColumnNotNull(tableName, columnName);
        }
    }

    protected void addTimeColumn(String tableName, String columnName) throws SQLException {
        addTimeColumn(tableName, columnName, null, false);
    }

    /**
     * Checks the arguments before touching the schema, so a NOT NULL request without a value
     * leaves the table unchanged.
     */
    protected void addTimeColumn(String tableName, String columnName, Time value, boolean notNull) throws SQLException {
        if (value == null && notNull)
        throw new IllegalStateException("Adding column with NOT NULL requires an initial value!");
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " time");

        if (value != null) {
            PreparedStatement stat = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ?");
            stat.setTime(1, value);
            stat.execute();
            stat.close();
        }

        if(notNull) {
            alterColumnNotNull(tableName, columnName);
        }

    }

    /**
     * The UPDATE runs even when value is null, and then it only writes NULL over the NULLs the new
     * column already holds.
     */
    protected void addVarcharColumn(String tableName, String columnName, int length, String value) throws SQLException {
        addVarcharColumn(tableName, columnName, length);
        PreparedStatement stat = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + "=?");
        stat.setString(1, value);
        stat.executeUpdate();
    }

    protected void addVarcharColumn(String tableName, String columnName, int length) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " varchar(" + length + ")");
    }

    protected void addTextColumn(String tableName, String columnName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " text");
    }

    /**
     * Fills every existing row with the value through a bound parameter, so quotes in the text
     * need no escaping.
     */
    protected void addTextColumn(String tableName, String columnName, String value) throws SQLException {
        addTextColumn(tableName, columnName);
        PreparedStatement statement = conn.prepareStatement("UPDATE " + tableName + " SET " + columnName + " =?");
        statement.setString(1, value);
        statement.executeUpdate();
    }

    protected void alterColumnNotNull(String tableName, String columnName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " SET NOT NULL");
    }

    protected void alterColumnIsNull(String tableName, String columnName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " DROP NOT NULL");
    }

    /**
     * Combines all given column changes into one ALTER TABLE statement. For example
     * alterTable("t", alterColumnType("a", "int8"), alterColumnType("b", "text", "b::text"))
     * executes "ALTER TABLE t ALTER COLUMN a TYPE int8, ALTER COLUMN b TYPE text USING b::text".
     * At least one AlterColumn is expected.
     */
    public void alterTable(String tableName, AlterColumn... alterColumns) throws SQLException {
        StringBuilder sb = new StringBuilder("ALTER TABLE " + tableName + " ");
        for (AlterColumn alterColumn : alterColumns) {
            LOG.info("Altering column " + tableName + "." + alterColumn.name + " to " + alterColumn.type);
            sb.append(createAlterColumnTypeSqlStatement(alterColumn.name, alterColumn.type, alterColumn.castExpression)).append(", ");
        }
        // Removes the ", " appended after the last column clause.
        sb.setLength(sb.length() - ", ".length());
        executeUpdate(sb.toString());
    }

    /**
     * Only builds a description of the change; nothing runs until it is passed to alterTable.
     */
    protected AlterColumn alterColumnType(String columnName, String newType) throws SQLException {
        return new AlterColumn(columnName, newType);
    }

    protected AlterColumn alterColumnType(String columnName, String newType, String castExpression) throws SQLException {
        return new AlterColumn(columnName, newType, castExpression);
    }

    /**
     * The USING clause is appended only for a non-empty cast expression, so null and "" both give
     * a plain "ALTER COLUMN c TYPE t".
     */
    public static String createAlterColumnTypeSqlStatement(String columnName, String newType, String castExpression) {
        String sql = "ALTER COLUMN " + columnName + " TYPE " + newType;
        if (castExpression != null && castExpression.length() > 0) {
            sql += " USING " + castExpression;
        }
        return sql;
    }

    /**
     * Immutable holder for one column type change, read only by alterTable.
     */
    protected static class AlterColumn {
        private String name;
        private String type;
        private String castExpression;

        protected AlterColumn(String name, String type) {
            this(name, type, null);
        }

        protected AlterColumn(String name, String type, String castExpression) {
            this.name = name;
            this.type = type;
            this.castExpression = castExpression;
        }
    }

    protected void dropColumn(String tableName, String columnName) throws SQLException {
        dropColumn(tableName, columnName, false);
    }

    protected void dropColumn(String tableName, String columnName, boolean cascade) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + columnName + (cascade ? " CASCADE" : ""));
    }

    protected void renameTable(String tableName, String newTableName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " RENAME TO " + newTableName);
    }

    /**
     * Related objects are found by naming convention: <table>_seq for the sequence, <table>_pkey
     * for the primary key and <table>_deleted_timestamp_index for the index.
     */
    protected void renameTable(String tableName, String newTableName, boolean renameSequence, boolean renamePkey, boolean renameDeletedTimestampIndex) throws SQLException {
        renameTable(tableName, newTableName);
        if (renameSequence) {
            renameSequence(tableName + "_seq", newTableName + "_seq");
        }
        if (renamePkey) {
            renameIndex(tableName + "_pkey", newTableName + "_pkey");
        }
        if (renameDeletedTimestampIndex) {
            renameIndex(tableName + "_deleted_timestamp_index", newTableName + "_deleted_timestamp_index");
        }
    }

    /**
     * Checks by constraint name alone, through HibernateUtils.constraintExists, not by name and
     * table.
     */
    protected void dropConstraintIfExists(String tableName, String constraintName) throws SQLException {
        if(constraintExists(constraintName))
            dropConstraint(tableName, constraintName);
    }

    /**
     * If a queued foreign key statement contains the name, it is taken out of the HibernateUtils
     * queue and no DROP runs, because that constraint has not been created in the database yet.
     * Otherwise the constraint is dropped with ALTER TABLE.
     */
    protected void dropConstraint(String tableName, String constraintName) throws SQLException {
        String sql = HibernateUtils.findPendingForeignKeyConstraintContaining(constraintName);
        if (sql == null) {
            executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName);
        } else {
            HibernateUtils.removePendingForeignKeyConstraint(sql);
        }
    }

    protected void createForeignKeyConstraint(String tableName, String constraintName, String foreignKeyColumnName, String referencedTableName) throws SQLException {
        createForeignKeyConstraint(tableName, constraintName, foreignKeyColumnName, referencedTableName, false);
    }

    protected void createForeignKeyConstraint(String tableName, String constraintName, String foreignKeyColumnName, String referencedTableName, boolean initiallyDeferred) throws SQLException {
        createForeignKeyConstraint(tableName, constraintName, foreignKeyColumnName, referencedTableName, initiallyDeferred, "");
    }

    /**
     * Does not touch the database: the generated statement is queued through
     * HibernateUtils.addPendingForeignKey, and this class never runs the queue itself.
     */
    protected void createForeignKeyConstraint(String tableName, String constraintName, String foreignKeyColumnName, String referencedTableName, boolean initiallyDeferred, String additional) throws SQLException {
        LOG.info("Delaying creation of foreign key constraint " + constraintName + " on " + tableName + "." + foreignKeyColumnName + " references " + referencedTableName);
        HibernateUtils.addPendingForeignKey(createForeignKeyConstraintSql(tableName, constraintName, foreignKeyColumnName, referencedTableName, initiallyDeferred, additional));
    }

    private String createForeignKeyConstraintSql(String tableName, String constraintName, String foreignKeyColumnName, String referencedTableName, boolean initiallyDeferred) {
        return createForeignKeyConstraintSql(tableName, constraintName, foreignKeyColumnName, referencedTableName, initiallyDeferred, "");
    }

    /**
     * Example: ("orders", "fk_c", "customer_id", "customers", false, "") gives "ALTER TABLE orders
     * ADD CONSTRAINT fk_c FOREIGN KEY (customer_id) REFERENCES customers  DEFERRABLE INITIALLY
     * IMMEDIATE;". The constraint is always DEFERRABLE; the flag only picks the initial mode. The
     * additional text, such as an ON DELETE clause, goes between the referenced table and
     * DEFERRABLE.
     */
    private String createForeignKeyConstraintSql(String tableName, String constraintName, String foreignKeyColumnName, String referencedTableName, boolean initiallyDeferred, String additional) {
        return createForeignKeyConstraintSqlPart1(tableName, constraintName)
                + " (" + foreignKeyColumnName + ") REFERENCES " + referencedTableName + " " + additional +
                " DEFERRABLE INITIALLY " + (initiallyDeferred ? "DEFERRED" : "IMMEDIATE") + ";";
    }

    private String createForeignKeyConstraintSqlPart1(String tableName, String constraintName) {
        return "ALTER TABLE " + tableName + " ADD CONSTRAINT " + constraintName + " FOREIGN KEY";
    }

    /**
     * Looks for a queued statement that begins with the same "ALTER TABLE t ADD CONSTRAINT name
     * FOREIGN KEY" prefix and swaps it for one with the new column and target. Only the deferred
     * or immediate mode is carried over, read from the old text; any additional clause of the old
     * statement is not kept. Returns false when nothing is queued under that name.
     */
    private boolean replacePendingForeignKeyConstraint(String tableName, String constraintName, String foreignKeyColumnName, String referencedTableName) {
        String existingSql = HibernateUtils.findPendingForeignKeyConstraintStartingWith(createForeignKeyConstraintSqlPart1(tableName, constraintName));
        if (existingSql == null) {
            return false;
        }
        LOG.info("Replacing delayed creation of foreign key constraint " + constraintName + " on " + tableName + " with " + tableName + "." + foreignKeyColumnName + " references " + referencedTableName);
        boolean initiallyDeferred = existingSql.contains("INITIALLY DEFERRED");
        HibernateUtils.replacePendingForeignKeyConstraint(existingSql, createForeignKeyConstraintSql(tableName, constraintName, foreignKeyColumnName, referencedTableName, initiallyDeferred));
        return true;
    }

    protected void createPrimaryKeyConstraint(String tableName, String constraintName) throws SQLException {
        createPrimaryKeyConstraint(tableName, constraintName, "id");
    }

    /**
     * fields is a raw, comma-separated column list such as "a, b".
     */
    protected void createPrimaryKeyConstraint(String tableName, String constraintName, String fields) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD CONSTRAINT " + constraintName + " PRIMARY KEY (" + fields + ");");
    }

    /**
     * Drops the old constraint, or removes it from the queue, and then queues the new one, so the
     * new foreign key exists only once the queue is run.
     */
    protected void replaceForeignKeyConstraint(String tableName, String constraintName, String newConstraintName, String foreignKeyColumnName, String referencedTableName) throws SQLException {
        dropConstraint(tableName, constraintName);
        createForeignKeyConstraint(tableName, newConstraintName, foreignKeyColumnName, referencedTableName);
    }

    /**
     * Creates the new constraint before dropping the old one, so if creation fails, for example on
     * duplicate values, the exception leaves the old constraint in place.
     */
    protected void replaceUniqueKeyConstraint(String tableName, String constraintName, String newConstraintName, String columnName) throws SQLException {
        createUniqueKeyConstraint(tableName, newConstraintName, columnName);
        dropConstraint(tableName, constraintName);
    }

    /**
     * Uses the "id" column for the new primary key, through the two-argument
     * createPrimaryKeyConstraint.
     */
    protected void replacePrimaryKeyConstraint(String tableName, String constraintName, String newConstraintName) throws SQLException {
        dropConstraint(tableName, constraintName);
        createPrimaryKeyConstraint(tableName, newConstraintName);
    }

    /**
     * Copies the position by reading last_value, recreating the sequence under the new name and
     * calling setval with that number. With setval's default is_called of true, an old last_value
     * of 42 makes the new sequence's next nextval return 43.
     */
    protected void renameSequence(String oldSequenceName, String newSequenceName) throws SQLException {
        long number = getLastSequenceValue(oldSequenceName);
        dropSequence(oldSequenceName);
        createSequence(newSequenceName);
        setSequenceNumber(newSequenceName, number);
    }

    /**
     * Reads last_value without advancing the sequence, unlike getNextSequenceValue, which consumes
     * a value.
     */
    protected long getLastSequenceValue(String sequenceName) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("SELECT last_value FROM " + sequenceName + ";");
        rset.next();
        return rset.getLong(1);
    }

    protected long getNextSequenceValue(String sequenceName) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("SELECT NEXTVAL('" + sequenceName + "')");
        rset.next();
        return rset.getLong(1);
    }

    /**
     * Uses plain Statement.execute rather than executeUpdate, so the call is neither logged nor
     * explained.
     */
    protected void setSequenceNumber(String sequenceName, long number) throws SQLException {
        conn.createStatement().execute("SELECT setval('" + sequenceName + "', " + number + ");");
    }

    protected void renameIndex(String name, String newName) throws SQLException {
        executeUpdate("ALTER INDEX " + name + " RENAME TO " + newName);
    }

    protected void dropSequence(String sequenceName) throws SQLException {
        executeUpdate("DROP SEQUENCE " + sequenceName);
    }

    protected void createSequence(String sequenceName) throws SQLException {
        executeUpdate("CREATE SEQUENCE " + sequenceName + ";");
    }

    protected void createSequence(String sequenceName, long startValue) throws SQLException {
        executeUpdate("CREATE SEQUENCE " + sequenceName + " START " + startValue);
    }

    protected void executeSqlFile(String resourceName) throws SQLException, IOException {
        HibernateUtils.executeSqlFile(conn, resourceName, false);
    }

    protected int executeUpdate(String sql) throws SQLException {
        return executeUpdate(sql, true);
    }

    /**
     * The local analyze is always true, so with explain set, any statement that isExplainPossible
     * accepts is run through EXPLAIN ANALYZE. That path executes it once and returns null, so the
     * log shows "xx" and the method returns 0 instead of a row count. Statements such as ALTER
     * TABLE or CREATE INDEX fall through to HibernateUtils.executeUpdate and return its count.
     */
    protected int executeUpdate(String sql, boolean explain) throws SQLException {
        LOG.info("Executing: " + sql);

        boolean analyze = true;
        // Runs a plain EXPLAIN first; it does not execute the statement, so the plan is logged
        // before the real run starts.
        if (explain) {
            explainToLog(sql);
        }

        StopWatch stopWatch = StopWatch.startNewStopWatch();
        Integer rowsUpdated;
        if (explain && analyze) {
            rowsUpdated = executeUpdateWithExplainAnalyze(sql);
        } else {
            rowsUpdated = HibernateUtils.executeUpdate(conn, sql);
        }
        long time = stopWatch.getTime();
        LOG.info("Updated " + (rowsUpdated == null ? "xx" : rowsUpdated) + " rows in " + time + " ms");

        // Example: 125000 ms gives 125 seconds, logged as "Query took 2m 5s". Runs of exactly 60
        // seconds or less are not reported.
        long seconds = time / 1000;
        if (seconds > 60) {
            LOG.warn("Query took " + seconds / 60 + "m " + seconds % 60 + "s");
        }

        // A null count, as from the EXPLAIN ANALYZE path, becomes 0.
        return ObjectUtils.coalesce(rowsUpdated, 0);
    }

    /**
     * Logs the plan one row per line, with "Plan:" on the first line only; statements that cannot
     * be explained are skipped silently.
     */
    private void explainToLog(String sql) throws SQLException {
        if (!isExplainPossible(sql, false)) {
            return;
        }

        Statement stat = conn.createStatement();
        try {
            ResultSet rset = stat.executeQuery(createExplainQuery(sql));
            try {
                if (rset.next()) {
                    LOG.info("     Plan: " + rset.getString(1));
                }
                while (rset.next()) {
                    LOG.info("           " + rset.getString(1));
                }
            } finally {
                rset.close();
            }
        } finally {
            stat.close();
        }
    }

    /**
     * On servers without EXPLAIN support for CREATE TABLE ... AS SELECT, only the text from the
     * first "SELECT" onward is explained, so the plan of the query part is still logged.
     */
    private String createExplainQuery(String sql) throws SQLException {
        if (isCreateTableAsSelect(sql) && !databaseSupportsExplainForCreateTableAsSelect()) {
            sql = sql.substring(sql.toUpperCase().indexOf("SELECT"));
        }
        return "EXPLAIN " + sql;
    }

    /**
     * && binds tighter than ||, so the support check applies only to CREATE TABLE AS SELECT. For a
     * plain EXPLAIN (explainAnalyze false) such statements are always accepted, because
     * createExplainQuery cuts them down to the SELECT. SELECT, INSERT, UPDATE and DELETE are
     * matched on the upper-cased start of the text, with no leading whitespace allowed.
     */
    private boolean isExplainPossible(String sql, boolean explainAnalyze) throws SQLException {
        sql = sql.toUpperCase();
        return sql.startsWith("SELECT") ||
                sql.startsWith("INSERT") ||
                sql.startsWith("UPDATE") ||
                sql.startsWith("DELETE") ||
                isCreateTableAsSelect(sql) && (!explainAnalyze || databaseSupportsExplainForCreateTableAsSelect());
    }

    /**
     * Tied to PostgreSQL 9.0 or higher through isPostgres90OrHigher.
     */
    private boolean databaseSupportsExplainForCreateTableAsSelect() throws SQLException {
        return isPostgres90OrHigher();
    }

    /**
     * Whitespace, including newlines, is turned into spaces so that "." in the pattern can span
     * lines. The whole text must match, so "CREATE TEMP TABLE t AS SELECT * FROM x" qualifies but
     * a statement without a space after SELECT does not.
     */
    private boolean isCreateTableAsSelect(String sql) {
        return sql.toUpperCase().replaceAll("\\s", " ").matches("CREATE .*TABLE .* AS\\s+SELECT .*");
    }

    /**
     * EXPLAIN ANALYZE runs the statement itself, so this path replaces the normal execution and
     * does not add to it. Statements it cannot analyze are executed normally and return the
     * driver's count.
     */
    private Integer executeUpdateWithExplainAnalyze(String sql) throws SQLException {
        if (!isExplainPossible(sql, true)) {
            return HibernateUtils.executeUpdate(conn, sql);
        }

        Statement stat = conn.createStatement();
        try {
            // 9.0 and later accept the parenthesised option list, which adds verbose output and
            // buffer usage to the actual timings; older servers get the bare EXPLAIN ANALYZE form.
            ResultSet rset = stat.executeQuery((isPostgres90OrHigher() ? "EXPLAIN (ANALYZE, VERBOSE, BUFFERS) " : "EXPLAIN ANALYZE ") + sql);
            try {
                if (rset.next()) {
                    LOG.info("   Actual: " + rset.getString(1));
                }
                while (rset.next()) {
                    LOG.info("           " + rset.getString(1));
                }
                // No row count can be read from an EXPLAIN result, so null is returned and
                // executeUpdate reports it as 0.
                return null;
            } finally {
                rset.close();
            }
        } finally {
            stat.close();
        }

    }

    /**
     * Runs any statement, including ones that return rows, without the explain step, timing or row
     * count of executeUpdate.
     */
    protected void execute(String sql) throws SQLException {
        LOG.info("Executing " + sql);
        Statement stat = conn.createStatement();
        try {
            stat.execute(sql);
        } finally {
            stat.close();
        }
    }

    /**
     * Asks the JDBC metadata for foreign keys from tableName to referencedTableName and returns
     * the name of the first one on the given column, or null if none matches. Table names are
     * passed as given, with no case change.
     */
    protected String findForeignKeyConstraintName(String tableName, String foreignKeyColumnName, String referencedTableName) throws SQLException {
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        ResultSet rs = databaseMetaData.getCrossReference(null, null, referencedTableName, null, null, tableName);
        String name = null;
        while (rs.next()) {
            if (foreignKeyColumnName.equals(rs.getString("FKCOLUMN_NAME"))) {
                name = rs.getString("FK_NAME");
                break;
            }
        }
        rs.close();
        return name;
    }

    protected boolean constraintExists(String constraintName) throws SQLException {
        return HibernateUtils.constraintExists(conn, constraintName);
    }

    /**
     * Searches pg_class by name in any schema, keeping only sequences (relkind 'S').
     */
    protected boolean sequenceExists(String sequenceName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("select 1 from pg_class where relname = '" + sequenceName + "' and relkind = 'S'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * searchString is used as a LIKE pattern, so the caller supplies the wildcards, for example
     * "invoice_%_seq".
     */
    protected List<String> findSequences(String searchString) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ArrayList<String> list = new ArrayList<String>();
            ResultSet rs = stat.executeQuery("select relname from pg_class where relname LIKE '" + searchString + "' and relkind = 'S'");
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        } finally {
            stat.close();
        }
    }

    /**
     * Looks the column up in pg_attribute for an ordinary table (relkind 'r') with that name.
     * Unlike columnExists, it reads the catalog directly instead of JDBC metadata.
     */
    protected boolean fieldExists(String tableName, String fieldName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_attribute WHERE attname='" + fieldName + "' AND\n" +
                    "attrelid = (SELECT oid FROM pg_class WHERE relname = '" + tableName + "' AND relkind = 'r');");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * Matches indexes (relkind 'i') by name in any schema.
     */
    protected boolean indexExists(String indexName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + indexName + "' and relkind='i'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * Matches the trigger name on any table of that name, in any schema.
     */
    protected boolean triggerExists(String triggerName, String tableName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_trigger WHERE tgname='" + triggerName + "' AND tgrelid IN (SELECT oid FROM pg_class WHERE relname = '" + tableName + "')");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    protected boolean tableExists(String tableName) throws SQLException {
        return tableExists(tableName, "public");
    }

    /**
     * Reads pg_tables, so only ordinary tables count; views and sequences with that name do not.
     */
    protected boolean tableExists(String tableName, String schemaName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_tables WHERE tablename='" + tableName + "' and schemaname = '" + schemaName + "'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * Returns the name the constraint had before the call. If it already has newName, nothing
     * changes and newName is returned. Otherwise it is dropped now and the renamed one is queued.
     * A missing constraint raises a RuntimeException instead of a SQLException.
     */
    protected String renameForeignKeyConstraint(String tableName, String foreignKeyColumnName, String referencedTableName, String newName) throws SQLException {
        String name = findForeignKeyConstraintName(tableName, foreignKeyColumnName, referencedTableName);
        if (name == null) {
            throw new RuntimeException("Foreign key constraint from " + tableName + "." + foreignKeyColumnName + " -> " + referencedTableName + " doesn't exist!");
        }
        if (name.equals(newName)) {
            return newName;
        }

        dropConstraint(tableName, name);
        createForeignKeyConstraint(tableName, newName, foreignKeyColumnName, referencedTableName);
        return name;
    }

    /**
     * Passes null as the column pattern and compares each returned name exactly, so the match is
     * case-sensitive.
     */
    protected boolean columnExists(String tableName, String columnName) throws SQLException {
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        ResultSet rs = databaseMetaData.getColumns(null, null, tableName, null);
        boolean exists = false;
        while (rs.next()) {
            if (columnName.equals(rs.getString("COLUMN_NAME"))) {
                exists = true;
                break;
            }
        }
        rs.close();
        return exists;
    }

    /**
     * Goes through executeUpdate, so a CREATE TABLE ... AS SELECT also gets its plan logged and is
     * run through EXPLAIN ANALYZE where the server supports it.
     */
    protected void createTable(String sql) throws SQLException {
        executeUpdate(sql);
    }

    protected void dropTriggerIfExists(String triggerName, String tableName) throws SQLException {
        if (triggerExists(triggerName, tableName)) {
            dropTrigger(triggerName, tableName);
        }
    }

    protected void dropTrigger(String triggerName, String tableName) throws SQLException {
        executeUpdate("DROP TRIGGER " + triggerName + " ON " + tableName);
    }

    /**
     * signature must include the argument types, for example "f(integer)", when overloads of the
     * function exist.
     */
    protected void dropFunction(String signature) throws SQLException {
        executeUpdate("DROP FUNCTION " + signature);
    }

    /**
     * Relies on the SQL IF EXISTS clause, while dropIndexIfExists and dropTriggerIfExists check
     * the catalog first.
     */
    protected void dropViewIfExists(String viewName) throws SQLException {
        executeUpdate("DROP VIEW IF EXISTS " + viewName);
    }

    protected void dropView(String viewName) throws SQLException {
        executeUpdate("DROP VIEW " + viewName);
    }

    protected void dropTable(String tableName) throws SQLException {
        executeUpdate("DROP TABLE " + tableName);
    }

    protected void dropTableIfExists(String tableName) throws SQLException {
        executeUpdate("DROP TABLE IF EXISTS " + tableName);
    }

    protected void createIndex(String tableName, String indexName, String indexExpression) throws SQLException {
        createIndex(tableName, indexName, indexExpression, null);
    }

    protected void createIndex(String tableName, String indexName, String indexExpression, String whereExpression) throws SQLException {
        executeUpdate("CREATE INDEX " + indexName + " ON " + tableName + " (" + indexExpression + ") " + (whereExpression == null ? "" : (" WHERE " + whereExpression)));
    }

    protected void createUniqueIndex(String tableName, String indexName, String indexExpression) throws SQLException {
        createUniqueIndex(tableName, indexName, indexExpression, false);
    }

    /**
     * With ignoreDeleted the index is partial, "WHERE deleted = false", so uniqueness is enforced
     * only among rows not marked deleted; the table must then have a deleted column.
     */
    protected void createUniqueIndex(String tableName, String indexName, String indexExpression, boolean ignoreDeleted) throws SQLException {
        createUniqueIndex(tableName, indexName, indexExpression, ignoreDeleted ? "deleted = false" : null);
    }

    protected void createUniqueIndex(String tableName, String indexName, String indexExpression, String whereClause) throws SQLException {
        executeUpdate("CREATE UNIQUE INDEX " + indexName + " ON " + tableName + " (" + indexExpression + ")" + (whereClause == null ? "" : (" WHERE " + whereClause)));
    }

    protected void addByteArrayColumn(String tableName, String columnName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " bytea");
    }

    /**
     * The column is added now, but its foreign key is only queued through
     * createForeignKeyConstraint.
     */
    protected void addSmallIntForeignKeyColumn(String tableName, String columnName, String constraintName, String referencedTableName) throws SQLException {
        LOG.info("Adding foreign key column " + tableName + "." + columnName + ", " + constraintName + ", " + referencedTableName);
        addSmallIntColumn(tableName, columnName);
        createForeignKeyConstraint(tableName, constraintName, columnName, referencedTableName);
    }

    /**
     * constraintName and referencedTableName are used only in the log message; no constraint is
     * created or queued.
     */
    protected void addIntForeignKeyColumnWithoutConstraint(String tableName, String columnName, String constraintName, String referencedTableName) throws SQLException {
        LOG.info("Adding foreign key column " + tableName + "." + columnName + ", " + constraintName + ", " + referencedTableName);
        addIntColumn(tableName, columnName);
    }

    protected void addIntForeignKeyColumn(String tableName, String columnName, String constraintName, String referencedTableName) throws SQLException {
        addIntForeignKeyColumnWithoutConstraint(tableName, columnName, constraintName, referencedTableName);
        createForeignKeyConstraint(tableName, constraintName, columnName, referencedTableName);
    }

    /**
     * Adds an int8 column; the constraint arguments only appear in the log message.
     */
    protected void addForeignKeyColumnWithoutConstraint(String tableName, String columnName, String constraintName, String referencedTableName) throws SQLException {
        LOG.info("Adding foreign key column " + tableName + "." + columnName + ", " + constraintName + ", " + referencedTableName);
        addLongColumn(tableName, columnName);
    }

    protected void addForeignKeyColumn(String tableName, String columnName, String constraintName, String referencedTableName) throws SQLException {
        addForeignKeyColumnWithoutConstraint(tableName, columnName, constraintName, referencedTableName);
        createForeignKeyConstraint(tableName, constraintName, columnName, referencedTableName);
    }

    protected void updateToNullWhereEmpty(String tableName, String columnName) throws SQLException {
        // Matches only exact empty strings; changeEmptyStringToNull also clears whitespace-only
        // values.
        executeUpdate("UPDATE " + tableName + " SET " + columnName + "=NULL WHERE " + columnName + "=''");
    }

    protected void dropIndex(String indexName) throws SQLException {
        executeUpdate("DROP INDEX " + indexName);
    }

    protected void dropIndexIfExists(String indexName) throws SQLException {
        if (indexExists(indexName)) {
            dropIndex(indexName);
        }
    }

    /**
     * Reports whether commit() has been called since the last resetCommitFlag.
     */
    public boolean isCommitFlagSet() {
        return commitFlag;
    }

    public void resetCommitFlag() {
        commitFlag = false;
    }

    /**
     * Does not commit the connection; it only sets commitFlag for the code that drives the
     * upgrade.
     */
    protected void commit() {
        commitFlag = true;
    }

    /**
     * The primary key columns are given as one preformatted string, and the constraint name is
     * left to PostgreSQL.
     */
    protected void alterTableAddPrimaryKey(String tableName, String primaryKeyColumns) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD PRIMARY KEY (" + primaryKeyColumns + ")");
    }


    /**
     * Wraps the SQLException in a RuntimeException that names the table and column, so callers see
     * the failure unchecked.
     */
    protected void addUniqueConstraint(String tableName, String columnName) throws SQLException {
        try {
            executeUpdate("ALTER TABLE " + tableName + " ADD UNIQUE (" + columnName + ")");
        } catch (SQLException ex) {
            throw new RuntimeException("Cannot add unique constraint to " + tableName + "." + columnName, ex);
        }
    }

    protected void createUniqueKeyConstraint(String tableName, String constraintName, String columnName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD CONSTRAINT " + constraintName + " UNIQUE (" + columnName + ");");
    }

    protected void changeEmptyStringToNull(String tableName, String columnName) throws SQLException {
        // trim makes whitespace-only values count as empty too: "  " becomes NULL here but not in
        // updateToNullWhereEmpty.
        executeUpdate("UPDATE " + tableName + " SET " + columnName + " = NULL WHERE trim(" + columnName + ") = ''");
    }

    /**
     * Calls the database function get_next_id with the sequence name and returns the single value
     * it yields.
     */
    protected long getNextId(String sequenceName) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("SELECT get_next_id('" + sequenceName + "')");
        rset.next();
        return rset.getLong(1);
    }

    protected long getNextGuid() throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("SELECT get_next_guid()");
        rset.next();
        return rset.getLong(1);
    }

    protected long getNextMasterId(String sequenceName) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("SELECT get_next_master_id('" + sequenceName + "')");
        rset.next();
        return rset.getLong(1);
    }

    /**
     * Creates one numbering row with an id from get_next_id and a new guid. It then links that
     * row, under documentTypeName, to every row of workstations, so each existing workstation gets
     * the numbering for that document type.
     */
    protected void insertDocumentNumbering(String name, String sequenceNamePrefix, String documentTypeName) throws SQLException {
        long documentNumberingId = getNextId("document_numberings_seq");
        executeUpdate("INSERT INTO document_numberings (id, version, prefix, sequence_name_prefix, suffix, description, name, guid) VALUES " +
                "(" + documentNumberingId + ", 0, null, '" + sequenceNamePrefix + "', null, '', '" + name + "', get_next_guid())");
        executeUpdate("INSERT INTO workstation_document_numberings (workstation_id, document_numbering_id, document_type) " +
                "SELECT w.id, " + documentNumberingId + ", '" + documentTypeName + "' FROM workstations w");
    }

    /**
     * Sets one sequence per (n1, n2) group to the largest trailing number n3 found in the number
     * column. The name is the prefix, "_", n2 or "0" when n2 is null, "_20", n1 and "_seq". For
     * example, prefix "inv", n1 "23" and n2 null give "inv_0_2023_seq".
     */
    protected void updateNumberSequence(String tableName, String seqNamePrefix) throws SQLException {
        Set<String> sequences = new HashSet<String>();
        ResultSet rset = conn.createStatement().executeQuery(
                "SELECT substring(number, '^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$') AS n1, " +
                "substring(number, '^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$') AS n2, " +
                "max(cast(substring(number, '^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$') AS bigint)) AS n3 " +
                "FROM " + tableName + " GROUP BY n1, n2");

        // A null n2 and an n2 of "0" both produce the same name, so the set keeps CREATE SEQUENCE
        // from running twice for one name within a call. A sequence that existed before the call
        // is not detected.
        while (rset.next()) {
            String seqName = seqNamePrefix +
                    "_" + (rset.getString(2) == null ? '0' : rset.getString(2)) +
                    "_20" + rset.getString(1) + "_seq";
            Statement stat = conn.createStatement();

            if (!sequences.contains(seqName)) {
                stat.execute(
                        "CREATE SEQUENCE " + seqName +
                        "  INCREMENT 1" +
                        "  MINVALUE 1" +
                        "  MAXVALUE 9223372036854775807" +
                        "  START 1" +
                        "  CACHE 1;");
                sequences.add(seqName);
            }

            // The third argument true marks the value as used, so the next nextval returns n3 + 1.
            stat.execute("SELECT pg_catalog.setval('" + seqName + "', " + rset.getString(3) + ", true)");

            stat.close();
        }
        rset.close();
    }

    protected void addPrivilegeToAllRoles(int privilegeId) throws SQLException {
        executeUpdate(SchemaHelper.addPrivilegeToAllRolesSql(privilegeId));
    }

    /**
     * Delegates the SQL to SchemaHelper, passing the new privilege id first and the existing one
     * second.
     */
    protected void addPrivilegeToRolesWithPrivilege(int newPrivilegeId, int exisitingPrivilegeId) throws SQLException {
        executeUpdate(SchemaHelper.addPrivilegeToRolesWithPrivilegeSql(newPrivilegeId, exisitingPrivilegeId));
    }

    protected void addPrivilegeToUsersWithPrivilege(int newPrivilegeId, int exisitingPrivilegeId) throws SQLException {
        executeUpdate(SchemaHelper.addPrivilegeToUsersWithPrivilegeSql(newPrivilegeId, exisitingPrivilegeId));
    }

    /**
     * Logs every value longer than newLength, cuts those values to their first newLength
     * characters, and only then changes the type, so the ALTER cannot fail on long values. For
     * example, with newLength 5, "abcdefg" becomes "abcde" and the method returns true. It returns
     * false when nothing had to be cut.
     */
    protected boolean changeVarcharLength(String tableName, String columnName, int newLength) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery(
                "SELECT " + columnName + " FROM " + tableName + " WHERE length(" + columnName + ") > " + newLength);

        boolean columnHasCellsThatShouldBeTruncated = false;
        while(rset.next()) {
            columnHasCellsThatShouldBeTruncated = true;
            LOG.warn("Truncating " + tableName + "." + columnName + " value \"" + rset.getString(1) + "\"");
        }

        if(columnHasCellsThatShouldBeTruncated) {
            executeUpdate("UPDATE " + tableName + " SET " + columnName + "=substr(" + columnName + ", 1, " + newLength + ")" +
                            " WHERE length(" + columnName + ") > " + newLength);
        }

        alterTable(tableName, alterColumnType(columnName, "varchar(" + newLength + ")"));
        return columnHasCellsThatShouldBeTruncated;
    }

    protected void addCheckConstraint(String tableName, String constraintName, String checkExpression) throws SQLException {
        addCheckConstraint(tableName, constraintName, checkExpression, false);
    }

    /**
     * The deferred form appends "DEFERRABLE INITIALLY DEFERRED" to the CHECK clause. The statement
     * is also printed to standard output before executeUpdate logs it.
     */
    protected void addCheckConstraint(String tableName, String constraintName, String checkExpression, boolean initiallyDeferred) throws SQLException {
        String sql = "ALTER TABLE " + tableName + " ADD CONSTRAINT " + constraintName + " CHECK (" + checkExpression + ")" +
                (initiallyDeferred ? " DEFERRABLE INITIALLY DEFERRED" : "");
        System.out.println("sql = " + sql);
        executeUpdate(sql);
    }

    /**
     * Checks only by constraint name, through constraintExists, and skips the drop when that name
     * is missing.
     */
    protected void dropCheckConstraint(String tableName, String constraintName) throws SQLException {
        if (constraintExists(constraintName)) {
            executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName);
        }
    }

    /**
     * Writes pg_trigger.tgenabled directly, 'O' for enabled and 'D' for disabled, for every
     * trigger with that name on any table.
     */
    protected void setTriggerEnabled(String triggerName, boolean enabled) throws SQLException {
        executeUpdate("UPDATE pg_trigger SET tgenabled = '" + (enabled ? 'O' : 'D') + "' WHERE tgname = '" + triggerName + "'");
    }

    /**
     * FixNullIndexColumn.fix runs first, because the constraint is checked against rows that
     * already exist. For index column "pos" and reference "parent_id", the constraint is named
     * check_pos_is_set_when_parent_id_is_set and requires "parent_id IS NULL OR pos IS NOT NULL".
     */
    protected void addListIndexColumnCheckConstraint(String tableName, String indexColumnName, String referencedIdColumnName) throws SQLException {
        FixNullIndexColumn.fix(conn, tableName, indexColumnName, referencedIdColumnName);
        addCheckConstraint(tableName, "check_" + indexColumnName + "_is_set_when_" + referencedIdColumnName + "_is_set",
                referencedIdColumnName + " IS NULL OR " + indexColumnName + " IS NOT NULL", true);
    }

    /**
     * Builds the same constraint name as addListIndexColumnCheckConstraint, so both methods must
     * keep that naming in step.
     */
    protected void dropListIndexColumnCheckConstraint(String tableName, String indexColumnName, String referencedIdColumnName) throws SQLException {
        if (constraintExists("check_" + indexColumnName + "_is_set_when_" + referencedIdColumnName + "_is_set")) {
            dropCheckConstraint(tableName, "check_" + indexColumnName + "_is_set_when_" + referencedIdColumnName + "_is_set");
        }
    }

    /**
     * Gives addedId to every role that holds searchedId. EXCEPT removes pairs that already exist:
     * if roles 1 and 2 hold privilege 10 and role 2 already holds 20, then updatePrivilege(10, 20)
     * inserts only (1, 20).
     */
    protected void updatePrivilege(int searchedId, int addedId) throws SQLException {
        executeUpdate(
                "INSERT INTO role_privileges (role_id, privilege_id) SELECT role_id, " + addedId +
                " FROM role_privileges WHERE privilege_id = " + searchedId +
                " EXCEPT SELECT role_id, privilege_id FROM role_privileges");
    }

    /**
     * Removes the privilege from both roles and users; rows for the privilege itself, if any, are
     * not touched.
     */
    protected void deletePrivilege(int privilegeId) throws SQLException {
        executeUpdate("DELETE FROM role_privileges WHERE privilege_id = " + privilegeId);
        executeUpdate("DELETE FROM user_privileges WHERE privilege_id = " + privilegeId);
    }

    /**
     * Relies on the primary key having its default name, <table>_pkey.
     */
    protected void dropPrimaryKey(String tableName) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT " + tableName + "_pkey");
    }

    /**
     * The column names are joined into the key list by StringUtils.build with ", " as the
     * separator.
     */
    protected void addPrimaryKey(String tableName, String ... columns) throws SQLException {
        executeUpdate("ALTER TABLE " + tableName + " ADD PRIMARY KEY (" + StringUtils.build(", ", columns) + ")");
    }

    /**
     * Matches any aggregate with that name, regardless of schema or argument types.
     */
    protected boolean aggregateExists(String aggragateName) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_aggregate JOIN pg_proc ON pg_proc.oid = aggfnoid WHERE proname = '" + aggragateName + "'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    protected boolean functionExists(String name) throws SQLException {
        return functionExists(name, conn);
    }

    /**
     * Static so it can be used with any connection, without an upgrade instance; it matches any
     * function with that name, regardless of overload or schema.
     */
    public static boolean functionExists(String name, Connection conn) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_proc WHERE proname = '" + name + "'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * Renumbers the index column within each parent to 0, 1, 2, ..., keeping the existing order
     * and using id to break ties. For example, a parent whose rows hold 1, 3 and 3 ends with 0, 1
     * and 2. The result set is updatable, so changed rows are written back through updateRow, and
     * rows already correct are left alone. Because getLong returns 0 for NULL, rows with a null
     * parent are numbered together with parent 0.
     */
    protected void fixIndexes(String childTable, String parentColumn, String indexColumn) throws SQLException {
        PreparedStatement pst = conn.prepareStatement(
                "SELECT " +
                        parentColumn + ", " +
                        "id, " +
                        indexColumn +
                " FROM public." + childTable + " " +
                "ORDER BY " + parentColumn + ", " + indexColumn + ", id",
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_UPDATABLE);

        ResultSet rs = pst.executeQuery();

        // -1 only marks that no parent has been seen yet, so the first row always starts a new
        // group.
        long parentId = -1;
        int pos = 0;
        while (rs.next()) {
            if (rs.getLong(1) != parentId) {
                parentId = rs.getLong(1);
                pos = 0;
            }
            if (rs.getInt(3) != pos) {
                rs.updateInt(3, pos);
                rs.updateRow();
            }
            pos++;
        }

        rs.close();

        pst.close();
    }

    protected void setSettingsFlag(String tableName, String fieldName, int index, boolean newValue) throws SQLException {
        setSettingsFlag(tableName, fieldName, index, newValue, (Long)null);
    }

    /**
     * With id null, every row of the table is updated, one UPDATE per id. PostgreSQL arrays are
     * 1-based by default, so index 1 is the first flag.
     */
    protected void setSettingsFlag(String tableName, String fieldName, int index, boolean newValue, Long id) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT id FROM " + tableName + (id == null ? "" : " WHERE id = " + id));
        while (rs.next()) {
            executeUpdate("UPDATE " + tableName + " SET " + fieldName + "[" + index + "] = " + newValue + " WHERE id = " + rs.getLong(1));
        }
        rs.close();
    }

    /**
     * Does nothing unless the audit.replication_exceptions table exists. The insert relies on the
     * table's column order, supplying only the table name.
     */
    protected void addToReplicationExceptions(String tableName) throws SQLException {
        if(tableExists("replication_exceptions", "audit")) {
            executeUpdate("INSERT INTO audit.replication_exceptions VALUES ('" + tableName + "')");
        }
    }

    /**
     * If the constraint is still queued, the queued statement is rewritten and nothing else
     * happens. Otherwise an existing constraint is dropped and the new one is queued, so after the
     * call the constraint exists only in the queue.
     */
    protected void alterForeignKeyConstraint(String tableName, String constraintName, String foreignKeyColumnName, String referenceTableName) throws SQLException {
        boolean replaced = replacePendingForeignKeyConstraint(tableName, constraintName, foreignKeyColumnName, referenceTableName);
        if (replaced) {
            return;
        }

        if (constraintExists(constraintName)) {
            dropConstraint(tableName, constraintName);
        }
        createForeignKeyConstraint(tableName, constraintName, foreignKeyColumnName, referenceTableName);
    }

    protected boolean isPostgres84OrHigher() throws SQLException {
        return getPostgresVersion().isAtLeast(8, 4);
    }

    protected boolean isPostgres90OrHigher() throws SQLException {
        return getPostgresVersion().isAtLeast(9, 0);
    }

    protected boolean isPostgres91OrHigher() throws SQLException {
        return getPostgresVersion().isAtLeast(9, 1);
    }


    protected PostgresVersion getPostgresVersion() throws SQLException {
        return HibernateUtils.getPostgresVersion(conn);
    }

    /**
     * Reads the first row of global_settings; a NULL flag reads as false, and a table with no rows
     * makes getBoolean fail.
     */
    protected boolean isGlobalSettingsFlagSet(int flagIndex) throws SQLException {
        Statement statement = conn.createStatement();
        try {
            ResultSet rset = statement.executeQuery("SELECT flags[" + flagIndex + "] FROM global_settings");
            try {
                rset.next();
                return rset.getBoolean(1);
            } finally {
                rset.close();
            }
        } finally {
            statement.close();
        }
    }

    /**
     * Does nothing if any enum type already has the new label. Otherwise the label goes into every
     * enum type that contains existingEnumValue, by inserting into pg_enum directly.
     */
    protected void addEnumValue(String newEnumValue, String existingEnumValue) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("SELECT * FROM pg_enum WHERE enumlabel='" + newEnumValue + "'");
        try {
            if(rset.next()) {
                return;
            }
        } finally {
            rset.close();
        }

        // Adds the new label to the enum type that contains the existing label
        if (isPostgres91OrHigher()) {
            executeUpdate("INSERT INTO pg_enum SELECT enumtypid, " +
                    "(SELECT max(pge.enumsortorder)+1 FROM pg_enum pge WHERE pge.enumtypid = enumtypid), " +
                    "'" + newEnumValue + "' FROM pg_enum " +
                    "WHERE enumlabel='" + existingEnumValue + "'");
        } else {
            executeUpdate("INSERT INTO pg_enum SELECT enumtypid, '" + newEnumValue + "' FROM pg_enum " +
                    "WHERE enumlabel='" + existingEnumValue + "'");
        }
    }

    /**
     * Drops the foreign keys defined on this table, the ones pointing outward from it;
     * dropForeignKeyConstraintsPointingTo handles those from other tables that point at it.
     */
    protected void dropForeignKeyConstraintsOn(String table) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery(
                "SELECT conname FROM pg_constraint c JOIN pg_class t ON t.oid = c.conrelid WHERE t.relname='" + table + "' AND contype='f'");
        try {
            while(rset.next()) {
                String fkName = rset.getString(1);
                executeUpdate("ALTER TABLE " + table + " DROP CONSTRAINT " + fkName);
            }
        } finally {
            rset.close();
        }
    }

    /**
     * Finds the foreign keys of other tables, or of this table itself, that reference the given
     * table, and drops each on its owning table.
     */
    protected void dropForeignKeyConstraintsPointingTo(String table) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery(
                "SELECT t.relname, conname FROM pg_constraint c JOIN pg_class t ON t.oid = c.conrelid " +
                        "JOIN pg_class t2 ON t2.oid = c.confrelid " +
                        "WHERE t2.relname='" + table + "' AND contype='f'");
        try {
            while(rset.next()) {
                String fkTable = rset.getString(1);
                String fkName = rset.getString(2);
                executeUpdate("ALTER TABLE " + fkTable + " DROP CONSTRAINT " + fkName);
            }
        } finally {
            rset.close();
        }
    }

    /**
     * Counts every row with count(*), so the whole table is read.
     */
    protected long getRowCount(String table) throws SQLException {
        ResultSet rset = conn.createStatement().executeQuery("SELECT count(*) FROM " + table);
        try {
            rset.next();
            return rset.getLong(1);
        } finally {
            rset.close();
        }
    }

}
