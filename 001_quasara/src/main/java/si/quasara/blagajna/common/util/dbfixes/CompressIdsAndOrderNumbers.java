/*
 * Renumbers the ids of the `orders` and `order_lines` tables and of every column that references
 * them, then renumbers order numbers so that each series runs without gaps, all in one Hibernate
 * transaction on PostgreSQL. `run` first builds temporary tables that map each old id to a new id.
 * It then finds the dependent columns through `pg_constraint` and drops one fixed primary key and
 * the discovered foreign keys. Next it disables plain triggers on each rewritten table, rewrites
 * the ids and numbers, and fixes the sequences. Finally it restores the constraints and triggers
 * and commits. The sets of removed constraints and disabled triggers are filled by the earlier
 * steps and read by the later ones, so the steps must run in this order.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import si.quasara.common.util.StringUtils;
import si.quasara.tools.hibernate.ForeignKeyConstraint;
import si.quasara.tools.hibernate.HibernateSqlFile;

public class CompressIdsAndOrderNumbers extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(CompressIdsAndOrderNumbers.class);

    /**
     * Filled by `disableAllTriggersExceptFK` for each rewritten table and read by
     * `reenableTriggers` just before commit. `Trigger` has no `equals` or `hashCode`, so entries
     * are kept by identity.
     */
    private Set<Trigger> triggersThatNeedReenabling = new HashSet<Trigger>();

    /**
     * Stays null until `removeFKConstraints` assigns it, so `recreateFKConstraints` can only run
     * after that step.
     */
    private Set<ForeignKey> removedFKConstraints;
    /**
     * Holds the primary keys that `removePKConstraints` adds and drops; `recreatePKConstraints`
     * rebuilds them from their stored definitions.
     */
    private Set<PrimaryKey> removedPKConstraints = new HashSet<PrimaryKey>();

    /**
     * Standalone entry point: loads the configuration file, runs the fix with a progress callback
     * that prints to the console, and ends the JVM with an exit status.
     */
    public static void main(String[] args) throws SQLException {
        boolean success = false;
        try {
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
                public void updateProgress(Integer percent, String newText) {
                    System.out.println("Progress: " + percent + "% (" + newText + ")");
                }
            });
            success = true;
        } catch (RuntimeException e) {
            LOG.error("Database fix failed", e);
            // The `System.exit` in the `finally` block runs before this rethrow can reach any
            // caller, so a failure shows up only as the log entry and exit status 1.
            throw e;
        } finally {
            // Exits with status 0 only if run completed, otherwise with status 1.
            System.exit(success ? 0 : 1);
        }
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
        LOG.info("Compressing ids and order numbers. Started by user " + User.currentUser().getUsername());
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                // Each mapping table is named `<table>_id_mappings`; `createDependenciesMap` and
                // `fillMap` build the same names, so these tables must exist before the map is
                // used.
                createIdMappingTables(session, progressCallBack, "orders",  "order_lines");
                Map<String, List<ForeignKey>> map = createDependenciesMap(session,  "orders", "order_lines");
                // Constraints are dropped before any id changes so that rows can hold old and new
                // ids together while the `UPDATE` statements run.
                removePKConstraints(session);
                removeFKConstraints(session, map);
                // Moves the progress from 10 to 60; `createIdMappingTables` has already reported
                // up to 10.
                updateIds(session, progressCallBack, map);
                progressCallBack.updateProgress(60);
                compressNumbers(session, progressCallBack, "orders", "number");
                progressCallBack.updateProgress(80);
                // Runs after the ids are rewritten, so that sequence values are computed from the
                // new ids.
                fixSequences(session);
                progressCallBack.updateProgress(90);
                // Primary keys are recreated before foreign keys, and both happen after all data
                // is rewritten, so the new values are validated once, in their final form.
                recreatePKConstraints(session);
                recreateFKConstraints(session);
                progressCallBack.updateProgress(98);
                reenableTriggers(session);
                LOG.info("Committing transaction");
                tx.commit();
                progressCallBack.updateProgress(100);
            } catch (SQLException e) {
                tx.rollback();
                throw new RuntimeException(e);
            }
        } finally {
            session.close();
        }
    }

    /**
     * Runs the stored `ALTER TABLE ... ADD CONSTRAINT` for each key that `removePKConstraints`
     * dropped.
     */
    private void recreatePKConstraints(Session session) {
        for (PrimaryKey primaryKey : removedPKConstraints) {
            session.createSQLQuery(primaryKey.getSqlDefinition()).executeUpdate();
        }
    }

    /**
     * The set is seeded with one fixed primary key on `sales_order_service_points` and then each
     * entry is dropped by name. Calling this twice on the same instance would try to drop an
     * already-dropped constraint.
     */
    private void removePKConstraints(Session session) {
        removedPKConstraints.add(new PrimaryKey("sales_order_service_points_pkey", "sales_order_service_points", "sales_order_id", "service_point_id"));
        for (PrimaryKey primaryKey : removedPKConstraints) {
            session.createSQLQuery("ALTER TABLE " + primaryKey.getTable() + " DROP CONSTRAINT " + primaryKey.getPkName()).executeUpdate();
        }
    }

    /**
     * Takes the map from `createDependenciesMap`, whose keys are dependent tables, and drops each
     * named constraint on its key table, remembering it for `recreateFKConstraints`.
     */
    private void removeFKConstraints(Session session, Map<String, List<ForeignKey>> map) {
        removedFKConstraints = new HashSet<ForeignKey>();
        for (Map.Entry<String, List<ForeignKey>> entry : map.entrySet()) {
            for (ForeignKey fk : entry.getValue()) {
                // The seed entry that maps a table to its own `id` column has no constraint name,
                // so it is skipped here.
                if (fk.getFkName() != null) {
                    session.createSQLQuery("ALTER TABLE " + entry.getKey() + " DROP CONSTRAINT " + fk.getFkName()).executeUpdate();
                    removedFKConstraints.add(fk);
                }
            }
        }
    }

    /**
     * Foreign keys are not rebuilt from the database. Their definitions come from the
     * `/sql/hibernate.sql` resource, matched by table and column name, and each one is executed
     * again.
     */
    private void recreateFKConstraints(Session session) {
        try {
            HibernateSqlFile hibernateSqlFile = HibernateSqlFile.readFromResource("/sql/hibernate.sql");
            for (ForeignKey fk : removedFKConstraints) {
                ForeignKeyConstraint constraint = getForeignKeyConstraint(hibernateSqlFile, fk);
                // A dropped key with no matching definition in `hibernate.sql` stops the run, so
                // that no constraint is silently left out.
                if (constraint == null) {
                    throw new IllegalStateException("Could not find constraint in hibernate.sql for table " + fk.getTable() + ", column " + fk.getColumn() + " (" + fk.getFkName() + ")");
                }
                session.createSQLQuery(constraint.getDefinition()).executeUpdate();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Linear search that returns the first definition whose table and foreign-key column equal
     * those of the dropped key, or null if none matches.
     */
    private ForeignKeyConstraint getForeignKeyConstraint(HibernateSqlFile hibernateSqlFile, ForeignKey fk) {
        for (ForeignKeyConstraint foreignKeyConstraint : hibernateSqlFile.getForeignKeyConstraints()) {
            if (foreignKeyConstraint.getTableName().equals(fk.getTable()) && foreignKeyConstraint.getFkFieldName().equals(fk.getColumn())) {
                return foreignKeyConstraint;
            }
        }
        return null;
    }

    /**
     * Re-enables every trigger recorded while tables were being updated, using the same table and
     * trigger names that were disabled.
     */
    private void reenableTriggers(Session session) {
        LOG.info("Reenabling disabled triggers");
        for (Trigger trigger : triggersThatNeedReenabling) {
            enableTrigger(session, trigger.getTable(), trigger.getTrigger());
        }
    }

    /**
     * Drops every foreign key in the database that `pg_constraint` lists with `contype='f'`, then
     * runs the same query again and logs whatever is still reported.
     */
    private void removeAllFKConstraints(Session session) {
        List<Object[]> list = session.createSQLQuery("select c.relname, fk.conname from pg_constraint fk\n" +
                "join pg_class c ON c.oid = fk.conrelid\n" +
                "where contype='f'").list(); 
        for (Object[] row: list) {
            String table = (String) row[0];
            String constraint = (String) row[1];
            session.createSQLQuery("ALTER TABLE " + table + " DROP CONSTRAINT " + constraint).executeUpdate();
        }
        list = session.createSQLQuery("select c.relname, fk.conname from pg_constraint fk\n" +
                "join pg_class c ON c.oid = fk.conrelid\n" +
                "where contype='f'").list(); 
        for (Object[] row: list) {
            String table = (String) row[0];
            String constraint = (String) row[1];
            LOG.info("Remaining active constraint: " + constraint + " on table " + table);
        }
    }

    /**
     * Runs the `toString()` of every foreign-key definition found in `hibernate.sql` against the
     * session.
     */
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
     * Progress uses integer division over the number of tables: with two tables it reports 10*1/2
     * = 5 and then 10*2/2 = 10.
     */
    private void createIdMappingTables(Session session, ProgressCallBack progressCallBack, String... tables) {
        LOG.info("Creating id mapping tables...");
        int i = 0;
        for (String table : tables) {
            LOG.info("Creating id mapping table: " + table);
            createIdMappingTable(session, table);
            progressCallBack.updateProgress(10 * ++i / tables.length);
        }
    }

    /**
     * The temporary table lasts for the database session, so it stays available to every later
     * step of `run`, which uses a single session.
     */
    private void createIdMappingTable(Session session, String table) {
        String mappingTable = table + "_id_mappings";
        // New ids are numbered separately within each residue of `id % 1000` and keep that
        // residue. For example, ids 5, 1005 and 3005 become 10005, 11005 and 12005, while 7 and
        // 2007 become 10007 and 11007.
        String sql1 = "CREATE TEMPORARY TABLE " + mappingTable + " AS\n" +
                "SELECT id, (row_number() OVER (PARTITION BY id%1000 ORDER BY id) - 1) * 1000 + id%1000 + 10000 AS new_id FROM " + table;
        session.createSQLQuery(sql1).executeUpdate();
        // Supports the correlated lookup `m.id = abs(...)` that `updateIds` runs once for each row
        // and column.
        session.createSQLQuery("CREATE INDEX " + mappingTable + "_index ON " + mappingTable + " (id, new_id)").executeUpdate();
    }

    private void updateIds(Session session, ProgressCallBack progressCallBack, Map<String, List<ForeignKey>> map) {
        int i = 0;
        for (Map.Entry<String, List<ForeignKey>> entry : map.entrySet()) {
            updateIds(session, entry.getKey(), entry.getValue());
            // Maps completed tables into the range 10 to 60: with four tables it reports 22, 35,
            // 47 and 60.
            progressCallBack.updateProgress(10 + 50 * ++i / map.size());
        }
    }

    /**
     * @param tables tabele, v katerih popraviš id (imajo tabele table_id_mappings)
     * @return mapa vseh odvisnih tabel ter z njimi povezanih stolpcev in mapping tabel, ki jih je treba posodobiti
     */
    private Map<String, List<ForeignKey>> createDependenciesMap(Session session, String... tables) {
        // Each root table starts with an entry that maps its own `id` column through its own
        // mapping table; `fillMap` then adds the columns that reference it.
        LOG.info("Finding dependents...");
        Map<String, List<ForeignKey>> map = new HashMap<String, List<ForeignKey>>();
        for (String table : tables) {
            List<ForeignKey> list = new ArrayList<ForeignKey>();
            list.add(new ForeignKey(null, table, "id", table + "_id_mappings"));
            map.put(table, list);
        }
        fillMap(session, map, null, tables);
        LOG.info("map entries");
        LOG.info("-------------------------------------------------------------------");
        for (Map.Entry<String, List<ForeignKey>> entry : map.entrySet()) {
            for (ForeignKey fk : entry.getValue()) {
                LOG.info(entry.getKey() + " -> " + fk.getColumn() + ", " + fk.getMappingTable());
            }
        }
        LOG.info("-------------------------------------------------------------------");
        return map;
    }

    /**
     * Reads from `pg_constraint` the referencing table and column of each constraint whose
     * referenced table is in `tables`. When a referencing column is itself named `id`, that
     * table's own id changes with the same mapping, so the method recurses on that table and
     * passes the mapping table along. Tables that reference it are then rewritten with the root's
     * mapping.
     */
    private void fillMap(Session session, Map<String, List<ForeignKey>> map, String mappingTable, String... tables) {
        String sql = "SELECT c.conname, dependent.relname AS dependentTable, dependent_columns.attname AS column, maintable.relname AS mainTable\n" +
                "FROM pg_constraint c\n" +
                "JOIN pg_class dependent ON dependent.oid = c.conrelid\n" +
                "JOIN pg_class maintable ON maintable.oid = c.confrelid\n" +
                "JOIN pg_attribute dependent_columns ON dependent_columns.attrelid = dependent.oid AND dependent_columns.attnum = ALL (c.conkey)\n" +
                "WHERE maintable.relname IN (:tables)\n" +
                "ORDER BY dependent.relname, maintable.relname";
        Query query = session.createSQLQuery(sql).setParameterList("tables", tables);
        List<Object[]> rows = query.list();
        for (Object[] row : rows) {
            String constraint = (String) row[0];
            String table = (String) row[1];
            String column = (String) row[2];
            String mainTable = (String) row[3];
            // With a null argument, as on the first call, each row uses its referenced table's
            // mapping; recursive calls keep the mapping they were given.
            String actualMappingTable = mappingTable == null ? mainTable + "_id_mappings" : mappingTable;
            if (column.equals("id")) {
                fillMap(session, map, actualMappingTable, table);
            }
            // Entries are keyed by the dependent table, so all columns of one table end up in a
            // single `UPDATE` statement.
            List<ForeignKey> list = map.get(table);
            if (list == null) {
                list = new ArrayList<ForeignKey>();
                map.put(table, list);
            }
            list.add(new ForeignKey(constraint, table, column, actualMappingTable));
        }
    }

    /**
     * Builds one `UPDATE` that sets each listed column to the new id that its mapping table gives
     * for the column's current value. NULL stays NULL.
     */
    private void updateIds(Session session, String table, List<ForeignKey> columnsAndMappingTables) {
        // disablaj vse triggerje razen FK
        disableAllTriggersExceptFK(session, table);
        // zgradi update sql
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(table);
        boolean first = true;
        Set<String> columnsNeedingReversing = new HashSet<String>();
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
            // `abs` lets the lookup find the original id even after the `id` column has been
            // negated by the first statement; referencing columns are not negated, so their values
            // are already positive.
            sb.append(String.format("%s = (CASE WHEN %s.%s IS NULL THEN NULL ELSE (SELECT m.new_id FROM %s m WHERE m.id = abs(%s.%s)) END)", column, table, column, mappingTable, table, column));
            // če je column id, ga najprej obrni, da se ne gazijo id-ji
            if (column.equals("id")) {
                columnsNeedingReversing.add(column);
            }
        }
        // Negating `id` first moves all old ids out of the positive range, so a new id cannot
        // collide with an old id that has not been rewritten yet while the second statement runs.
        if (! columnsNeedingReversing.isEmpty()) {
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
        // Runs after the negation so that every row's `id` is negative when its new value is
        // looked up.
        session.createSQLQuery(sb.toString()).executeUpdate();
    }


    /**
     * Selects only triggers whose `tgconstrrelid` is 0, so foreign-key triggers stay active. Each
     * disabled trigger is recorded before it is disabled, so `reenableTriggers` can turn it back
     * on.
     */
    private void disableAllTriggersExceptFK(Session session, String table) {
        List<String> list = session.createSQLQuery("SELECT tgname FROM pg_trigger t\n" +
                "JOIN pg_class c ON c.oid = t.tgrelid\n" +
                "WHERE c.relname = :table\n" +
                "AND tgconstrrelid = 0").setParameter("table", table).list();  // tole ni trigger pri katerem je constraint
        for (String trigger : list) {
            triggersThatNeedReenabling.add(new Trigger(table, trigger));
            session.createSQLQuery("ALTER TABLE " + table + " DISABLE TRIGGER " + trigger).executeUpdate();
        }
    }

    /**
     * Looks up the same class of triggers as `disableAllTriggersExceptFK` and enables each one
     * directly, without using the recorded set.
     */
    private void enableAllTriggers(Session session, String table) {
        List<String> list = session.createSQLQuery("SELECT tgname FROM pg_trigger t\n" +
                "JOIN pg_class c ON c.oid = t.tgrelid\n" +
                "WHERE c.relname = :table\n" +
                "AND tgconstrrelid = 0").setParameter("table", table).list();  // tole ni trigger pri katerem je constraint
        for (String trigger : list) {
            enableTrigger(session, table, trigger);
        }
    }

    private void enableTrigger(Session session, String table, String trigger) {
        session.createSQLQuery("ALTER TABLE " + table + " ENABLE TRIGGER " + trigger).executeUpdate();
    }

    /**
     * Renumbers `column` within groups through a temporary mapping table, first prefixing every
     * current value with `-` so that old values never equal the new ones while both exist.
     */
    private void compressNumbers(Session session, ProgressCallBack progressCallBack, String table, String column) {
        LOG.info("Compressing numbers in table " + table + ", column " + column);
        String mappingTable = table + "_number_mappings";
        // The new number is the two digits before the first dash, plus `-` and the middle group if
        // one exists, plus `-` and a rank. The rank is counted per discriminator, digits and
        // middle group (with '0' standing in for a missing middle group) and ordered by the last
        // digit group as a bigint. For example, `21-3-17` becomes `21-3-n`, and `21-45` becomes
        // `21-n`.
        session.createSQLQuery(
                "CREATE TEMPORARY TABLE " + mappingTable + " AS\n" +
                        "SELECT discriminator, '-'||" + column + " AS number, \n" +
                        "substring(" + column + ", E'^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$') \n" +
                        "|| (CASE WHEN substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$') IS NULL THEN '' ELSE '-'||substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$') END) \n" +
                        "|| '-' \n" +
                        "|| row_number() OVER (PARTITION BY discriminator || substring(" + column + ", E'^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$') || coalesce(substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$'), '0') ORDER BY cast(substring(" + column + ", E'^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$') AS bigint)) AS new_number\n" +
                        "FROM " + table).executeUpdate();
        session.createSQLQuery("CREATE INDEX " + mappingTable + "_index ON " + mappingTable + " (discriminator, number, new_number)").executeUpdate();
        // Prefixes the live values so that they equal the mapping table's `number` column, which
        // also stores `-` plus the old value.
        session.createSQLQuery("UPDATE " + table + " SET " + column + " = '-'||" + column).executeUpdate();
        // The join on both discriminator and prefixed number picks the one mapping row for each
        // order. Rows whose number has no mapping keep their `-` prefix.
        session.createSQLQuery(
                "UPDATE " + table + " SET " + column + " = m.new_number " +
                        "FROM " + mappingTable + " m " +
                        "WHERE m.discriminator = " + table + ".discriminator AND m.number = " + table + "." + column).executeUpdate();
    }

    /**
     * Passes the session's own JDBC connection so that the sequence fix runs inside the same
     * transaction and is committed or rolled back with it.
     */
    private void fixSequences(Session session) throws SQLException {
        LOG.info("Fixing sequences...");
        new FixSequences().fixSequencesInExistingTransaction(session.connection(), null);
    }

    @Override
    public String getDescription() {
        return "Popravi id-je in \u0161tevilke naro\u010dil v bazi, da nimajo ve\u010d lukenj (si sledijo zaporedno).";
    }

    /**
     * Stores a primary key's name, table and columns so that it can be dropped by name and later
     * recreated.
     */
    private static class PrimaryKey {
        private String pkName;
        private String table;
        private String[] columns;

        public PrimaryKey(String pkName, String table, String... columns) {
            this.pkName = pkName;
            this.table = table;
            this.columns = columns;
        }

        public String getPkName() {
            return pkName;
        }

        public String getTable() {
            return table;
        }

        public String[] getColumns() {
            return columns;
        }

        /**
         * Builds the `ALTER TABLE ... ADD CONSTRAINT ... PRIMARY KEY(...)` statement, joining the
         * column names with `StringUtils.build` and a comma.
         */
        public String getSqlDefinition() {
            return "ALTER TABLE " + table + " ADD CONSTRAINT " + pkName + " PRIMARY KEY(" + StringUtils.build(Arrays.asList(columns), ",") + ")";
        }
    }

    /**
     * A column to rewrite: the table and column, the mapping table that gives its new values, and
     * the name of the constraint to drop, which is null for a table's own `id` entry.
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
     * Pairs a table with the name of a trigger disabled on it, so the trigger can be re-enabled by
     * name.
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
