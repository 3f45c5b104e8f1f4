/*
 * Merges duplicate party_summaries rows into the row with the smallest id; duplicates share
 * party_id and eight name and address columns. The work runs inside a LongRunningTask.
 * createMappingTable fills id_mapping with each id and its group's smallest id, and temporary
 * indexes are built on the thirteen referencing columns. removeDuplicatesInColumn points each
 * reference at the kept row, deleteUnusedPartySummaries removes the rest, and the indexes and
 * id_mapping are dropped. The session field is shared so deleteUnusedPartySummaries can open
 * transactions on the same session.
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
	 * Assigned when the task starts and closed when it ends, so it is only usable during the
	 * task's run.
	 */
	private Session session;

	@Override
	public void run(ProgressCallBack progressCallBack) {
		LongRunningTaskUtils.runTask(null, new LongRunningTask() {
			private String text2 = "";

			@Override
			public void run(ProgressCallBack progressCallBack) {
				session = HibernateUtils.createSession();
				try {
					Transaction tx = session.beginTransaction();
					try {
						Connection conn = session.connection();
						text2 = "Iščem podvojene zapise";
						progressCallBack.updateProgress(0);
						createMappingTable(conn);
						// Pairs of table and column that hold party summary ids. Every loop below
						// steps by two, reading entries i and i + 1.
						String[] tablesAndColumns = new String[] { "orders", "vendor_id", "orders", "sales_agent_id",
								"orders", "payment_receiver_id", "orders", "order_initiator_id", "orders",
								"purchaser_id", "orders", "delivery_receiver_id", "order_lines",
								"delivery_receiver_id", "reservations", "requester", "reservations",
								"service_receiver_id", "amend_party_summary_events", "original_party_summary_id",
								"amend_party_summary_events", "new_party_summary_id", "inventory_transfers",
								"receiver_id", "inventory_transfers", "dispatcher_id" };
						int progress = 10;
						for (int i = 0; i < tablesAndColumns.length; i += 2) {
							String tableName = tablesAndColumns[i];
							String columnName = tablesAndColumns[i + 1];
							// Creating an index only when it is missing lets a rerun proceed when
							// indexes from an earlier run were left in place.
							if (!indexExists(conn, "tmp_" + tableName + "_" + columnName)) {
								conn.createStatement().executeUpdate(
										"CREATE INDEX tmp_" + tableName + "_" + columnName + " ON " + tableName + "("
												+ columnName + ")");
							}
						}
						// Index creation is committed and ANALYZE runs in its own transaction
						// before any updates. Each column is then rewritten in its own
						// transaction, so columns already committed stay rewritten if a later one
						// fails.
						tx.commit();
						tx = session.beginTransaction();
						conn.createStatement().executeUpdate("ANALYZE");
						tx.commit();
						for (int i = 0; i < tablesAndColumns.length; i += 2) {
							tx = session.beginTransaction();
							progress += 5;
							String tableName = tablesAndColumns[i];
							String columnName = tablesAndColumns[i + 1];
							text2 = "Odstranjujem podvojene zapise v " + tableName + "." + columnName;
							progressCallBack.updateProgress(progress);
							removeDuplicatesInColumn(conn, tableName, columnName);
							tx.commit();
						}
						text2 = "Brišem odvečne zapise...";
						progressCallBack.updateProgress(70);
						// Called after the loop above has committed tx, because this method begins
						// and commits its own transactions through the session field.
						deleteUnusedPartySummaries(conn);
						progressCallBack.updateProgress(80);
						tx = session.beginTransaction();
						for (int i = 0; i < tablesAndColumns.length; i += 2) {
							progress += 5;
							String tableName = tablesAndColumns[i];
							String columnName = tablesAndColumns[i + 1];
							conn.createStatement().executeUpdate("DROP INDEX tmp_" + tableName + "_" + columnName);
						}
						// The temporary indexes and id_mapping are dropped together in one final
						// transaction.
						conn.createStatement().executeUpdate("DROP TABLE id_mapping");
						tx.commit();
						progressCallBack.updateProgress(100);
					} catch (SQLException ex) {
						// Only the uncommitted part rolls back; columns rewritten in earlier
						// transactions stay changed.
						if (tx.isActive()) tx.rollback();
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
			public boolean isMinorTextVisible() {
				return false;
			}

			@Override
			public String getMinorText() {
				return text2;
			}

			@Override
			public void performAfterCompletion() {
			}
		});
	}

	private void createMappingTable(Connection conn) throws SQLException {
		if (!tableExists(conn, "id_mapping")) {
			// id_mapping is an ordinary table that persists past the connection, so a leftover one
			// is truncated and reused instead of recreated.
			conn.createStatement().executeUpdate("CREATE TABLE id_mapping (id int8, min_id int8, primary key(id))");
			conn.createStatement().executeUpdate("CREATE INDEX id_mapping_min_id_idx ON id_mapping (min_id)");
		} else {
			conn.createStatement().executeUpdate("TRUNCATE TABLE id_mapping");
		}
		conn.createStatement()
				.executeUpdate(
						"CREATE TEMP TABLE unique_party_summaries (party_id int8, name varchar, comment varchar, address_line varchar, zip_code varchar, city varchar, state varchar, country varchar, additional_address_line varchar, min_id int8)");
		// GROUP BY puts NULLs in the same group, so rows differing only in which columns are NULL
		// form separate groups, each with its own min_id.
		conn.createStatement()
				.executeUpdate(
						"INSERT INTO unique_party_summaries SELECT ps.party_id, ps.name, ps.comment, ps.address_line, ps.zip_code, ps.city, ps.state, ps.country, ps.additional_address_line, min(ps.id) FROM party_summaries ps GROUP BY ps.party_id, ps.name, ps.comment, ps.address_line, ps.zip_code, ps.city, ps.state, ps.country, ps.additional_address_line");
		// NOT ... IS DISTINCT FROM matches NULL to NULL where plain = would not, so each row finds
		// its group. Rows with NULL party_id fail the plain equality and get no mapping. Example:
		// identical ids 5, 9 and 12 give (5,5), (9,5) and (12,5).
		conn.createStatement()
				.executeUpdate(
						"INSERT INTO id_mapping SELECT ps1.id, ps2.min_id FROM party_summaries ps1, unique_party_summaries ps2 WHERE ps1.party_id=ps2.party_id AND (NOT ps1.name IS DISTINCT FROM ps2.name) AND (NOT ps1.comment IS DISTINCT FROM ps2.comment) AND (NOT ps1.address_line IS DISTINCT FROM ps2.address_line) AND (NOT ps1.zip_code IS DISTINCT FROM ps2.zip_code) AND (NOT ps1.city IS DISTINCT FROM ps2.city) AND (NOT ps1.state IS DISTINCT FROM ps2.state) AND (NOT ps1.country IS DISTINCT FROM ps2.country) AND (NOT ps1.additional_address_line IS DISTINCT FROM ps2.additional_address_line)");
	}

	private void removeDuplicatesInColumn(Connection conn, String tableName, String columnName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			// The WHERE clause skips rows already pointing at the kept id. For an id missing from
			// id_mapping the subquery yields NULL, the comparison is not true and the row is left
			// unchanged.
			stat.executeUpdate(
					"UPDATE " + tableName + " " + "SET " + columnName + "=" + "(SELECT min_id FROM id_mapping WHERE id="
							+ columnName + ") " + "WHERE " + columnName + " IS NOT NULL AND " + columnName
							+ " <> (SELECT min_id FROM id_mapping WHERE id=" + columnName + ")");
		} finally {
			stat.close();
		}
	}

	private void deleteUnusedPartySummaries(Connection conn) throws SQLException {
		final int blockSize = 100;
		Transaction tx = session.beginTransaction();
		int count = 0;
		// Counts only the rows to delete, that is, ids that map to a smaller id.
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM id_mapping WHERE id <> min_id");
		if (rs.next()) count = rs.getInt(1);
		rs.close();
		tx.commit();
		int pos = 0;
		while (pos < count) {
			tx = session.beginTransaction();
			// These deletes do not touch id_mapping, so OFFSET walks a stable ordered list: 250
			// rows give blocks at offsets 0, 100 and 200.
			conn.createStatement().executeUpdate(
					"DELETE FROM party_summaries WHERE id IN (SELECT id FROM id_mapping WHERE id <> min_id ORDER BY id LIMIT "
							+ blockSize + " OFFSET " + pos + ")");
			pos += blockSize;
			tx.commit();
		}
	}

	@Override
	public String getDescription() {
		return "Iz tabele party_summaries odstrani podvojene zapise";
	}

	protected boolean indexExists(Connection conn, String indexName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + indexName + "' and relkind='i'");
			return rs.next();
		} finally {
			stat.close();
		}
	}

	protected boolean tableExists(Connection conn, String tableName) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + tableName + "' and relkind='r'");
			return rs.next();
		} finally {
			stat.close();
		}
	}

	public static void main(String[] args) {
		try {
			Application.loadProperties();
			RemoveDuplicatePartySummaries removeDuplicatePartySummaries = new RemoveDuplicatePartySummaries();
			// The outer run does not use its callback argument, so null is accepted here.
			removeDuplicatePartySummaries.run(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
