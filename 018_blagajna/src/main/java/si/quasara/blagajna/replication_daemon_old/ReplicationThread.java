/*
 * Runs a two-way row replication between a central master PostgreSQL database and one client
 * database, which the code calls the slave, for the client entry picked by threadClientId. run
 * loops until the daemon's shutdown flag is set. Each pass opens fresh connections through
 * setupConnection, checks that both report the same db_info version, then pushes slave changes to
 * the master and pulls master changes for this client. Pending work comes from log tables whose
 * rows hold a status and a timestamp, with key columns in separate key tables, and copyData copies
 * one row by those keys. Configuration, pause flags and logging all come from the shared
 * ReplicationDaemon.
 */
package si.quasara.blagajna.replication_daemon_old;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Each instance serves one client entry and is run as a Runnable; the two connection fields are
 * reassigned on every inner pass of run, so an instance should not be run by two threads at once.
 */
public class ReplicationThread implements Runnable {

	/**
	 * Shared with the daemon and other threads; read for client settings, per-client option maps,
	 * pauseFlags, shutdown and logging.
	 */
	ReplicationDaemon daemon;
	/**
	 * Key into rep_clients, pauseFlags and the opts_* maps; the numeric id_suffix used in the
	 * master log tables is read from this client's map entry, not from this key.
	 */
	private Integer threadClientId;
	/**
	 * Replaced by a new connection on every inner pass and closed in its finally block; after that
	 * it still points at the closed connection.
	 */
	private Connection slaveDbConnection;
	private Connection masterDbConnection;

	ReplicationThread(ReplicationDaemon replicationDaemon, Integer idSuffix) {
		this.daemon = replicationDaemon;
		this.threadClientId = idSuffix;
	}

	/**
	 * Called only after a slave-to-master pass that copied nothing, so the delete affects only
	 * entries already marked done (status 1) in earlier committed runs.
	 */
	private void cleanUpReplicationLog(Connection connection) throws SQLException {
		// Remove already replicated rows in local replication log
		connection.rollback();
		connection.createStatement().execute("delete from local_replication_log where status = 1");
		commit(connection);
		if (Math.random() % 10 < 1) {
			// The mode is saved and restored so the connection returns to the non-autocommit mode
			// set by setupConnection after the ANALYZE statements.
			boolean autoCommit = connection.getAutoCommit();
			// Refresh table statistics outside of a transaction
			connection.setAutoCommit(true);
			// END closes any open transaction block before ANALYZE runs.
			connection.createStatement().execute("end");
			connection.createStatement().execute("analyze local_replication_log");
			connection.createStatement().execute("analyze local_replication_log_keys");
			connection.setAutoCommit(autoCommit);
		}
	}

	/**
	 * Makes one row on dest match the row with the same key on source: absent on source means
	 * delete on dest, present means update when dest has it or insert when it does not. The
	 * condition comes from the key rows, for example keys (id, 42) and (shop, 3) give "id" = ? and
	 * "shop" = ? with the values 42 and 3 bound in that order. primaryKeysResult is read to its
	 * end, so a caller needing the keys again must query them anew.
	 */
	private void copyData (
		Connection source,
		Connection dest,
		String table_name,
		String row_id,
		ResultSet primaryKeysResult,
		String logPrefix
	) throws Exception {
		// Holds the key values in the same order as the placeholders in primaryKeys, which
		// bindKeys depends on.
		List<String> keyValues = new ArrayList<>();
		StringBuilder primaryKeysBld = new StringBuilder();
		while (primaryKeysResult.next()) {
			// The first key gets no " and " prefix. At least one key row is required; with none
			// the condition stays empty and every statement below ends in "where " and fails in
			// the database.
			if (primaryKeysBld.toString().length() == 0) {
				primaryKeysBld
					.append(quoteIdentifier(primaryKeysResult.getString(1)))
					.append(" = ?");
			} else {
				primaryKeysBld
					.append(" and ")
					.append(quoteIdentifier(primaryKeysResult.getString(1)))
					.append(" = ?");
			}
			// Column 2 is the key's value as text; it is bound with Types.OTHER later so the
			// server reads it according to the key column's type.
			keyValues.add(primaryKeysResult.getString(2));
		}
		String primaryKeys = primaryKeysBld.toString();
		String quotedTable = quoteTableName(table_name);
		// select * lets the result metadata supply the column names and order used for the update
		// or insert.
		String query = "select * from " + quotedTable + " where " + primaryKeys;
		PreparedStatement sourceStmt = source.prepareStatement(query);
		bindKeys(sourceStmt, keyValues, 1);
		ResultSet row = sourceStmt.executeQuery();
		// No source row means the row was deleted there, so the deletion is carried over; a delete
		// that matches nothing on dest changes nothing.
		if (!row.next()) {
			daemon.log(logPrefix+"No rows on source " + row_id);
			PreparedStatement deleteStmt = dest.prepareStatement("delete from " + quotedTable + " where " + primaryKeys);
			bindKeys(deleteStmt, keyValues, 1);
			deleteStmt.execute();
		} else {
			// The count only decides between update and insert; it does not lock anything.
			PreparedStatement checkStmt = dest.prepareStatement("select count(*) from " + quotedTable + " where " + primaryKeys);
			bindKeys(checkStmt, keyValues, 1);
			ResultSet checkResult = checkStmt.executeQuery();
			if (checkResult.next()) {
				if (checkResult.getLong(1) > 0) {
					// Exists, update row
					daemon.log(logPrefix+"Row " + row_id + " already exists, "
							+ "updating...");
					// Every column, key columns included, is set to the source value, so dest ends
					// up matching the source row as selected.
					ResultSetMetaData cols = row.getMetaData();
					StringBuilder updatesList = new StringBuilder();
					updatesList.append(quoteIdentifier(cols.getColumnName(1))).append(" = ?");
					for (int i = 2; i < cols.getColumnCount() + 1; i++) {
						updatesList.append(", ").append(quoteIdentifier(cols.getColumnName(i))).append(" = ?");
					}
					PreparedStatement updateStatement = dest.prepareStatement(
							"update " + quotedTable + " set " + updatesList + " where " + primaryKeys);
					for (int i = 1; i < cols.getColumnCount() + 1; i++) {
						// Each value is bound with the source column's JDBC type from the
						// metadata.
						updateStatement.setObject(i, row.getObject(i), cols.getColumnType(i));
					}
					// Key placeholders follow the column placeholders: with 3 columns and 2 keys
					// the columns bind at 1 to 3 and the keys at 4 and 5.
					bindKeys(updateStatement, keyValues, cols.getColumnCount() + 1);
					updateStatement.execute();
				} else {
					// Does not exist, create row
					ResultSetMetaData cols = row.getMetaData();
					// One placeholder per column: for n columns the loop adds n-1 copies of ", ?"
					// after the first, so 4 columns give "?, ?, ?, ?".
					StringBuilder valuesList = new StringBuilder();
					valuesList.append("?");
					for (int i = 1; i < cols.getColumnCount(); i++) {
						valuesList.append(", ?");
					}
					StringBuilder colList = new StringBuilder();
					colList.append(quoteIdentifier(cols.getColumnName(1)));
					for (int i = 2; i < cols.getColumnCount() + 1; i++) {
						colList.append(", ").append(quoteIdentifier(cols.getColumnName(i)));
					}
					PreparedStatement insertStatement = dest.prepareStatement(
							"insert into " + quotedTable + " (" + colList + ") values (" + valuesList + ")");
					for (int i = 1; i < cols.getColumnCount() + 1; i++) {
						insertStatement.setObject(i, row.getObject(i), cols.getColumnType(i));
					}
					insertStatement.execute();
				}
			} else {
				// Raised only when the count query returns no row; the exception reaches run,
				// which rolls back both connections.
				throw new Exception("Error checking row count for table " + table_name + " id " + row_id);
			}
		}
	}

	/**
	 * Main loop of the client thread. The outer loop sleeps for the client's interval between
	 * rounds, or once a second while paused; the inner loop repeats passes at once while any rows
	 * moved. An exception inside a pass is logged and ends the round, and the next round retries
	 * with new connections. With opts_sequential_operation set, run returns after a single round.
	 */
	@Override
	public void run(){
		// The client entry supplies ip, id_suffix, db_name and sleep_interval; id_suffix goes
		// through String.valueOf and Long.valueOf, so it parses whether the map holds a number or
		// text.
		String ip = (String) this.daemon.rep_clients.get(threadClientId).get("ip");
		String threadIdSuffixString = String.valueOf(this.daemon.rep_clients.get(threadClientId).get("id_suffix"));
		Long threadIdSuffix = Long.valueOf(threadIdSuffixString);
		// Both URLs use the daemon's port; the master uses the daemon's database name, the slave
		// uses the client's db_name.
		String sql_master_url = "jdbc:postgresql://" + this.daemon.rep_master_ip + ":" + this.daemon.sql_port + "/" + this.daemon.sql_database + "?loginTimeout=10";
		String sql_slave_url = "jdbc:postgresql://" + ip + ":" + this.daemon.sql_port + "/" + String.valueOf(this.daemon.rep_clients.get(threadClientId).get("db_name")) + "?loginTimeout=10";
		// Only the slave connection is opened with these properties; the master is opened with the
		// user name and password directly.
		Properties sql_properties = new Properties();
		sql_properties.setProperty("user", this.daemon.sql_username);
		sql_properties.setProperty("password", this.daemon.sql_password);
		sql_properties.setProperty("loginTimeout", "1");

		this.daemon.log("Client thread " + threadIdSuffixString + " (" + this.toString() + " starting.");

		// The shutdown flag is read only here, so a running round finishes before the thread
		// exits.
		while (!this.daemon.shutdown) {
			try {
				// If paused for this thread, sleep and continue loop
				if (this.daemon.pauseFlags.get(threadClientId)) {
					Thread.sleep(1000);
					continue;
				}

				// Repeat runs immediately while there is work, otherwise sleep
				while (true) {
					try {
						int slaveToMasterCount = 0;
						int masterToSlaveCount = 0;

						// Holds "row_id-table_name" keys for the current timestamp block; it is
						// cleared per block so a row is copied at most once per block.
						Set<String> doneLog = new HashSet<>();

						// Prepare database connections
						String slaveVersion, masterVersion;

						// Master
						try{
							// Connections are opened anew on every pass, and the finally block
							// below closes them.
							this.masterDbConnection = DriverManager.getConnection(sql_master_url, this.daemon.sql_username, this.daemon.sql_password);
							masterVersion = setupConnection(masterDbConnection);
						} catch (Exception e) {
							this.daemon.log("SLAVE(" + threadIdSuffixString + "): Could not connect to master at " + sql_master_url + "!");
							throw e;
						}

						try{
							// Slave
							this.slaveDbConnection = DriverManager.getConnection(sql_slave_url, sql_properties);
							slaveVersion = setupConnection(slaveDbConnection);
						} catch (Exception e) {
							this.daemon.log("SLAVE(" + threadIdSuffixString + "): Could not connect to slave at " + sql_slave_url + "!");
							throw e;
						}

						// Replication needs identical db_info versions; a mismatch throws, is
						// logged by the catch below and ends the round.
						if (!masterVersion.equals(slaveVersion)) {
							throw new Exception("Master (" +masterVersion+ ") and slave (" +slaveVersion+") database versions differ!");
						}

						// Prepare statements for local replication_log (slave)
						PreparedStatement localReplicationLogPendingTransactionsCount = slaveDbConnection.prepareStatement("select count(*) from local_replication_log where status = 0");
						PreparedStatement localReplicationLogNextTimestamp = slaveDbConnection.prepareStatement("select distinct \"timestamp\" from local_replication_log where status = 0 order by timestamp");
						PreparedStatement localReplicationLogPendingTransactions = slaveDbConnection.prepareStatement("select id, row_id, table_name, \"timestamp\", status from local_replication_log where status = 0 and \"timestamp\" = ? order by timestamp, id");
						PreparedStatement localReplicationLogPendingTransactionKeys = slaveDbConnection.prepareStatement("select column_name, column_value from local_replication_log_keys where log_id = ?");
						// Matches by row_id and table_name, not by log id, so every pending entry
						// for that row is marked at once. A row changed at T1 and T2 is copied
						// once in the T1 block with its current source state, and its T2 entries
						// are already status 1 when the T2 block is queried in the same
						// transaction.
						PreparedStatement setLocalReplicationLogStatus = slaveDbConnection.prepareStatement("update local_replication_log set status = ? where row_id = ? and table_name = ?");

						// Prepare statements for remote replication_log (db server)
						PreparedStatement masterReplicationLogPendingTransactionsCount = masterDbConnection.prepareStatement("select count(*) from master_replication_log where status = 0 and id_suffix = ?");
						PreparedStatement masterReplicationLogNextTimestamp = masterDbConnection.prepareStatement("select distinct \"timestamp\" from master_replication_log where status = 0 and id_suffix = ? order by timestamp");
						PreparedStatement masterReplicationLogPendingTransactions = masterDbConnection.prepareStatement("select id, row_id, table_name, \"timestamp\", status from master_replication_log where status = 0 and id_suffix = ? and \"timestamp\" = ? order by \"timestamp\", id");
						PreparedStatement setMasterReplicationLogStatus = masterDbConnection.prepareStatement("update master_replication_log set status = ? where row_id = ? and table_name = ? and id_suffix = ?");
						// Supplies the id for each new master log entry and for its key rows.
						PreparedStatement masterReplicationLogSequence = masterDbConnection.prepareStatement("select nextval('master_replication_log_id_seq')");
						PreparedStatement masterReplicationLogInsertStatement = masterDbConnection.prepareStatement("insert into master_replication_log (id, id_suffix, \"timestamp\", status, table_name, row_id) values (?, ?, ?, 0, ?, ?)");
						PreparedStatement masterReplicationLogKeysInsertStatement = masterDbConnection.prepareStatement("insert into master_replication_log_keys (log_id, column_name, column_value) values (?, ?, ?)");
						PreparedStatement masterReplicationLogPendingTransactionKeys = masterDbConnection.prepareStatement("select column_name, column_value from master_replication_log_keys where log_id = ?");


						// Replication code

						// SLAVE -> MASTER, if enabled for this thread
						if (this.daemon.opts_slaves_to_master.get(threadClientId)) {
							try {
								slaveToMasterCount = 0;
								masterToSlaveCount = 0;
								// Both connections commit first so SET CONSTRAINTS ALL DEFERRED
								// applies to a fresh transaction, where deferrable constraints are
								// checked at commit instead of per statement, letting rows arrive
								// in log order.
								commit(this.slaveDbConnection);
								this.slaveDbConnection.createStatement().execute("SET CONSTRAINTS ALL DEFERRED");
								commit(this.masterDbConnection);
								this.masterDbConnection.createStatement().execute("SET CONSTRAINTS ALL DEFERRED");

								// Get number of pending rows in slave->master
								ResultSet pendingLocalTransactionsCount = localReplicationLogPendingTransactionsCount.executeQuery();
								pendingLocalTransactionsCount.next();
								Long pendingRowCount = pendingLocalTransactionsCount.getLong(1);
								this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: Replicating " + pendingRowCount.toString() + " rows");
								// Select next block of operations to be replicated
								// (Following operations on same rows)
								ResultSet nextTimestamp = localReplicationLogNextTimestamp.executeQuery();
								Timestamp prevtimestamp = null;
								while (nextTimestamp.next()) {
									Timestamp timestamp = nextTimestamp.getTimestamp(1);
									this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: Replicating block " + timestamp.toString());
									localReplicationLogPendingTransactions.clearParameters();
									localReplicationLogPendingTransactions.setTimestamp(1, timestamp);
									ResultSet pendingLocalTransactions = localReplicationLogPendingTransactions.executeQuery();
									// Clear transaction row replication log
									doneLog.clear();

									while (pendingLocalTransactions.next()) {
										// If paused for this thread, break
										if (this.daemon.pauseFlags.get(threadClientId)) {
											break;
										}
										slaveToMasterCount++;
										// Progress as a percentage: row 25 of 200 gives 12.5,
										// logged as 12.
										Float percentDone = (float)slaveToMasterCount / (float)pendingRowCount * 100;
										long id = pendingLocalTransactions.getLong("id");
										String row_id = pendingLocalTransactions.getString("row_id");
										String table_name = pendingLocalTransactions.getString("table_name");

										// db_info table is not replicated
										if (table_name.equals("db_info")) {
											continue;
										}

										// skip replicating row if already done in this transaction
										if (!doneLog.add(row_id + "-" + table_name)) {
											this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: Already replicated row_id " + row_id + " id " + id + " in this transaction, skipping row " + String.valueOf(slaveToMasterCount) + " of " + pendingRowCount.toString() + " (" + percentDone.intValue() + " %)");
											continue;
										}

										localReplicationLogPendingTransactionKeys.clearParameters();
										localReplicationLogPendingTransactionKeys.setLong(1, id);
										ResultSet primaryKeysResult = localReplicationLogPendingTransactionKeys.executeQuery();

										// Replicate data
										this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: Replicating row_id " + row_id + " id " + id + " row " + String.valueOf(slaveToMasterCount) + " of " + pendingRowCount.toString() + " ("+ percentDone.intValue() +" %)");

										try {
											// Do not copy data if master and slave are the same database
											if (!sql_master_url.equals(sql_slave_url)) {
												copyData(this.slaveDbConnection, this.masterDbConnection, table_name, row_id, primaryKeysResult, "SLAVE(" + threadIdSuffixString + ")->MASTER: ");
											}

											// Mark row as replicated in local replication log
											setLocalReplicationLogStatus.clearParameters();
											setLocalReplicationLogStatus.setInt(1, 1);
											setLocalReplicationLogStatus.setString(2, row_id);
											setLocalReplicationLogStatus.setString(3, table_name);
											setLocalReplicationLogStatus.execute();
										} catch (Exception e) {
											this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: " + "Error replicating record " + row_id);
											throw e;
										}
										// Record operation in master replication log for all other slaves
										for (Integer clientId: this.daemon.rep_clients.keySet()) {
											// Do nothing for self
											if (clientId.equals(threadClientId)) {
												continue;
											}
											Integer clientIdSuffix = (Integer) this.daemon.rep_clients.get(clientId).get("id_suffix");
											ResultSet masterLogIdRes = masterReplicationLogSequence.executeQuery();
											if (!masterLogIdRes.next()) {
												throw new Exception("Error obtaining master_replication_log_id_seq sequence");
											}
											// The keys are queried again for each client because
											// copyData or the previous loop step has already read
											// the earlier result to its end.
											localReplicationLogPendingTransactionKeys.clearParameters();
											localReplicationLogPendingTransactionKeys.setLong(1, id);
											primaryKeysResult = localReplicationLogPendingTransactionKeys.executeQuery();

											Long masterLogId = masterLogIdRes.getLong(1);
											masterReplicationLogInsertStatement.clearParameters();
											masterReplicationLogInsertStatement.setLong( 1, masterLogId);
											masterReplicationLogInsertStatement.setInt(    2, clientIdSuffix);
											// Reusing the slave timestamp keeps the same block
											// grouping on the master side.
											masterReplicationLogInsertStatement.setTimestamp(3, timestamp);
											masterReplicationLogInsertStatement.setString( 4, table_name);
											masterReplicationLogInsertStatement.setString( 5, row_id);
											masterReplicationLogInsertStatement.execute();
											while (primaryKeysResult.next()) {
												masterReplicationLogKeysInsertStatement.clearParameters();
												masterReplicationLogKeysInsertStatement.setLong(  1, masterLogId);
												masterReplicationLogKeysInsertStatement.setString(2, primaryKeysResult.getString(1));
												masterReplicationLogKeysInsertStatement.setString(3, primaryKeysResult.getString(2));
												masterReplicationLogKeysInsertStatement.execute();
											}
										}
									}
									// If paused for this thread, abort
									if (this.daemon.pauseFlags.get(threadClientId)) {
										this.masterDbConnection.rollback();
										this.slaveDbConnection.rollback();
										this.masterDbConnection.close();
										this.slaveDbConnection.close();
										this.daemon.log("Aborting run...");
										break;
									}

									// If option checked, commit operations if
									// option checked and time limit for grouping transactions exceeded
									if (this.daemon.opts_commits.get(threadClientId) &&
											prevtimestamp != null &&
											this.daemon.opts_transaction_grouping_delay != null &&
											prevtimestamp.getTime() + (this.daemon.opts_transaction_grouping_delay * 1000) < timestamp.getTime()
										) {
										commit(this.masterDbConnection);
										commit(this.slaveDbConnection);
										this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: commiting.");
									}
									prevtimestamp = timestamp;
								}
								// If paused for this thread, abort
								if (this.daemon.pauseFlags.get(threadClientId)) {
									break;
								}
								if (slaveToMasterCount > 0) {
									this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: Run done, " + String.valueOf(slaveToMasterCount) + " rows copied to master.");
								}
								// Commit operations
								commit(this.masterDbConnection);
								commit(this.slaveDbConnection);
								// Old done entries are purged only when the pass found nothing to
								// copy.
								if (slaveToMasterCount == 0) {
									cleanUpReplicationLog(this.slaveDbConnection);
								}
							} catch (Exception e) {
								e.printStackTrace();
								this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: " + "Could not commit replication to master", e);
								try {
									this.masterDbConnection.rollback();
									this.slaveDbConnection.rollback();
									this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: " + "Rolled back both databases successfully");
								} catch (Exception rollbackException) {
									rollbackException.printStackTrace();
									this.daemon.log("SLAVE(" + threadIdSuffixString + ")->MASTER: " + "Rollback failed, probably lost connection" +
										", database should do the proper thing.",e);
								}
								throw e;
							}
						}

						// MASTER -> SLAVE
						if (this.daemon.opts_master_to_slaves.get(threadClientId)) {
							try {
								commit(this.slaveDbConnection);
								this.slaveDbConnection.createStatement().execute("SET CONSTRAINTS ALL DEFERRED");
								commit(this.masterDbConnection);
								this.masterDbConnection.createStatement().execute("SET CONSTRAINTS ALL DEFERRED");
								// Get number of pending rows in master->slave
								masterReplicationLogPendingTransactionsCount.clearParameters();
								// This client's numeric id_suffix selects its own queued entries.
								masterReplicationLogPendingTransactionsCount.setLong(1, threadIdSuffix);
								ResultSet pendingMasterTransactionsCount = masterReplicationLogPendingTransactionsCount.executeQuery();
								pendingMasterTransactionsCount.next();
								Long pendingRowCount = pendingMasterTransactionsCount.getLong(1);
								this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): Replicating " + pendingRowCount.toString() + " rows");

								// Select next block of operations to be replicated
								// (Following operations on same rows)
								masterReplicationLogNextTimestamp.clearParameters();
								masterReplicationLogNextTimestamp.setLong(1, threadIdSuffix);
								ResultSet nextTimestamp = masterReplicationLogNextTimestamp.executeQuery();

								Timestamp prevtimestamp = null;
								while (nextTimestamp.next()) {
									Timestamp timestamp = nextTimestamp.getTimestamp(1);

									this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): Replicating " + timestamp.toString());
									masterReplicationLogPendingTransactions.clearParameters();
									masterReplicationLogPendingTransactions.setLong(1, threadIdSuffix);
									masterReplicationLogPendingTransactions.setTimestamp(2, timestamp);
									ResultSet pendingMasterTransactions = masterReplicationLogPendingTransactions.executeQuery();
									// Clear transaction row replication log
									doneLog.clear();

									while (pendingMasterTransactions.next()) {
										// If paused for this thread, break
										if (this.daemon.pauseFlags.get(threadClientId)) {
											break;
										}
										masterToSlaveCount++;
										Float percentDone = (float)masterToSlaveCount / (float)pendingRowCount * 100;
										long id = pendingMasterTransactions.getLong("id");
										String row_id = pendingMasterTransactions.getString("row_id");
										String table_name = pendingMasterTransactions.getString("table_name");

										// skip replicating row if already done in this transaction
										if (!doneLog.add(row_id + "-" + table_name)) {
											this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): Already replicated row_id " + row_id + " id " + id + " in this transaction, skipping row " + String.valueOf(masterToSlaveCount) + " of " + pendingRowCount.toString() + " (" + percentDone.intValue() + " %)");
											continue;
										}

										masterReplicationLogPendingTransactionKeys.clearParameters();
										masterReplicationLogPendingTransactionKeys.setLong(1, id);
										ResultSet primaryKeysResult = masterReplicationLogPendingTransactionKeys.executeQuery();

										// Replicate data
										this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): Replicating " + row_id + " id " + id + " row " + String.valueOf(masterToSlaveCount) + " of " + pendingRowCount.toString() + " ("+ percentDone.intValue() +" %)");

										try {
											if (!sql_master_url.equals(sql_slave_url)) {
												copyData(this.masterDbConnection, this.slaveDbConnection, table_name, row_id, primaryKeysResult, "MASTER->SLAVE(" + threadIdSuffixString + "): ");
											}

											// Set replication status for remote server to OK
											setMasterReplicationLogStatus.clearParameters();
											setMasterReplicationLogStatus.setInt(1, 1);
											setMasterReplicationLogStatus.setString(2, row_id);
											setMasterReplicationLogStatus.setString(3, table_name);
											setMasterReplicationLogStatus.setLong(4, threadIdSuffix);
											setMasterReplicationLogStatus.execute();
										} catch (Exception e) {
											this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): " + "Error replicating record " + row_id);
											throw e;
										}
									}
									// If paused for this thread, abort
									if (this.daemon.pauseFlags.get(threadClientId)) {
										this.slaveDbConnection.rollback();
										this.masterDbConnection.rollback();
										this.slaveDbConnection.close();
										this.masterDbConnection.close();
										this.daemon.log("Aborting run...");
										break;
									}
									// If option checked, commit operations if
									// option checked and time limit for grouping transactions exceeded.
									if (this.daemon.opts_commits.get(threadClientId) &&
											prevtimestamp != null &&
											this.daemon.opts_transaction_grouping_delay != null &&
											prevtimestamp.getTime() + (this.daemon.opts_transaction_grouping_delay * 1000) < timestamp.getTime()
									) {
										commit(this.slaveDbConnection);
										commit(this.masterDbConnection);
										this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): commiting");
									}
									prevtimestamp = timestamp;
								}
								// If paused for this thread, abort
								if (this.daemon.pauseFlags.get(threadClientId)) {
									break;
								}
								if (masterToSlaveCount > 0) {
									this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): Run done, " + String.valueOf(masterToSlaveCount) + " rows copied to slave.");
								}
								// Commit operations
								commit(this.slaveDbConnection);
								commit(this.masterDbConnection);
							} catch (Exception e) {
								e.printStackTrace();
								this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): " + "Could not commit replication to slave", e);
								try {
									this.masterDbConnection.rollback();
									this.slaveDbConnection.rollback();
									this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): " + "Rolled back both databases successfully");
								} catch (Exception rollbackException) {
									rollbackException.printStackTrace();
									this.daemon.log("MASTER->SLAVE(" + threadIdSuffixString + "): "
											+ "Rollback failed, probably lost connection, "
											+ "database should do the proper thing.", rollbackException);
								}
								throw e;
							}
						}
						// A round continues only while some rows moved, so new changes logged
						// during a pass are picked up without waiting for the sleep.
						if (this.daemon.pauseFlags.get(threadClientId) || (
								masterToSlaveCount == 0 && slaveToMasterCount == 0)) {
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						this.daemon.log("SLAVE(" + threadIdSuffixString + "): One of the databases (see " +
							"exception backtrace) threw " +
							"an error, sleeping and retrying...", e);
						break;
					} finally {
						// Runs after every pass, including after break, so connections are never
						// carried into the next pass.
						try {
							if (this.slaveDbConnection != null) {
								this.slaveDbConnection.close();
								this.daemon.log("Closing leftover slave connection");
							}
							if (this.masterDbConnection != null) {
								this.masterDbConnection.close();
								this.daemon.log("Closing leftover master connection");
							}
						} catch (Exception rollbackException) {
							rollbackException.printStackTrace();
							this.daemon.log("SLAVE(" + threadIdSuffixString + "): "
									+ "Database " + "connections could not be closed.", rollbackException);
						}
					}
				}
				// In sequential mode the break leaves the outer loop, so run returns after one
				// round and the thread ends.
				if (this.daemon.opts_sequential_operation) {
					break;
				}
				// sleep_interval is kept as text in seconds and must be a String here; "30" gives
				// a 30000 ms sleep.
				Integer sleepInterval = Integer.valueOf((String) this.daemon.rep_clients.get(threadClientId).get("sleep_interval"));
				this.daemon.log("SLAVE(" + threadIdSuffixString + "): Sleeping for " + sleepInterval.toString() + " seconds");
				Thread.sleep(sleepInterval.longValue() * 1000L);
			} catch (InterruptedException e) {
				this.daemon.log("Thread " + threadIdSuffixString + " " + this.toString() + " interrupted.");
				continue;
			}
		}
		this.daemon.log("Client thread " + threadIdSuffixString + " " + this.toString() + " exiting.");
	}

	/**
	 * Every commit first runs delete_orphaned_orderlines so its work lands in the same
	 * transaction, and the pre-pass commits, grouped commits and the cleanup all go through here.
	 */
	private void commit(Connection conn) throws SQLException {
		conn.createStatement().execute("SELECT delete_orphaned_orderlines()");
		conn.commit();
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Quotes each dot-separated part separately, so public.orders becomes "public"."orders"; the
	 * -1 limit keeps empty parts, and a dot inside a single name cannot be expressed.
	 */
	private static String quoteTableName(String name) {
		String[] parts = name.split("\\.", -1);
		StringBuilder quoted = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				quoted.append(".");
			}
			quoted.append(quoteIdentifier(parts[i]));
		}
		return quoted.toString();
	}

	/**
	 * Binds the values in list order starting at firstIndex, as Types.OTHER rather than text, so
	 * the server reads them according to the key columns' types.
	 */
	private static void bindKeys(PreparedStatement stmt, List<String> values, int firstIndex) throws SQLException {
		int index = firstIndex;
		for (String value : values) {
			stmt.setObject(index++, value, Types.OTHER);
		}
	}

	/**
	 * Sets every connection to serializable isolation with autocommit off, sets a session-wide
	 * flag for database rules (the last set_config argument false keeps it past the transaction)
	 * and returns the db_info version. The commit ends the setup transaction, so the flag is kept
	 * and the first real work starts in a fresh transaction.
	 */
	private String setupConnection(Connection conn) throws SQLException {
		conn.setAutoCommit(false);
		conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		// tell database rules that replication is running
		conn.createStatement().execute("select set_config('quasara.replication_thread', 't', 'f')");
		ResultSet rset = conn.createStatement().executeQuery("select version from db_info");
		// The first db_info row is used; an empty table makes getString throw, which run treats as
		// a connection failure.
		rset.next();
		String masterVersion = rset.getString("version");
		commit(conn);
		return masterVersion;
	}
}
