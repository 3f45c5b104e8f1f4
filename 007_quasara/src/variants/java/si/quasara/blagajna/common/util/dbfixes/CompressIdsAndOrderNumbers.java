/*
 * Renumbers the ids of orders and order lines, and every column referencing them, into a compact
 * range, then closes gaps in order-number counters, all in one transaction. run drives the steps
 * in order: build temporary old-to-new id mappings, find referencing foreign keys recursively and
 * drop them, rewrite each affected table with its non-constraint triggers disabled, remap order
 * numbers, reset sequences, recreate the constraints from the hibernate.sql resource, then
 * re-enable the triggers. removedFKConstraints and triggersThatNeedReenabling carry state from the
 * dropping steps to the restoring steps. main runs it from the command line.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.tools.hibernate.ForeignKeyConstraint;
import si.quasara.tools.hibernate.HibernateSqlFile;

public class CompressIdsAndOrderNumbers extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(CompressIdsAndOrderNumbers.class);

    /**
     * Filled by disableAllTriggersExceptFK across all updated tables, so that reenableTriggers can
     * turn every one back on just before commit.
     */
    private Set<Trigger> triggersThatNeedReenabling = new HashSet<>();
    /**
     * Set by removeFKConstraints and null until then, so recreateFKConstraints must run after it.
     */
    private Set<ForeignKey> removedFKConstraints;

    /**
     * The application configuration is loaded before run, because run opens a Hibernate session;
     * progress is printed to standard output.
     */
    public static void main(String[] args) throws SQLException {
        try {
            // inicializacija aplikacije
            try {
                File file = Application.findConfFile();
                Application.loadProperties(file);
            } catch (IOException ex) {
                LOG.error("Cannot read ini file", ex);
                throw new RuntimeException("Cannot read advantik.conf", ex);
            }

            CompressIdsAndOrderNumbers compressIdsAndOrderNumbers = new CompressIdsAndOrderNumbers();
            compressIdsAndOrderNumbers.run(new ProgressCallBack() {
                @Override
                public void updateProgress(Integer percent) {
                    System.out.println("Progress: " + percent + "%");
                }

                @Override
                public void updateProgress(Integer percent, String text) {
                    System.out.println("Progress: " + percent + "% (" + text + ")");
                }
            });
        } catch (Throwable t) {
            LOG.error("Compressing ids and order numbers failed", t);
            System.exit(1);
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
        LOG.info("Compressing ids and order numbers. Started by user " + User.currentUser().getUsername());
        Session session = HibernateUtils.createSession();
        try {
            // All steps share this one transaction; PostgreSQL runs ALTER TABLE transactionally,
            // so an SQLException or runtime exception at any step rolls back the dropped
            // constraints, disabled triggers and rewritten ids together.
            Transaction tx = session.beginTransaction();

            try {
                // 1. create table: table1_id_mappings for each table
                createIdMappingTables(session, progressCallBack, "orders", "order_lines");

                // 2. find foreignKeys (and their dependents)
                Map<String, List<ForeignKey>> map = createDependenciesMap(session, "orders", "order_lines");

                // 3. remove foreign keys
                removeFKConstraints(session, map);

                // 4. update ids
                updateIds(session, progressCallBack, map);
                // Progress bands: the mapping tables report up to 10, the id updates from 10 to
                // 60, and fixed marks follow each later step.
                progressCallBack.updateProgress(60);

                // 4.5 compress order numbers
                compressNumbers(session, progressCallBack, "orders", "number");
                progressCallBack.updateProgress(80);

                // 5. fix sequences
                fixSequences(session);
                progressCallBack.updateProgress(90);

                // 6. recreate foreign keys
                recreateFKConstraints(session);
                progressCallBack.updateProgress(98);

                // 7. reenable triggers
                reenableTriggers(session);

                LOG.info("Committing transaction");
                tx.commit();
                progressCallBack.updateProgress(100);
            } catch (SQLException e) {
                tx.rollback();
                throw new RuntimeException(e);
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            }
        } finally {
            session.close();
        }
    }

    /**
     * Only entries with a constraint name are dropped; the seed entry for each table's own id has
     * no name and is skipped. Each dropped constraint is remembered for recreation.
     */
    private void removeFKConstraints(Session session, Map<String, List<ForeignKey>> map) {
        removedFKConstraints = new HashSet<ForeignKey>();
        for (Entry<String, List<ForeignKey>> entry : map.entrySet()) {
            for (ForeignKey fk : entry.getValue()) {
                if (fk.getFkName() != null) {
                    session.createSQLQuery("ALTER TABLE " + entry.getKey() + " DROP CONSTRAINT " + fk.getFkName())
                            .executeUpdate();
                    removedFKConstraints.add(fk);
                }
            }
        }
    }

    /**
     * Definitions come from the hibernate.sql resource, matched by table and column; if one is
     * missing, the IllegalStateException reaches run, which rolls the whole transaction back.
     */
    private void recreateFKConstraints(Session session) {
        try {
            HibernateSqlFile hibernateSqlFile = HibernateSqlFile.readFromResource("/sql/hibernate.sql");

            for (ForeignKey fk : removedFKConstraints) {
                ForeignKeyConstraint constraint = getForeignKeyConstraint(hibernateSqlFile, fk);
                if (constraint == null) {
                    throw new IllegalStateException(
                            "Could not find constraint in hibernate.sql for table " + fk.getTable() + ", column "
                                    + fk.getColumn() + " (" + fk.getFkName() + ")");
                }
                session.createSQLQuery(constraint.getDefinition()).executeUpdate();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first constraint whose table and foreign-key column both match, or null when
     * none does.
     */
    private ForeignKeyConstraint getForeignKeyConstraint(HibernateSqlFile hibernateSqlFile, ForeignKey fk) {
        for (ForeignKeyConstraint foreignKeyConstraint : hibernateSqlFile.getForeignKeyConstraints()) {
            if (foreignKeyConstraint.getTableName().equals(fk.getTable())
                    && foreignKeyConstraint.getFkFieldName().equals(fk.getColumn())) {
                return foreignKeyConstraint;
            }
        }
        return null;
    }

    private void reenableTriggers(Session session) {
        LOG.info("Reenabling disabled triggers");
        for (Trigger trigger : triggersThatNeedReenabling) {
            enableTrigger(session, trigger.getTable(), trigger.getTrigger());
        }
    }

    private void removeAllFKConstraints(Session session) {
        List<Object[]> list = session.createSQLQuery("select c.relname, fk.conname from pg_constraint fk\n"
                + "join pg_class c ON c.oid = fk.conrelid\n" + "where contype='f'").list();
        for (Object[] row : list) {
            String table = (String) row[0];
            String constraint = (String) row[1];
            session.createSQLQuery("ALTER TABLE " + table + " DROP CONSTRAINT " + constraint).executeUpdate();
        }

        list = session.createSQLQuery("select c.relname, fk.conname from pg_constraint fk\n"
                + "join pg_class c ON c.oid = fk.conrelid\n" + "where contype='f'").list();
        for (Object[] row : list) {
            String table = (String) row[0];
            String constraint = (String) row[1];
            LOG.info("Remaining active constraint: " + constraint + " on table " + table);

        }
    }

    private void recreateAllFKConstraints(Session session) {
        try {
            HibernateSqlFile hibernateSqlFile = HibernateSqlFile.readFromResource("/sql/hibernate.sql");

            for (ForeignKeyConstraint foreignKeyConstraint : hibernateSqlFile.getForeignKeyConstraints()) {
                session.createSQLQuery(foreignKeyConstraint.toString()).executeUpdate();
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read hibernate.sql", e);
        }

    }

    /**
     * Progress is scaled to 10 by table position; with two tables it reports 5, then 10.
     */
    private void createIdMappingTables(Session session, ProgressCallBack progressCallBack, String... tables) {
        LOG.info("Creating id mapping tables...");
        int i = 0;
        for (String table : tables) {
            LOG.info("Creating id mapping table: " + table);
            createIdMappingTable(session, table);
            i++;
            progressCallBack.updateProgress(10 * i / tables.length);
        }
    }

    /**
     * New ids keep the old id's remainder modulo 1000 and count up in steps of 1000 within each
     * remainder, starting at 10000. Example: old ids 5, 1005 and 7005 share remainder 5 and get
     * row numbers 1, 2 and 3, so they become 10005, 11005 and 12005.
     */
    private void createIdMappingTable(Session session, String table) {
        String mappingTable = table + "_id_mappings";

        session.createSQLQuery("CREATE TEMPORARY TABLE " + mappingTable + " AS\n"
                + "SELECT id, (row_number() OVER (PARTITION BY id%1000 ORDER BY id) - 1) * 1000 + id%1000 + 10000 AS new_id FROM " + table)
                .executeUpdate();
        // The index on (id, new_id) serves the per-row lookups in the UPDATE that updateIds
        // builds.
        session.createSQLQuery("CREATE INDEX " + mappingTable + "_index ON " + mappingTable + " (id, new_id)")
                .executeUpdate();
    }

    /**
     * Each map key is rewritten by one statement; with three tables, integer division reports 26,
     * 43 and 60.
     */
    private void updateIds(Session session, ProgressCallBack progressCallBack, Map<String, List<ForeignKey>> map) {
        int i = 0;

        for (Entry<String, List<ForeignKey>> entry : map.entrySet()) {
            updateIds(session, entry.getKey(), entry.getValue());

            i++;
            progressCallBack.updateProgress(10 + (50 * i / map.size()));
        }

    }

    /**
     * Seeds each table with an entry for its own id column, with no constraint name and the
     * table's own mapping table, then lets fillMap add every referencing column; the result maps
     * each table to the columns it must translate and the mapping table for each.
     */
    private Map<String, List<ForeignKey>> createDependenciesMap(Session session, String... tables) {
        LOG.info("Finding dependents...");
        Map<String, List<ForeignKey>> map = new HashMap<>();

        for (String table : tables) {
            List<ForeignKey> list = new ArrayList<>();
            list.add(new ForeignKey(null, table, "id", table + "_id_mappings"));
            map.put(table, list);
        }
        fillMap(session, map, null, tables);

        LOG.info("map entries");
        LOG.info("-------------------------------------------------------------------");
        for (Entry<String, List<ForeignKey>> entry : map.entrySet()) {
            for (ForeignKey fk : entry.getValue()) {
                LOG.info(entry.getKey() + " -> " + fk.getColumn() + ", " + fk.getMappingTable());
            }
        }
        LOG.info("-------------------------------------------------------------------");
        return map;
    }

    /**
     * Reads PostgreSQL's catalog for constraints that point at the given tables, giving the
     * constraint name, the referencing table and column, and the referenced table. When the
     * referencing column is itself named id, that table shares the referenced ids, so the search
     * recurses into it with the same mapping table, and tables pointing at it are translated
     * through the original mapping too.
     */
    private void fillMap(Session session, Map<String, List<ForeignKey>> map, String mappingTable, String... tables) {
        Query query = session.createSQLQuery("SELECT c.conname, dependent.relname AS dependentTable, "
                + "dependent_columns.attname AS column, maintable.relname AS mainTable\n" + "FROM pg_constraint c\n"
                + "JOIN pg_class dependent ON dependent.oid = c.conrelid\n"
                + "JOIN pg_class maintable ON maintable.oid = c.confrelid\n"
                + "JOIN pg_attribute dependent_columns ON dependent_columns.attrelid = dependent.oid AND dependent_columns.attnum = ALL (c.conkey)\n"
                + "WHERE maintable.relname IN (:tables)\n" + "ORDER BY dependent.relname, maintable.relname")

                .setParameterList("tables", tables);
        // The ALL (c.conkey) join matches an attribute only when every key column equals it, so
        // each row describes a single-column constraint.
        List<Object[]> rows = query.list();
        for (Object[] row : rows) {
            String constraint = (String) row[0];
            String table = (String) row[1];
            String column = (String) row[2];
            String mainTable = (String) row[3];
            // mappingTable is null only at the top level, where the referenced table's own mapping
            // table is used.
            String actualMappingTable = (mappingTable == null) ? mainTable + "_id_mappings" : mappingTable;
            if (column.equals("id")) {
                fillMap(session, map, actualMappingTable, table);
            }
            List<ForeignKey> list = map.get(table);
            if (list == null) {
                list = new ArrayList<>();
                map.put(table, list);
            }
            list.add(new ForeignKey(constraint, table, column, actualMappingTable));
        }
    }

    /**
     * Builds one UPDATE that sets every listed column to the new_id from its mapping table,
     * leaving NULLs as NULL.
     */
    private void updateIds(Session session, String table, List<ForeignKey> columnsAndMappingTables) {
        // najprej izključi vse ostale triggerje, ki bi se lahko proozili pri
        // popravljanju IDjev
        disableAllTriggersExceptFK(session, table);

        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(table);
        boolean first = true;
        Set<String> columnsNeedingReversing = new HashSet<>();
        for (ForeignKey fk : columnsAndMappingTables) {
            String column = fk.getColumn();
            String mappingTable = fk.getMappingTable();
            LOG.info("Updating table " + table + ", column " + column + " with new id from " + mappingTable);
            if (first) {
                sb.append(" SET ");
                first = false;
            } else {
                sb.append(", ");
            }
            // abs() lets the lookup match both plain foreign-key values and id values that were
            // negated just before this statement runs.
            sb.append(String.format(
                    "%s = (CASE WHEN %s.%s IS NULL THEN NULL ELSE (SELECT m.new_id FROM %s m WHERE m.id = abs(%s.%s)) END)",
                    column, table, column, mappingTable, table, column));
            if (column.equals("id")) {
                // if it's a column called "id" then it needs to be updated for all rows, so just reverse it all (negate it)
                columnsNeedingReversing.add(column);
            }
        }

        // can negate the id in whole table if there are columns to be reversed
        if (!columnsNeedingReversing.isEmpty()) {
            // Negating the id column first puts every old id below zero, where it cannot equal any
            // new_id, since all new ids are at least 10000. Example: with old ids 5 and 10005, id
            // 5 maps to 10005; without negation, writing 10005 to the first row would meet the old
            // 10005 still in the table.
            StringBuilder sb2 = new StringBuilder();
            sb2.append("UPDATE ").append(table);
            first = true;
            for (String column : columnsNeedingReversing) {
                if (first) {
                    sb2.append(" SET ");
                    first = false;
                } else {
                    sb2.append(", ");
                }
                sb2.append(column).append(" = -").append(column);
            }

            LOG.debug(sb2.toString());

            session.createSQLQuery(sb2.toString()).executeUpdate();
        }

        LOG.debug(sb.toString());

        session.createSQLQuery(sb.toString()).executeUpdate();
    }

    /**
     * Names come from pg_trigger for this table; each is recorded before it is disabled, so it can
     * be restored after the constraints are back.
     */
    private void disableAllTriggersExceptFK(Session session, String table) {
        List<String> list = session.createSQLQuery("SELECT tgname FROM pg_trigger t\n"
                + "JOIN pg_class c ON c.oid = t.tgrelid\n" + "WHERE c.relname = '" + table + "'\n"
                + "AND tgconstrrelid = 0" // exclude foreign key constraints
        ).list();
        for (String trigger : list) {
            triggersThatNeedReenabling.add(new Trigger(table, trigger));
            session.createSQLQuery("ALTER TABLE " + table + " DISABLE TRIGGER " + trigger).executeUpdate();
        }
    }

    private void enableAllTriggers(Session session, String table) {
        List<String> list = session.createSQLQuery("SELECT tgname FROM pg_trigger t\n"
                + "JOIN pg_class c ON c.oid = t.tgrelid\n" + "WHERE c.relname = '" + table + "'\n"
                + "AND tgconstrrelid = 0" // exclude foreign key constraints
        ).list();
        for (String trigger : list) {
            enableTrigger(session, table, trigger);
        }
    }

    private void enableTrigger(Session session, String table, String trigger) {
        session.createSQLQuery("ALTER TABLE " + table + " ENABLE TRIGGER " + trigger).executeUpdate();
    }

    /**
     * Rewrites order numbers so the trailing counter runs 1, 2, 3 without gaps inside each group.
     * The mapping table keeps the old number prefixed with '-' and builds the new one from parts
     * the regular expressions extract: a two-digit part, an optional middle number, then a row
     * number. Groups are the discriminator plus those parts, and rows in a group are ordered by
     * the digits after them, cast to bigint.
     */
    private void compressNumbers(Session session, ProgressCallBack progressCallBack, String table, String column) {
        LOG.info("Compressing numbers in table " + table + ", column " + column);
        String mappingTable = table + "_number_mappings";

        session.createSQLQuery("CREATE TEMPORARY TABLE " + mappingTable + " AS\n" + "SELECT discriminator, '-'||" + column
                + " AS number, \n" + "substring(" + column + ", E'^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$') \n"
                + "|| (CASE WHEN substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$') IS NULL THEN '' ELSE '-'||substring("
                + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$') END) \n" + "|| '-' \n"
                + "|| row_number() OVER (PARTITION BY discriminator || substring(" + column
                + ", E'^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$') "
                + "|| coalesce(substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$'), '0') "
                + "ORDER BY cast(substring(" + column + ", E'^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$') AS bigint)) AS new_number\n"
                + "FROM " + table).executeUpdate();

        session.createSQLQuery("CREATE INDEX " + mappingTable + "_index ON " + mappingTable
                + " (discriminator, number, new_number)").executeUpdate();

        // Prefixing every number with '-' makes the stored values equal the mapping's prefixed
        // copies for the join below, and the new numbers, which begin with digits, cannot equal an
        // old value still waiting to be changed.
        session.createSQLQuery("UPDATE " + table + " SET " + column + " = '-'||" + column).executeUpdate();
        // Rows match on both discriminator and prefixed number, so equal numbers under different
        // discriminators take their own new values.
        session.createSQLQuery("UPDATE " + table + " SET " + column + " = m.new_number FROM " + mappingTable
                + " m WHERE m.discriminator = " + table + ".discriminator AND m.number = " + table + "." + column)
                .executeUpdate();
    }

    /**
     * Passes the session's JDBC connection so FixSequences works inside the same transaction,
     * after the ids have been rewritten.
     */
    private void fixSequences(Session session) throws SQLException {
        LOG.info("Fixing sequences...");
        new FixSequences().fixSequencesInExistingTransaction(session.connection(), null);
    }

    @Override
    public String getDescription() {
        return "Popravi id-je in številke naročil v bazi, da nimajo več lukenj (si sledijo zaporedno).";
    }

    /**
     * One column to translate: its table and column, the mapping table supplying new values, and
     * the constraint name, which is null for a table's own id entry, so that entry is never
     * dropped or recreated.
     */
    private static class ForeignKey {
        private String fkName;
        private String table;
        private String column;
        private String mappingTable;

        private ForeignKey(String fkName, String table, String column, String mappingTable) {
            this.fkName = fkName;
            this.table = table;
            this.column = column;
            this.mappingTable = mappingTable;
        }

        public String getFkName() {
            return fkName;
        }

        public String getTable() {
            return table;
        }

        public String getColumn() {
            return column;
        }

        public String getMappingTable() {
            return mappingTable;
        }
    }

    /**
     * A trigger disabled during the id rewrite, with its table, kept for re-enabling.
     */
    private static class Trigger {

        private String table;
        private String trigger;

        private Trigger(String table, String trigger) {
            this.table = table;
            this.trigger = trigger;
        }

        public String getTable() {
            return table;
        }

        public String getTrigger() {
            return trigger;
        }
    }

}
