/*
 * Merges party_summaries rows that share a party and have identical name, comment and address
 * fields into the row with the smallest id. It then repoints every listed referencing column to
 * that surviving row and deletes the copies that are no longer referenced. The work runs as a
 * long-running task on one Hibernate session and uses its JDBC connection directly.
 * createMappingTable must run first to fill id_mapping, removeDuplicatesInColumn reads it once per
 * column, and deleteUnusedPartySummaries reads it last. Temporary indexes on the referencing
 * columns are dropped together with id_mapping at the end.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class RemoveDuplicatePartySummaries extends AbstractDbFix {

	/**
	 * Held in a field so deleteUnusedPartySummaries can open its own transactions on the same
	 * connection. The task sets it when it starts and closes it in its finally block.
	 */
	private Session session;
	
	@Override
	public void run(final ProgressCallBack progressCallBack) {
		LongRunningTaskUtils.runTask(null, new LongRunningTask() {
			
			// Sub-message returned by getMinorText; it is reassigned before each progress report.
			private String minorText = "";
			
			@Override
			public void run(ProgressCallBack progressCallBack) {
				
				session = HibernateUtils.createSession();
				try {
					
					Transaction tx = session.beginTransaction();
					
					try {
						
						Connection conn = session.connection();

						minorText = "Iščem podvojene zapise";
						progressCallBack.updateProgress(0);

						// id_mapping is filled inside the first transaction and committed together
						// with the temporary indexes.
						createMappingTable(conn);
						
						// pairs of table and column that reference party_summaries
						String[] tablesAndColumns = new String[] {
								"orders", "vendor_id", 
								"orders", "sales_agent_id",
								"orders", "payment_receiver_id",
								"orders", "order_initiator_id",
								"orders", "purchaser_id",
								"orders", "delivery_receiver_id",
								"order_lines", "delivery_receiver_id",
								"reservations", "requester",
								"reservations", "service_receiver_id",
								"order_events", "original_party_summary_id",
								"order_events", "new_party_summary_id",
								"inventory_transfers", "receiver_id",
								"inventory_transfers", "dispatcher_id"
						};
						
						// In tablesAndColumns, each even index holds a table name and the next odd
						// index holds its column, so every loop steps by 2.
						int progress = 10;
						for (int i=0; i<tablesAndColumns.length; i+=2) {
							String tableName = tablesAndColumns[i];
							String columnName = tablesAndColumns[i+1];
							// Index names follow tmp_<table>_<column>. The existence check keeps
							// CREATE INDEX from failing when an earlier run stopped before the
							// drop step.
							if (!indexExists(conn, "tmp_" + tableName + "_" + columnName)) {
								HibernateUtils.executeUpdate(conn, "CREATE INDEX tmp_" + tableName + "_" + columnName + " ON " + tableName + "(" + columnName + ")");
							}
						}
						tx.commit();

						tx = session.beginTransaction();
						// Refreshes table statistics after the new indexes and mapping rows exist,
						// in a transaction of its own.
						conn.createStatement().executeUpdate("ANALYZE");
						tx.commit();
						
						for (int i=0; i<tablesAndColumns.length; i+=2) {
							// Each column is rewritten and committed in its own transaction. A
							// failure rolls back only the column in progress, and columns already
							// handled stay remapped.
							tx = session.beginTransaction();
							progress += 5;
							String tableName = tablesAndColumns[i];
							String columnName = tablesAndColumns[i+1];
							minorText = "Odstranjujem podvojene zapise v " + tableName + "." + columnName;
							progressCallBack.updateProgress(progress);
							removeDuplicatesInColumn(conn, tableName, columnName);
							tx.commit();
						}

						minorText = "Brišem odvečne zapise...";
						progressCallBack.updateProgress(70);
						
						// This call begins and commits its own transactions on the session, so
						// none is opened around it.
						deleteUnusedPartySummaries(conn);
						
						progressCallBack.updateProgress(80);

						tx = session.beginTransaction();
						for (int i=0; i<tablesAndColumns.length; i+=2) {
							progress += 5;
							String tableName = tablesAndColumns[i];
							String columnName = tablesAndColumns[i+1];
							// Removes every temporary index and then id_mapping in one
							// transaction, reached only after all deletes have committed.
							conn.createStatement().executeUpdate("DROP INDEX tmp_" + tableName + "_" + columnName);
						}
						conn.createStatement().executeUpdate("DROP TABLE id_mapping");
						tx.commit();

						progressCallBack.updateProgress(100);
						
					} catch (SQLException ex) {
						// Only the transaction open at the moment of the error is rolled back;
						// earlier commits remain. The exception is rethrown unchecked because run
						// declares no checked exceptions.
						if (tx.isActive()) {
							tx.rollback();
						}
						throw new RuntimeException(ex);
					}

				} finally {
					session.close();
				}
			}
			
			@Override
			public String getTitle() {
				return "Optimizacija baze";
			}
			
			@Override
			public String getMajorText() {
				return "Odstranjujem podvojene party summary zapise...";
			}
			
			@Override
			public String getMinorText() {
				return minorText;
			}
			
			@Override
			public boolean isMinorTextVisible() {
				return false;
			}
			
			@Override
			public void performAfterCompletion() {
			}
		});
	}
	
	/**
	 * Gives each party_summaries id the smallest id of its group of identical rows. For example,
	 * ids 5, 9 and 12 with equal values produce the rows (5,5), (9,5) and (12,5). On first use
	 * id_mapping is created with an index on min_id; on later runs it is emptied instead.
	 */
	private void createMappingTable(Connection conn) throws SQLException {
		if (!tableExists(conn, "id_mapping")) {
			conn.createStatement().executeUpdate("CREATE TABLE id_mapping (id int8, min_id int8, primary key(id))");
			conn.createStatement().executeUpdate("CREATE INDEX id_mapping_min_id_idx ON id_mapping (min_id)");
		} else {
			conn.createStatement().executeUpdate("TRUNCATE TABLE id_mapping");
		}
		// The temp table gets one row per distinct combination of party_id and the eight text
		// columns, together with its min(id). GROUP BY puts NULLs into the same group.
		conn.createStatement().executeUpdate(
				"CREATE TEMP TABLE unique_party_summaries "
				+ "(party_id int8, name varchar, comment varchar, address_line varchar, zip_code varchar, city varchar, "
				+ "state varchar, country varchar, additional_address_line varchar, min_id int8)");
		conn.createStatement().executeUpdate(
						"INSERT INTO unique_party_summaries SELECT ps.party_id, ps.name, ps.comment, ps.address_line, "
						+ "ps.zip_code, ps.city, ps.state, ps.country, ps.additional_address_line, min(ps.id) "
						+ "FROM party_summaries ps "
						+ "GROUP BY ps.party_id, ps.name, ps.comment, ps.address_line, ps.zip_code, ps.city, "
						+ "ps.state, ps.country, ps.additional_address_line");
		// Joins each original row back to its group. NOT IS DISTINCT FROM treats two NULLs as
		// equal, which matches the grouping. party_id uses plain equality, so rows with a NULL
		// party_id get no mapping row.
		conn.createStatement().executeUpdate(
				"INSERT INTO id_mapping "
				+ "SELECT ps1.id, ps2.min_id "
				+ "FROM party_summaries ps1, unique_party_summaries ps2 "
				+ "WHERE ps1.party_id=ps2.party_id "
				+ "AND (NOT ps1.name IS DISTINCT FROM ps2.name) "
				+ "AND (NOT ps1.comment IS DISTINCT FROM ps2.comment) "
				+ "AND (NOT ps1.address_line IS DISTINCT FROM ps2.address_line) "
				+ "AND (NOT ps1.zip_code IS DISTINCT FROM ps2.zip_code) "
				+ "AND (NOT ps1.city IS DISTINCT FROM ps2.city) "
				+ "AND (NOT ps1.state IS DISTINCT FROM ps2.state) "
				+ "AND (NOT ps1.country IS DISTINCT FROM ps2.country) "
				+ "AND (NOT ps1.additional_address_line IS DISTINCT FROM ps2.additional_address_line)");
	}
	
	/**
	 * Sets the column to the surviving id, so a value of 12 mapped to 5 becomes 5. The WHERE skips
	 * NULL references and values already equal to their min_id. It also skips ids missing from
	 * id_mapping, because the subquery then yields NULL and the comparison is not true.
	 */
	private void removeDuplicatesInColumn(Connection conn, String tableName, String columnName) throws SQLException {
		HibernateUtils.executeUpdate(conn,
				"UPDATE " + tableName + " SET " + columnName + "=(SELECT min_id FROM id_mapping WHERE id=" + columnName + ") "
				+ "WHERE " + columnName + " IS NOT NULL AND " + columnName + " <> (SELECT min_id FROM id_mapping WHERE id=" + columnName + ")");
	}

	/**
	 * Deletes the non-surviving rows in blocks of 100, each block in its own transaction, after
	 * first counting rows where id <> min_id. For example, a count of 250 gives offsets 0, 100 and
	 * 200, which delete 100, 100 and 50 rows. OFFSET paging holds because id_mapping is never
	 * changed here; only party_summaries is.
	 */
	private void deleteUnusedPartySummaries(Connection conn) throws SQLException {
		int blockSize = 100;
		Transaction tx = session.beginTransaction();
		int count = 0;
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM id_mapping WHERE id <> min_id");
		if (rs.next()) {
			count = rs.getInt(1);
		}
		rs.close();
		tx.commit();
		int pos = 0;
		while (pos < count) {
			tx = session.beginTransaction();
			HibernateUtils.executeUpdate(conn,
					"DELETE FROM party_summaries WHERE id IN "
					+ "(SELECT id FROM id_mapping WHERE id <> min_id ORDER BY id LIMIT " + blockSize + " OFFSET " + pos + ")");
			pos += blockSize;
			tx.commit();
		}
		
	}

	@Override
	public String getDescription() {
		return "Iz tabele party_summaries odstrani podvojene zapise";
	}
	
	/**
	 * Looks the name up in PostgreSQL's pg_class catalog, where relkind 'i' restricts the match to
	 * indexes. It returns true if a matching relation exists in any schema.
	 */
	protected boolean indexExists(Connection conn, String indexName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + indexName + "' and relkind='i'");
			return rs.next();
		} finally {
			stat.close();
		}
	}

	/**
	 * Same lookup as indexExists, with relkind 'r' to match ordinary tables.
	 */
	protected boolean tableExists(Connection conn, String tableName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + tableName + "' and relkind='r'");
			return rs.next();
		} finally {
			stat.close();
		}
	}
	
	/**
	 * Standalone entry point that runs the fix with a null progress callback. If loading
	 * properties throws an IOException, the trace is printed and the process still exits with
	 * status 0.
	 */
	public static void main(String[] args) {
		try {
			Application.loadProperties();
			RemoveDuplicatePartySummaries removeDuplicatePartySummaries = new RemoveDuplicatePartySummaries();
			removeDuplicatePartySummaries.run(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

}
