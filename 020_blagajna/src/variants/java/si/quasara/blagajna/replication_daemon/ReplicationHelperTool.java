/*
 * Compacts pending audit replication log rows that share one audit transaction timestamp, either
 * in audit.master_replication_log for each replica suffix or in audit.local_replication_log. For
 * each timestamp with enough pending rows, doAllOver calls a merge method that finds tables with
 * more than one pending log row. For each such table it first retires entries superseded by a
 * later DELETE of the same id, then entries superseded by a later entry with the same id and
 * action. Both steps copy the table's audit rows for that timestamp into a session temporary
 * table, compare audit_id values to decide which entry is later, mark superseded log rows with a
 * non-zero status, and drop the temporary table again. Work runs with auto-commit off and is
 * committed once per timestamp.
 */
package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.DatabaseConstants;

/**
 * De-complicated replication nightmare tool.
 * Merges updates and deletes at replication slaves.
 * For instance:
 *
 *  Before:
 *  | id  | audit_transaction_ts | operation | id_suffix
 *  | 344 | 00:04:55             | UPDATE    | 2
 *  | 344 | 00:08:32             | UPDATE    | 2
 *  | 344 | 00:10:22             | UPDATE    | 2
 *  | 345 | 00:04:53             | UPDATE    | 2
 *  |***********************************************
 *  | 344 | 00:04:55             | UPDATE    | 3
 *  | 344 | 00:08:32             | UPDATE    | 3
 *  | 344 | 00:10:22             | UPDATE    | 3
 *  | 345 | 00:04:53             | UPDATE    | 3
 *  +-----------------------------------------------
 *  After:
 *  | id  | audit_transaction_ts | operation | id_suffix
 *  | 344 | 00:10:22             | UPDATE    | 2
 *  | 345 | 00:04:53             | UPDATE    | 2
 *  |***********************************************
 *  | 344 | 00:10:22             | UPDATE    | 3
 *  | 345 | 00:04:53             | UPDATE    | 3
 *  +-----------------------------------------------
 *  The operation suffers from same disease, for instance for id 344 from above:
 *  | id  | audit_transaction_ts | operation | id_suffix
 *  | 344 | 00:00:00             | INSERT    | 2
 *  | 344 | 00:04:55             | UPDATE    | 2
 *  | 344 | 00:10:22             | DELETE    | 2
 *  | 348 | 00:15:22             | UPDATE    | 2
 *  |***********************************************
 *  | 344 | 00:00:00             | INSERT    | 3
 *  | 344 | 00:04:55             | UPDATE    | 3
 *  | 344 | 00:10:22             | DELETE    | 3
 *  | 348 | 00:15:22             | UPDATE    | 3
 *  +-----------------------------------------------
 *  After:
 *  | id  | audit_transaction_ts | operation | id_suffix
 *  | 344 | 00:10:22             | DELETE    | 2
 *  | 348 | 00:15:22             | UPDATE    | 2
 *  |***********************************************
 *  | 344 | 00:10:22             | DELETE    | 3
 *  | 348 | 00:15:22             | UPDATE    | 3
 *  +-----------------------------------------------
 */
public class ReplicationHelperTool {
	/**
	 * Shared by every query. The merge methods switch it to manual commit and never switch it
	 * back, so the connection stays in that mode afterwards.
	 */
	private Connection conn;
	/**
	 * Replica suffixes, read once in the constructor in ascending order; the master merge repeats
	 * its work for each of them.
	 */
	private List<Integer> idSuffixes;
	/**
	 * When true, the process methods print how many log rows would be marked instead of updating
	 * them, while the temporary tables are still created and dropped.
	 */
	private boolean displayOnly;

	/**
	 * Loads the replica suffixes eagerly, so a failing query against audit.replication_slaves
	 * surfaces here as an SQLException.
	 */
	public ReplicationHelperTool(Connection conn) throws SQLException {
		this.conn = conn;
		idSuffixes = new ArrayList<>();
		getIdSuffixes();
	}

	/**
	 * Lists the key columns of every FOREIGN KEY constraint on the table in the public schema, one
	 * entry per constraint column. A table without foreign keys yields an empty array. The result
	 * drives the extra columns and equality conditions built in getCountsInTempTable.
	 */
	private String[] getForeignKeyFields(String tableName) throws SQLException {
		List<String> columns = new ArrayList<>();
		PreparedStatement statement = conn.prepareStatement(
				"SELECT kcu.column_name " +
				"FROM  " +
				"  information_schema.key_column_usage kcu " +
				"JOIN information_schema.table_constraints tc ON " +
				"   kcu.constraint_name = tc.constraint_name AND " +
				"   kcu.constraint_schema = tc.constraint_schema AND " +
				"   kcu.table_name = tc.table_name " +
				"WHERE  " +
				"    tc.table_name = ? AND " +
				"    tc.constraint_type = 'FOREIGN KEY' AND " +
				"   tc.constraint_schema = 'public'");
		statement.setString(1, tableName);
		ResultSet rs = statement.executeQuery();

		while(rs.next()) {
			columns.add(rs.getString(1));
		}

		rs.close();
		statement.close();

		return columns.toArray(new String[0]);
	}

	/**
	 * Used by getCountsInTempTable to skip tables whose primary key is not just id.
	 */
	private String[] getPrimaryKeyFields(String tableName) throws SQLException {
		return SchemaInfo.findPrimaryKeysNoCache(conn, tableName);
	}

	/**
	 * Index of the timestamp argument. The merge methods read only this slot, which is why
	 * doAllOver builds arrays of length START_ARG + 1 and leaves the earlier slots null.
	 */
	private static final int START_ARG = 2;

	public void mergeRowsWithRepeatedUpdatesOrDeletes(String[] args) throws SQLException {
		// Timestamp.valueOf expects the yyyy-mm-dd hh:mm:ss[.f...] form, which Timestamp.toString
		// produces in doAllOver; any other text throws IllegalArgumentException.
		Timestamp transactionTimestamp = Timestamp.valueOf(args[START_ARG]);

		// Every status change for all suffixes belongs to one transaction that is committed at the
		// end, so an exception before commit leaves the changes uncommitted.
		conn.setAutoCommit(false);

		PreparedStatement statement = conn.prepareStatement(
				// Note: We get tables which have multiple updates for the same entry:
				"SELECT table_name, COUNT(*) FROM audit.master_replication_log " +
					"WHERE destination_id_suffix = ? AND audit_transaction_timestamp = ? AND status = 0 GROUP BY table_name ORDER BY COUNT(*) DESC");

		// The same prepared statement is re-bound for each suffix, and the map is rebuilt each
		// time so tables from one suffix do not carry over into the next.
		for(int idSuffix: idSuffixes) {
			System.out.println("Processing suffix: " + idSuffix + " =====================================================");
			Map<String, Integer> tableToCountMap = new LinkedHashMap<>();
			statement.setInt(1, idSuffix);
			statement.setTimestamp(2, transactionTimestamp);

			ResultSet rs = statement.executeQuery();

			while(rs.next()) {
				tableToCountMap.put(rs.getString(1), rs.getInt(2));
			}

			rs.close();

			for(Map.Entry<String, Integer> entry: tableToCountMap.entrySet()) {
				// The count is log rows per table for this suffix and timestamp. A table with a
				// single pending row has nothing to merge and is skipped.
				if (entry.getValue() > 1) {
					System.out.println("Merging " + entry.getKey() + ", count = " + entry.getValue());
					// Deletes run before repeats, so INSERT and UPDATE entries already marked
					// because of a later DELETE no longer match the status 0 filter of the repeat
					// pass. Each call creates and drops tmp_merge_table, so the two calls must run
					// one after the other.
					processDeletesForTable(entry.getKey(), transactionTimestamp, idSuffix);
					processRepeatsForTable(entry.getKey(), transactionTimestamp, idSuffix);
				}
			}
		}

		statement.close();
		conn.commit();
	}

	/**
	 * Same flow as mergeRowsWithRepeatedUpdatesOrDeletes, but on audit.local_replication_log, with
	 * no suffix loop and no suffix filter.
	 */
	public void mergeLocalRowsWithRepeatedUpdatesOrDeletes(String[] args) throws SQLException {
		Timestamp transactionTimestamp = Timestamp.valueOf(args[START_ARG]);

		conn.setAutoCommit(false);

		PreparedStatement statement = conn.prepareStatement(
				// Note: We get tables which have multiple updates for the same entry:
				"SELECT table_name, COUNT(*) FROM audit.local_replication_log " +
						"WHERE audit_transaction_timestamp = ? AND status = 0 GROUP BY table_name ORDER BY COUNT(*) DESC");

		Map<String, Integer> tableToCountMap = new LinkedHashMap<>();
		statement.setTimestamp(1, transactionTimestamp);

		ResultSet rs = statement.executeQuery();

		while(rs.next()) {
			tableToCountMap.put(rs.getString(1), rs.getInt(2));
		}

		rs.close();

		for(Map.Entry<String, Integer> entry: tableToCountMap.entrySet()) {
			if (entry.getValue() > 1) {
				System.out.println("Merging " + entry.getKey() + ", count = " + entry.getValue());
				processLocalDeletesForTable(entry.getKey(), transactionTimestamp);
				processLocalRepeatsForTable(entry.getKey(), transactionTimestamp);
			}
		}

		statement.close();
		conn.commit();
	}

	/**
	 * Marks with status 7 each pending entry for this suffix that has a later entry (higher
	 * audit_id) with the same id, the same action and equal foreign key values, still pending for
	 * this suffix. Example: id 344 has UPDATE rows with audit_id 10, 11 and 12, all pending for
	 * suffix 2 with equal foreign keys. Rows 10 and 11 each have a later match and are marked; row
	 * 12 has none and stays.
	 */
	private void processRepeatsForTable(String tableName, Timestamp transactionTimestamp, int idSuffix) throws SQLException {
		StringBuilder foreignKeysEqualSql = new StringBuilder();
		StringBuilder foreignKeysDDL = new StringBuilder();
		StringBuilder foreignKeysSelect = new StringBuilder();

		// Fills the three builders with foreign key SQL fragments and creates tmp_merge_table.
		// False means the table was skipped and no temporary table exists to drop.
		if (!getCountsInTempTable(tableName, transactionTimestamp, foreignKeysEqualSql, foreignKeysDDL, foreignKeysSelect)) {
			return;
		}

		// An id is considered only when one action occurs more than minCount times; for
		// inventory_revision_entries that means at least three entries instead of two.
		int minCount = 1;
		if ("inventory_revision_entries".equals(tableName)) {
			minCount = 2;
		}

		// Listed ids still have to pass the EXISTS check below, because a count above minCount
		// does not by itself mark anything.
		ResultSet rs = conn.createStatement().executeQuery(
				"SELECT id, COUNT(*), audit_action FROM tmp_merge_table GROUP BY id, audit_action HAVING COUNT(*) > " + minCount + " ORDER BY COUNT(*) DESC");

		int countRemoved = 0;
		int i = 0;
		while(rs.next()) {
			int id = rs.getInt(1);
			// Selects all entries of this id that are followed by a newer pending entry with the same action
			String sql = "FROM tmp_merge_table tmp1 WHERE " +
					"tmp1.id = " + id +
					" AND " +
					"EXISTS (SELECT 1 FROM " +
					"tmp_merge_table tmp2 JOIN audit.master_replication_log mrl ON " +
					"mrl.audit_id = tmp2.audit_id " +
					"WHERE " +
					"tmp2.id = tmp1.id AND " +
					"tmp2.audit_action = tmp1.audit_action AND " +
					"tmp2.audit_id > tmp1.audit_id " +
					"AND " +
					"mrl.status = 0 " +
					"AND " +
					"mrl.destination_id_suffix = " + idSuffix +
					foreignKeysEqualSql +
					")";

			// Display mode only prints the number of log rows that would be marked, and it skips
			// both the update and the progress counter.
			if (displayOnly) {
				System.out.println("Id = " + id + ", count = " + rs.getInt(2));
				ResultSet rs1 = conn.createStatement().executeQuery("SELECT COUNT(*) FROM audit.master_replication_log WHERE destination_id_suffix = " + idSuffix + " AND status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
				if (rs1.next()) {
					System.out.println("removed = " + rs1.getInt(1));
				}
				rs1.close();
				continue;
			}

			Statement updateStatement = conn.createStatement();
			// The outer filters limit marking to this suffix's pending rows. The EXISTS clause
			// requires the later entry to be pending for the same suffix, so an entry is kept when
			// its successor was already handled.
			int removed = updateStatement.executeUpdate("UPDATE audit.master_replication_log SET status = 7 WHERE destination_id_suffix = " + idSuffix + " AND status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
			updateStatement.close();
			countRemoved += removed;

			i++;

			// Progress is printed after every 100 ids that were updated.
			if (i % 100 == 0) {
				System.out.println(i + " done, removed: " + countRemoved);
			}
		}

		rs.close();

		System.out.println("Total removed: " + countRemoved);

		// The temporary table has to be dropped before the next table or timestamp, because
		// getCountsInTempTable creates it under a fixed name.
		conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
	}

	/**
	 * Same as processRepeatsForTable, but against audit.local_replication_log and without the
	 * suffix condition; matched entries also get status 7.
	 */
	private void processLocalRepeatsForTable(String tableName, Timestamp transactionTimestamp) throws SQLException {
		StringBuilder foreignKeysEqualSql = new StringBuilder();
		StringBuilder foreignKeysDDL = new StringBuilder();
		StringBuilder foreignKeysSelect = new StringBuilder();

		if (!getCountsInTempTable(tableName, transactionTimestamp, foreignKeysEqualSql, foreignKeysDDL, foreignKeysSelect)) {
			return;
		}

		int minCount = 1;
		if ("inventory_revision_entries".equals(tableName)) {
			minCount = 2;
		}

		Statement queryStatement = conn.createStatement();
		ResultSet rs = queryStatement.executeQuery(
				"SELECT id, COUNT(*), audit_action FROM tmp_merge_table GROUP BY id, audit_action HAVING COUNT(*) > " + minCount + " ORDER BY COUNT(*) DESC");

		int countRemoved = 0;
		int i = 0;
		while(rs.next()) {
			int id = rs.getInt(1);
			// Selects all entries of this id that are followed by a newer pending entry with the same action
			String sql = "FROM tmp_merge_table tmp1 WHERE " +
					"tmp1.id = " + id +
					" AND " +
					"EXISTS (SELECT 1 FROM " +
					"tmp_merge_table tmp2 JOIN audit.local_replication_log mrl ON " +
					"mrl.audit_id = tmp2.audit_id " +
					"WHERE " +
					"tmp2.id = tmp1.id AND " +
					"tmp2.audit_action = tmp1.audit_action AND " +
					"tmp2.audit_id > tmp1.audit_id " +
					"AND " +
					"mrl.status = 0 " +
					foreignKeysEqualSql +
					")";

			if (displayOnly) {
				System.out.println("Id = " + id + ", count = " + rs.getInt(2));
				Statement countStatement = conn.createStatement();
				ResultSet rs1 = countStatement.executeQuery("SELECT COUNT(*) FROM audit.local_replication_log WHERE status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
				if (rs1.next()) {
					System.out.println("removed = " + rs1.getInt(1));
				}
				rs1.close();
				countStatement.close();
				continue;
			}

			Statement updateStatement = conn.createStatement();
			int removed = updateStatement.executeUpdate("UPDATE audit.local_replication_log SET status = 7 WHERE status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
			updateStatement.close();
			countRemoved += removed;

			i++;

			if (i % 100 == 0) {
				System.out.println(i + " done, removed: " + countRemoved);
			}
		}

		rs.close();
		queryStatement.close();

		System.out.println("Total removed: " + countRemoved);

		conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
	}

	/**
	 * Variant without foreign key handling, in which the temporary table holds only id, audit_id
	 * and audit_action.
	 */
	private boolean getCountsInTempTable(String tableName, Timestamp transactionTimestamp) throws SQLException {
		return getCountsInTempTable(tableName, transactionTimestamp, null, null, null);
	}

	/**
	 * Copies the rows of audit.<tableName> that have the given audit_transaction_timestamp into
	 * tmp_merge_table, keyed by (id, audit_id). All copied rows share that timestamp, so callers
	 * order entries by audit_id alone. Returns false without creating anything when the primary
	 * key is not exactly the single column id.
	 */
	private boolean getCountsInTempTable(String tableName, Timestamp transactionTimestamp,
										 StringBuilder foreignKeysEqualSql, StringBuilder foreignKeysDDL,
										 StringBuilder foreignKeysSelect) throws SQLException {
		String[] primaryKeys = getPrimaryKeyFields(tableName);

		// Only tables with a single "id" primary key are handled
		if (primaryKeys.length > 1 || !"id".equals(primaryKeys[0])) {
			return false;
		}

		if (foreignKeysEqualSql != null) {

			String[] foreignKeys = getForeignKeyFields(tableName);
			for(String foreignKey: foreignKeys) {
				// IS NOT DISTINCT FROM treats two NULLs as equal, so rows that both lack a
				// reference still match. This condition is added for every foreign key, including
				// one named id.
				foreignKeysEqualSql.append(" AND ").append("tmp1.").append(foreignKey).append(" IS NOT DISTINCT FROM tmp2.").append(foreignKey);
				// id is already a column of the temporary table, so it is not declared or selected
				// a second time.
				if (!"id".equals(foreignKey)) {
					foreignKeysDDL.append(", ").append(foreignKey).append(" BIGINT");
					foreignKeysSelect.append(", ").append(foreignKey);
				}
			}
		}

		// Fails if tmp_merge_table still exists in this session, which is why every caller drops
		// it when done.
		conn.createStatement().executeUpdate("CREATE TEMPORARY TABLE tmp_merge_table (id BIGINT, audit_id BIGINT, audit_action char(6)" +
				(foreignKeysDDL == null || foreignKeysDDL.length() == 0 ? "" : foreignKeysDDL.toString()) +
				", PRIMARY KEY (id, audit_id))");

		// This index matches the (id, audit_action, audit_id) lookups in the EXISTS subqueries.
		conn.createStatement().executeUpdate("CREATE INDEX tmp_merge_table_idx1 ON tmp_merge_table (id, audit_action, audit_id)");
		conn.createStatement().executeUpdate("CREATE INDEX tmp_merge_table_idx2 ON tmp_merge_table (audit_action)");

		// The column order of the select must match the CREATE statement: id, audit_id,
		// audit_action, then the foreign keys in the same order as foreignKeysDDL.
		PreparedStatement statement = conn.prepareStatement("INSERT INTO tmp_merge_table SELECT id, audit_id, audit_action"
				+ (foreignKeysSelect == null || foreignKeysSelect.length() == 0 ? "" : foreignKeysSelect.toString()) +
				" FROM audit." + tableName + " WHERE audit_transaction_timestamp = ?");

		statement.setTimestamp(1, transactionTimestamp);
		statement.executeUpdate();
		statement.close();

		return true;
	}

	/**
	 * Appends to idSuffixes rather than replacing it; it is called only from the constructor.
	 */
	private void getIdSuffixes() throws SQLException {
		Statement suffixStatement = conn.createStatement();
		ResultSet rs = suffixStatement.executeQuery("SELECT id_suffix FROM audit.replication_slaves ORDER BY id_suffix");
		while(rs.next()) {
			idSuffixes.add(rs.getInt(1));
		}
		rs.close();
		suffixStatement.close();
	}

	/**
	 * Marks with status 8 every pending INSERT or UPDATE entry for this suffix that has a later
	 * (higher audit_id) DELETE of the same id still pending for this suffix. Example for id 344:
	 * INSERT with audit_id 20, UPDATE 21, DELETE 22. Rows 20 and 21 are marked, and only the
	 * DELETE remains.
	 */
	private void processDeletesForTable(String tableName, Timestamp transactionTimestamp, int idSuffix) throws SQLException {
		if (!getCountsInTempTable(tableName, transactionTimestamp)) {
			return;
		}

		// tmp3 collects the audit_id values to retire; its id column stores audit ids, not row
		// ids.
		conn.createStatement().executeUpdate("CREATE TEMPORARY TABLE tmp3 (id BIGINT PRIMARY KEY)");

		// DELETE entries are not collected here, so repeated DELETEs are left to
		// processRepeatsForTable.
		String[] actions = new String[] { "UPDATE", "INSERT" };

		for(String action: actions) {
			// Collects entries with this action that are followed by a newer pending DELETE of the same id
			String sql = "FROM tmp_merge_table tmp1 WHERE " +
					"tmp1.audit_action = '" + action + "' AND " +
					"EXISTS (SELECT 1 FROM " +
						"tmp_merge_table tmp2 JOIN audit.master_replication_log mrl ON " +
						"mrl.audit_id = tmp2.audit_id " +
						"WHERE " +
						"tmp2.id = tmp1.id AND " +
						"tmp2.audit_action = 'DELETE' AND " +
						"tmp2.audit_id > tmp1.audit_id " +
						"AND " +
						"mrl.status = 0 " +
						"AND " +
						"mrl.destination_id_suffix = " + idSuffix +
					")";

			conn.createStatement().executeUpdate("INSERT INTO tmp3 " +
					"SELECT tmp1.audit_id " +
					sql
			);
		}

		// Display mode counts the matching pending log rows; tmp3 is filled either way.
		if (displayOnly) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM audit.master_replication_log WHERE destination_id_suffix = " + idSuffix + " AND status = 0 AND audit_id IN (SELECT id FROM tmp3)");
			if (rs.next()) {
				System.out.println("Removed: " + rs.getInt(1));
			}

			rs.close();
		} else {
			int removed = conn.createStatement().executeUpdate("UPDATE audit.master_replication_log SET status = 8 WHERE destination_id_suffix = " + idSuffix + " AND status = 0 AND audit_id IN (SELECT id FROM tmp3)");

			System.out.println("Removed: " + removed);
		}

		// Both temporary tables are dropped so that processRepeatsForTable and later calls can
		// create them again.
		conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
		conn.createStatement().executeUpdate("DROP TABLE tmp3");
	}

	/**
	 * Local version: one query covers every non-DELETE action and needs no tmp3, because the
	 * UPDATE selects audit ids directly from tmp_merge_table.
	 */
	private void processLocalDeletesForTable(String tableName, Timestamp transactionTimestamp) throws SQLException {
		if (!getCountsInTempTable(tableName, transactionTimestamp)) {
			return;
		}

		// Selects non-delete entries that are followed by a newer pending DELETE of the same id
		String sql = "FROM tmp_merge_table tmp1 WHERE " +
				"tmp1.audit_action <> 'DELETE' AND " +
				"EXISTS (SELECT 1 FROM " +
						"tmp_merge_table tmp2 JOIN audit.local_replication_log mrl ON " +
						"mrl.audit_id = tmp2.audit_id " +
						"WHERE " +
						"tmp2.id = tmp1.id AND " +
						"tmp2.audit_action = 'DELETE' AND " +
						"tmp2.audit_id > tmp1.audit_id " +
						"AND " +
						"mrl.status = 0" +
				")";

		if (displayOnly) {
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM audit.local_replication_log WHERE status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");
			if (rs.next()) {
				System.out.println("Removed: " + rs.getInt(1));
			}

			rs.close();
		} else {
			int removed = conn.createStatement().executeUpdate("UPDATE audit.local_replication_log SET status = 8 WHERE  status = 0 AND audit_id IN (SELECT tmp1.audit_id " + sql + ")");

			System.out.println("Removed: " + removed);
		}

		conn.createStatement().executeUpdate("DROP TABLE tmp_merge_table");
	}

	/**
	 * Processes audit transaction timestamps in descending order of pending log rows and stops at
	 * the first one with count or fewer rows. Example: with count 100 and groups of 500, 120, 100
	 * and 40 rows, the first two timestamps are merged and the loop stops at 100.
	 */
	public void doAllOver(int count, boolean local, int destinationIdSuffix) throws SQLException {
		if (local) {
			ResultSet rs = conn.createStatement().executeQuery(
				"select count(*), audit_transaction_timestamp from audit.local_replication_log where status = 0 group by audit_transaction_timestamp order by count(*) desc");

			while(rs.next()) {
				if (rs.getInt(1) <= count) {
					break;
				}
				// The merge methods read only args[START_ARG].
				String[] args = new String[START_ARG + 1];
				args[START_ARG] = rs.getTimestamp(2).toString();
				System.out.println("COUNT: " + rs.getInt(1) + ", TS: " + args[START_ARG]);
				mergeLocalRowsWithRepeatedUpdatesOrDeletes(args);
			}
		} else {
			// destinationIdSuffix only chooses the timestamps.
			// mergeRowsWithRepeatedUpdatesOrDeletes then processes each chosen timestamp for every
			// suffix in idSuffixes.
			ResultSet rs = conn.createStatement().executeQuery(
				"select count(*), audit_transaction_timestamp from audit.master_replication_log where destination_id_suffix = " + destinationIdSuffix + " and status = 0 group by audit_transaction_timestamp order by count(*) desc");

			while(rs.next()) {
				if (rs.getInt(1) <= count) {
					break;
				}
				String[] args = new String[START_ARG + 1];
				args[START_ARG] = rs.getTimestamp(2).toString();
				System.out.println("COUNT: " + rs.getInt(1) + ", TS: " + args[START_ARG]);
				mergeRowsWithRepeatedUpdatesOrDeletes(args);
			}
		}
	}

	/**
	 * Arguments are host, database, row count threshold and mode l or m; for m an optional
	 * destination suffix follows, defaulting to 1.
	 */
	public static void main(String[] args) {
		String hostName = args[0];
		String dbName = args[1];
		int destinationIdSuffix = 1;
		int count = Integer.parseInt(args[2]);
		boolean local = false;

		// m = master (slave), l = local
		if ("l".equals(args[3])) {
			local = true;
		} else if ("m".equals(args[3])) {
			local = false;
			if (args.length > 4) {
				destinationIdSuffix = Integer.parseInt(args[4]);
			}
		} else {
			System.err.println("Invalid parameter: " + args[3]);
			System.exit(1);
		}

		try {
			// Loads the PostgreSQL JDBC driver that the jdbc:postgresql URL below relies on.
			Class.forName("org.postgresql.Driver");

			Connection conn = DriverManager.getConnection("jdbc:postgresql://" + hostName + "/" + dbName,
					DatabaseConstants.getUsername(), DatabaseConstants.getPassword());

			ReplicationHelperTool replicationHelperTool = new ReplicationHelperTool(conn);
			replicationHelperTool.doAllOver(count, local, destinationIdSuffix);
		} catch (ClassNotFoundException e) {
			// Errors are only printed, so main returns normally after a failure.
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
