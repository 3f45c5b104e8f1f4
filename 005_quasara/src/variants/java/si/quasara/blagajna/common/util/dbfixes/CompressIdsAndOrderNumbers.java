/*
 * Renumbers the ids of orders and order_lines and the order numbers so that they run without gaps,
 * in one transaction using PostgreSQL system catalogs. Temporary old-to-new id mapping tables are
 * built first. Then pg_constraint is searched for every column referencing these ids, those
 * foreign keys are dropped, non-constraint triggers are disabled and each column is rewritten
 * through the mappings. After that the order numbers are renumbered, sequences are handed to
 * FixSequences, the dropped keys are recreated from the hibernate.sql resource and the triggers
 * are re-enabled before commit. Both instance fields are filled by earlier steps of run and read
 * by later ones, so the steps depend on that order.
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
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.tools.hibernate.ForeignKeyConstraint;
import si.quasara.tools.hibernate.HibernateSqlFile;

public class CompressIdsAndOrderNumbers extends AbstractDbFix {

	public static final Logger LOG = Logger.getLogger(CompressIdsAndOrderNumbers.class);

	/**
	 * Every trigger disabled by disableAllTriggersExceptFK, across all tables, so reenableTriggers
	 * can turn each one back on before commit.
	 */
	private Set<Trigger> triggersThatNeedReenabling = new HashSet<>();
	/**
	 * Set by removeFKConstraints and read by recreateFKConstraints, so it stays null until
	 * removeFKConstraints has run.
	 */
	private Set<ForeignKey> removedFKConstraints;

	/**
	 * Command-line entry point that loads the configuration file found by Application, runs the
	 * fix with a callback printing progress to standard output, and exits with status 1 on any
	 * Throwable.
	 */
	public static void main(String[] args) throws SQLException {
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
				public void updateProgress(Integer percent) {
					System.out.println("Progress: " + percent + "%");
				}

				public void updateProgress(Integer percent, String text) {
					System.out.println("Progress: " + percent + "% (" + text + ")");
				}
			});
		} catch (Throwable t) {
			LOG.error("Compressing ids and order numbers failed", t);
			System.exit(1);
		} finally {
			// Reached only after a normal return, because System.exit(1) in the catch block does
			// not return.
			System.exit(0);
		}
	}

	/**
	 * The mapping tables must exist before any id changes, and foreign keys are dropped before
	 * rewriting so half-updated references are not rejected. Constraints and triggers are restored
	 * only after numbers and sequences are done. A SQLException or RuntimeException rolls the
	 * transaction back before propagating.
	 */
	@Override
	public void run(ProgressCallBack progressCallBack) {
		LOG.info("Compressing ids and order numbers");

		Session session = HibernateUtils.createSession();
		Transaction tx;
		try {
			tx = session.beginTransaction();
			try {
				createIdMappingTables(session, progressCallBack, "orders", "order_lines");
				Map<String, List<ForeignKey>> map = createDependenciesMap(session, "orders", "order_lines");
				removeFKConstraints(session, map);
				updateIds(session, progressCallBack, map);
				progressCallBack.updateProgress(60);
				compressNumbers(session, progressCallBack, "orders", "number");
				progressCallBack.updateProgress(80);
				fixSequences(session);
				progressCallBack.updateProgress(90);
				recreateFKConstraints(session);
				progressCallBack.updateProgress(98);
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
	 * Drops each collected constraint on its dependent table and remembers it; entries with a null
	 * name, the seeded own-id columns, are skipped.
	 */
	private void removeFKConstraints(Session session, Map<String, List<ForeignKey>> map) {
		removedFKConstraints = new HashSet<>();
		for (Map.Entry<String, List<ForeignKey>> entry : map.entrySet()) {
			for (ForeignKey fk : entry.getValue()) {
				if (fk.getFkName() != null) {
					session.createSQLQuery("ALTER TABLE " + entry.getKey() + " DROP CONSTRAINT " + fk.getFkName()).executeUpdate();
					removedFKConstraints.add(fk);
				}
			}
		}
	}

	/**
	 * Re-adds each dropped key from the definition in the /sql/hibernate.sql resource; a key with
	 * no match there throws, which makes run roll back.
	 */
	private void recreateFKConstraints(Session session) {
		try {
			HibernateSqlFile hibernateSqlFile = HibernateSqlFile.readFromResource("/sql/hibernate.sql");
			for (ForeignKey fk : removedFKConstraints) {
				ForeignKeyConstraint constraint = getForeignKeyConstraint(hibernateSqlFile, fk);
				if (constraint == null) {
					throw new IllegalStateException("Could not find constraint in hibernate.sql for table "
							+ fk.getTable() + ", column " + fk.getColumn() + " (" + fk.getFkName() + ")");
				}
				session.createSQLQuery(constraint.getDefinition()).executeUpdate();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first constraint in the file whose table and foreign-key column equal the
	 * dropped key's, or null when none matches.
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

	@SuppressWarnings("unused")
	private void removeAllFKConstraints(Session session) {
		List<Object[]> list;
		list = session.createSQLQuery("select c.relname, fk.conname from pg_constraint fk\n"
				+ "join pg_class c ON c.oid = fk.conrelid\n"
				+ "where contype='f'").list();
		for (Object[] row : list) {
			String table = (String) row[0];
			String constraint = (String) row[1];
			session.createSQLQuery("ALTER TABLE " + table + " DROP CONSTRAINT " + constraint).executeUpdate();
		}

		list = session.createSQLQuery("select c.relname, fk.conname from pg_constraint fk\n"
				+ "join pg_class c ON c.oid = fk.conrelid\n"
				+ "where contype='f'").list();
		for (Object[] row : list) {
			String table = (String) row[0];
			String constraint = (String) row[1];
			LOG.info("Remaining active constraint: " + constraint + " on table " + table);
		}
	}

	@SuppressWarnings("unused")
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

	private void createIdMappingTables(Session session, ProgressCallBack progressCallBack, String... tables) {
		LOG.info("Creating id mapping tables...");
		int i = 0;
		for (String table : tables) {
			LOG.info("Creating id mapping table: " + table);
			createIdMappingTable(session, table);
			// With two tables this reports 5 and then 10, so this stage covers 0 to 10 percent.
			progressCallBack.updateProgress(10 * (++i) / tables.length);
		}
	}

	/**
	 * New ids keep the old id % 1000 and are numbered consecutively within each such group, starting at 10000.
	 */
	private void createIdMappingTable(Session session, String table) {
		String mappingTable = table + "_id_mappings";
		// Example: ids 5, 1005 and 3005 share group 5 and get row numbers 1, 2 and 3, giving
		// 10005, 11005 and 12005; id 2 alone in its group gets 10002.
		session.createSQLQuery("CREATE TEMPORARY TABLE " + mappingTable + " AS\n"
				+ "SELECT id, (row_number() OVER (PARTITION BY id%1000 ORDER BY id) - 1) * 1000 + id%1000 + 10000 AS new_id "
				+ "FROM " + table).executeUpdate();
		session.createSQLQuery("CREATE INDEX " + mappingTable + "_index ON " + mappingTable + " (id, new_id)").executeUpdate();
	}

	private void updateIds(Session session, ProgressCallBack progressCallBack, Map<String, List<ForeignKey>> map) {
		int i = 0;
		for (Map.Entry<String, List<ForeignKey>> entry : map.entrySet()) {
			updateIds(session, entry.getKey(), entry.getValue());
			// Integer arithmetic keeps this stage between 10 and 60, e.g. 10 + 50 * 3 / 4 = 47
			// after three of four tables.
			progressCallBack.updateProgress(10 + 50 * (++i) / map.size());
		}
	}

	/**
	 * Each start table is seeded with its own id column, mapped through its own mapping table and
	 * with a null constraint name; fillMap then adds every referencing column found in the
	 * catalog.
	 */
	private Map<String, List<ForeignKey>> createDependenciesMap(Session session, String... tables) {
		LOG.info("Finding dependents...");

		Map<String, List<ForeignKey>> map = new HashMap<String, List<ForeignKey>>();
		for (String table : tables) {
			List<ForeignKey> list = new ArrayList<>();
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
	 * Records each column referencing one of tables with the mapping table to use: the referenced
	 * table's own one at the top level, or the passed mappingTable when recursing. Because attnum
	 * must equal ALL of conkey, only single-column constraints yield a row.
	 */
	private void fillMap(Session session, Map<String, List<ForeignKey>> map, String mappingTable, String... tables) {
		Query query = session.createSQLQuery("SELECT c.conname, dependent.relname AS dependentTable, dependent_columns.attname AS column, maintable.relname AS mainTable\n"
				+ "FROM pg_constraint c\n"
				+ "JOIN pg_class dependent ON dependent.oid = c.conrelid\n"
				+ "JOIN pg_class maintable ON maintable.oid = c.confrelid\n"
				+ "JOIN pg_attribute dependent_columns ON dependent_columns.attrelid = dependent.oid AND dependent_columns.attnum = ALL (c.conkey)\n"
				+ "WHERE maintable.relname IN (:tables)\n"
				+ "ORDER BY dependent.relname, maintable.relname")
				.setParameterList("tables", tables);
		@SuppressWarnings("unchecked")
		List<Object[]> rows = query.list();
		for (Object[] row : rows) {
			String constraint = (String) row[0];
			String table = (String) row[1];
			String column = (String) row[2];
			String mainTable = (String) row[3];
			String actualMappingTable = mappingTable == null ? mainTable + "_id_mappings" : mappingTable;
			// A referencing column named id means the dependent table shares the parent's ids, so
			// its id is rewritten with the same mapping and tables referencing it are searched
			// recursively.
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
	 * Builds one UPDATE setting every listed column to the new_id looked up by the absolute value
	 * of its current value; NULL stays NULL, and by SQL scalar subquery rules a value without a
	 * mapping row becomes NULL.
	 */
	private void updateIds(Session session, String table, List<ForeignKey> columnsAndMappingTables) {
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

			sb.append(String.format("%s = (CASE WHEN %s.%s IS NULL THEN NULL ELSE (SELECT m.new_id FROM %s m WHERE m.id = abs(%s.%s)) END)",
					column, table, column, mappingTable, table, column));
			// The id column is negated first so no new id collides with an old id still in the
			// table: for positive old ids every new id is at least 10000 and positive, while
			// remaining old ids are negative. abs undoes the sign for the lookup, e.g. 1005
			// becomes -1005 and then 11005.
			if (column.equals("id")) {
				columnsNeedingReversing.add(column);
			}
		}

		if (!columnsNeedingReversing.isEmpty()) {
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
	 * Only triggers with tgconstrrelid 0 are disabled, so foreign-key constraint triggers stay
	 * active; each is recorded for reenableTriggers.
	 */
	private void disableAllTriggersExceptFK(Session session, String table) {
		List<String> list = session.createSQLQuery("SELECT tgname FROM pg_trigger t\n"
				+ "JOIN pg_class c ON c.oid = t.tgrelid\n"
				+ "WHERE c.relname = :table\n"
				+ "AND tgconstrrelid = 0").setParameter("table", table).list();
		for (String trigger : list) {
			triggersThatNeedReenabling.add(new Trigger(table, trigger));
			session.createSQLQuery("ALTER TABLE " + table + " DISABLE TRIGGER " + trigger).executeUpdate();
		}
	}

	@SuppressWarnings("unused")
	private void enableAllTriggers(Session session, String table) {
		List<String> list = session.createSQLQuery("SELECT tgname FROM pg_trigger t\n"
				+ "JOIN pg_class c ON c.oid = t.tgrelid\n"
				+ "WHERE c.relname = :table\n"
				+ "AND tgconstrrelid = 0").setParameter("table", table).list();
		for (String trigger : list) {
			enableTrigger(session, table, trigger);
		}
	}

	private void enableTrigger(Session session, String table, String trigger) {
		session.createSQLQuery("ALTER TABLE " + table + " ENABLE TRIGGER " + trigger).executeUpdate();
	}

	/**
	 * Example: within one discriminator, R24-3, R24-10 and R24-7 are ordered by their last part 3,
	 * 7, 10 and become 24-1, 24-3 and 24-2; R24-5-8 falls in its own group and keeps its middle
	 * part, becoming 24-5-1 if alone.
	 */
	private void compressNumbers(Session session, ProgressCallBack progressCallBack, String table, String column) {
		LOG.info("Compressing numbers in table " + table + ", column " + column);

		// The mapping keeps each old number with a leading '-' so the final join, which also
		// requires equal discriminator, matches the column after it has been prefixed the same
		// way.
		String mappingTable = table + "_number_mappings";

		// Create a mapping table.
		// The new number is built from the two digits before the first dash, the optional
		// middle number and a consecutive sequence number, ordered by the old last number
		// within each discriminator and prefix.
		session.createSQLQuery("CREATE TEMPORARY TABLE " + mappingTable + " AS\n"
				+ "SELECT discriminator, '-'||" + column + " AS number, \n"
				+ "substring(" + column + ", E'^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$') \n"
				+ "|| (CASE WHEN substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$') IS NULL THEN '' ELSE '-'||substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$') END) \n"
				+ "|| '-' \n"
				+ "|| row_number() OVER (PARTITION BY discriminator || substring(" + column + ", E'^[^-]*(\\\\d{2})-(\\\\d+-)?\\\\d+.*$') || coalesce(substring(" + column + ", E'^[^-]*\\\\d{2}-(?:(\\\\d+)-)\\\\d+.*$'), '0') ORDER BY cast(substring(" + column + ", E'^[^-]*\\\\d{2}-(?:\\\\d+-)?(\\\\d+).*$') AS bigint)) AS new_number\n"
				+ "FROM " + table)
				.executeUpdate();

		session.createSQLQuery("CREATE INDEX " + mappingTable + "_index ON " + mappingTable + " (discriminator, number, new_number)").executeUpdate();

		// Add first a character to number, or we might get a unique constraint
		// violation problem.
		session.createSQLQuery("UPDATE " + table + " SET " + column + " = '-'||" + column).executeUpdate();

		// Update number in table order from mapping table.
		session.createSQLQuery("UPDATE " + table + " SET " + column + " = m.new_number "
				+ "FROM " + mappingTable + " m "
				+ "WHERE m.discriminator = " + table + ".discriminator "
				+ "AND m.number = " + table + "." + column).executeUpdate();
	}

	/**
	 * Runs FixSequences on this session's JDBC connection inside the open transaction, after every
	 * id has been rewritten.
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
	 * One column to rewrite, with the mapping table holding its new values; the constraint name is
	 * null for the seeded own-id entries.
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
	 * A trigger disabled during updateIds, kept so it can be enabled again before commit.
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
