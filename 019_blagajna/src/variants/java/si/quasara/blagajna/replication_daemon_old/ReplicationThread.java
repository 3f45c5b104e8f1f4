/*
 * Keeps one slave PostgreSQL database and the master in step for a single replication client. The
 * work is driven by log tables that list changed rows by table, row id, timestamp and key columns.
 * Each pass opens new connections through setupConnection and stops if the two db_info versions
 * differ. As the daemon's per-client options allow, it then copies pending slave log entries to
 * the master, and pending master entries for this client's id_suffix to the slave. Both directions
 * walk entries in blocks of equal timestamp, hand each row to copyData, and mark the entries done;
 * slave rows are also queued in the master log for every other client. Passes repeat at once while
 * rows moved, otherwise the thread sleeps, and the daemon's shutdown and pause flags are honoured
 * throughout.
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
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import si.quasara.blagajna.replication_daemon.TransactionIsolationLevelProvider;

/**
 * The connection fields are replaced at the start of every pass and closed in run's finally block,
 * so between passes they hold closed connections.
 */
public class ReplicationThread implements Runnable
{
	//   ### VARIABLES AND CONSTRUCTORS ###
	
	ReplicationDaemon daemon;
	
	// Client id
	private Integer threadClientId;
	
	// Connections
	private Connection slaveDbConnection;
	private Connection masterDbConnection;

	
	/**
	 * idSuffix is kept as threadClientId, the key into the daemon's per-client maps (rep_clients,
	 * pauseFlags and the opts_ maps); the numeric id_suffix used in log queries is read from
	 * rep_clients in run.
	 */
	ReplicationThread (ReplicationDaemon daemon, Integer idSuffix)
	{
		this.daemon = daemon;
		this.threadClientId = idSuffix;
	}

	

	// ### THREAD FUNCTIONS ###
	private void cleanUpReplicationLog (Connection dbc) throws SQLException
	{
		// Rolling back first drops any open transaction, so the delete runs and commits on its
		// own.
		dbc.rollback ();
		// Pending entries with status 0 survive the delete, so work still queued is kept.
		dbc.createStatement ().execute ("delete from local_replication_log where status = 1");
		commit (dbc);
		
		// analyze the replication log tables outside of a transaction
		if (Math.random () % 10 < 1)
		{
			// The current mode is saved and restored below, so statements after this call still
			// run inside transactions.
			boolean autoCommit = dbc.getAutoCommit ();
			dbc.setAutoCommit (true);
			// With auto-commit on, END (PostgreSQL's alias of COMMIT) closes any transaction block
			// still open before the two ANALYZE statements.
			dbc.createStatement ().execute ("end");
			dbc.createStatement ().execute ("analyze local_replication_log");
			dbc.createStatement ().execute ("analyze local_replication_log_keys");
			dbc.setAutoCommit (autoCommit);
		}
	}
	
	/**
	 * Mirrors one logged row from source to dest: pkResultSet gives (column_name, column_value)
	 * pairs that locate the row in both databases. A row present on the source is updated or
	 * inserted on dest, and a row absent from the source is deleted from dest. Only the first
	 * matching source row is read, and nothing is committed here, so the caller's transaction owns
	 * every change.
	 */
	private void copyData (
	  Connection source, Connection dest, 
	  String table_name, String row_id,
	  ResultSet pkResultSet, String logPrefix) throws Exception
	{
		Statement srcStmt = source.createStatement ();
		Statement destStmt = dest.createStatement ();
		String quotedTable = quoteIdentifier (table_name);

		// Each key pair becomes a quoted name compared to a quoted literal, joined by and; e.g.
		// pairs (id, 5) and (code, O'K) give "id" = '5' and "code" = 'O''K'. All values are sent
		// as untyped string literals that PostgreSQL resolves against the column's type.
		StringBuilder primaryKeysBld = new StringBuilder ();
		while (pkResultSet.next ())
		{
			// An empty builder means this is the first pair, so no and is written before it.
			if (primaryKeysBld.toString ().length () == 0)
				primaryKeysBld.append (quoteIdentifier (pkResultSet.getString (1))).append (" = '").append (escapeLiteral (pkResultSet.getString (2))).append ("'");
			else
				primaryKeysBld.append (" and ").append (quoteIdentifier (pkResultSet.getString (1))).append (" = '").append (escapeLiteral (pkResultSet.getString (2))).append ("'");
		}
		// With no key rows this string is empty and the queries below end in a bare where, which
		// PostgreSQL rejects, so the call throws.
		String primaryKeys = primaryKeysBld.toString ();
						
		String query = "select * from " + quotedTable + " where " + primaryKeys;
		ResultSet row = srcStmt.executeQuery (query);
		if (row.next ())
		{
			// On the destination only existence matters; the count decides between update and
			// insert.
			ResultSet res = destStmt.executeQuery ("select count(*) from " + quotedTable + " where " + primaryKeys);
			// count(*) without group by yields one row, so a missing row is treated as an error
			// rather than as zero.
			if (!res.next ())
				throw new Exception ("Error checking row count for table " + table_name + " id " + row_id);
			if (res.getLong (1) > 0L)
			{
				daemon.log (logPrefix + "Row " + row_id + " already exists, updating...");
				ResultSetMetaData cols = row.getMetaData ();
				StringBuilder updatesList = new StringBuilder ();
				// Every column is overwritten, key columns included, with placeholders in
				// result-set column order; e.g. three columns a, b, c give "a" = ?, "b" = ?, "c" =
				// ?.
				updatesList.append (quoteIdentifier (cols.getColumnName (1))).append (" = ?");
				for (int i = 2; i < cols.getColumnCount () + 1; ++i)
					updatesList.append (", ").append (quoteIdentifier (cols.getColumnName (i))).append (" = ?");
				PreparedStatement stmt = dest.prepareStatement ("update " + quotedTable + " set " + updatesList + " where " + primaryKeys);
				// Parameter i takes source column i with the source's JDBC type code, so values
				// keep their SQL type instead of being sent as text.
				for (int i = 1; i < cols.getColumnCount () + 1; ++i)
					stmt.setObject (i, row.getObject (i), cols.getColumnType (i));
				stmt.execute ();
			}
			else
			{
				ResultSetMetaData cols = row.getMetaData ();
				StringBuilder valuesList = new StringBuilder ();
				// One placeholder per column: the first here and columnCount - 1 more in the loop,
				// e.g. four columns give ?, ?, ?, ?.
				valuesList.append ("?");
				for (int i = 1; i < cols.getColumnCount (); ++i)
					valuesList.append (", ?");
				
				StringBuilder colList = new StringBuilder ();
				// Column names follow the same order as the placeholders and the values bound
				// below.
				colList.append (quoteIdentifier (cols.getColumnName (1)));
				for (int i = 2 ; i < cols.getColumnCount () + 1; ++i)
					colList.append (", ").append (quoteIdentifier (cols.getColumnName (i)));

				PreparedStatement stmt = dest.prepareStatement ("insert into " + quotedTable + " (" + colList + ") values (" + valuesList + ")");
				for (int i = 1; i < cols.getColumnCount () + 1; ++i)
					stmt.setObject (i, row.getObject (i), cols.getColumnType(i));
				stmt.execute ();
			}
		}
		else
		{
			// A row missing on the source is carried over as a delete; if dest has no such row
			// either, the delete affects nothing.
			daemon.log (logPrefix + "No rows on source " + row_id);
			destStmt.execute ("delete from " + quotedTable + " where " + primaryKeys);
			destStmt.clearBatch ();
		}
	}
	
	/**
	 * Loops until daemon.shutdown. The outer loop handles pause and interruption, and the inner
	 * while(true) runs one pass per iteration, repeating at once after a pass that moved rows. Any
	 * pass error is logged and followed by the normal sleep.
	 */
	public void run ()
	{
		// ip and db_name from rep_clients build the slave URL, id_suffix selects this client's
		// master log entries, and sleep_interval, read later, sets the pause between passes.
		String ip = (String) daemon.rep_clients.get (threadClientId).get ("ip");
		// String.valueOf followed by Long.valueOf accepts id_suffix whether the map holds a number
		// or its text.
		String threadIdSuffixString = String.valueOf (daemon.rep_clients.get (threadClientId).get ("id_suffix")); 
		Long threadIdSuffix = Long.valueOf (threadIdSuffixString);
		String sql_master_url =
		  "jdbc:postgresql://" + daemon.rep_master_ip + ":" + daemon.sql_port + "/" + daemon.sql_database + "?loginTimeout=10";
		String sql_slave_url = 
		  "jdbc:postgresql://" + ip + ":" + daemon.sql_port + "/" + daemon.rep_clients.get (threadClientId).get ("db_name") + "?loginTimeout=10";
		// Only the slave connection uses these properties; the master gets user and password as
		// plain arguments.
		Properties sql_properties = new Properties ();
		sql_properties.setProperty ("user", daemon.sql_username);
		sql_properties.setProperty ("password", daemon.sql_password);
		sql_properties.setProperty ("loginTimeout", "1");			
		
		daemon.log ("Client thread " + threadIdSuffixString + " (" + this.toString () + " starting.");
		threadLoop:
		while (!daemon.shutdown)
		{
			try
			{
				// While paused, nothing connects; the flag is rechecked every second, and the loop
				// condition still lets shutdown end the thread.
				if (daemon.pauseFlags.get (threadClientId))
				{
					Thread.sleep (1000);
					continue;
				}
				
				// Runs are repeated without sleeping as long as rows were replicated
				while (true)
				{
					// The label sits on the try, so break replicationRun leaves the pass at once,
					// still runs the finally that closes both connections, and carries on at the
					// sleep below.
					replicationRun:
					try
					{
						// Rows handled in each direction; if either is non-zero, another pass
						// follows without sleeping.
						int slavesMaded = 0;
						int masterMaded = 0;
						
						// Holds the row_id-table_name pairs handled in the current timestamp
						// block; it is cleared when each block starts.
						Set<String> doneLog = new HashSet<String>();
						
						// ### Connections
						// Master
						String masterVersion;
						try
						{
							// New connections are opened for every pass; the finally block closes
							// them.
							masterDbConnection = DriverManager.getConnection (
								sql_master_url, daemon.sql_username, daemon.sql_password);
							masterVersion = setupConnection (masterDbConnection);
						}
						catch (Exception e)
						{
							// Connection errors are logged with the URL and rethrown to the
							// pass-level catch, which sleeps and retries.
							daemon.log ("SLAVE(" + threadIdSuffixString + "): Could not connect to master at " + sql_master_url + "!");
							throw e;
						}
						
						// Slave
						String slaveVersion;
						try
						{
							slaveDbConnection = DriverManager.getConnection (
								sql_slave_url, sql_properties);
							slaveVersion = setupConnection (slaveDbConnection);
						}
						catch (Exception e)
						{
							daemon.log ("SLAVE(" + threadIdSuffixString + "): Could not connect to slave at " + sql_slave_url + "!");
							throw e;
						}
						
						// Check versions
						if (!masterVersion.equals (slaveVersion))
							throw new Exception ("Master (" + masterVersion + ") and slave (" + slaveVersion + ") database versions differ!");
						
						// ### Slave database prepared statements ###
						PreparedStatement slavePendingTransactionsCount = slaveDbConnection.prepareStatement (
						  "select count(*) from local_replication_log where status = 0");
						// Distinct timestamps, oldest first, define the blocks; every entry of a
						// block is processed before the next block starts.
						PreparedStatement slaveNextTimestamp = slaveDbConnection.prepareStatement (
						  "select distinct \"timestamp\" from local_replication_log where status = 0 order by timestamp");
						PreparedStatement slavePendingTransactions = slaveDbConnection.prepareStatement (
						  "select id, row_id, table_name, \"timestamp\", status from local_replication_log " +
						  "where status = 0 and \"timestamp\" = ? order by timestamp, id");
						PreparedStatement slavePendingTransactionKeys = slaveDbConnection.prepareStatement (
						  "select column_name, column_value from local_replication_log_keys where log_id = ?");
						// Sets status 1 (done) on every log entry with this row_id and table_name.
						// cleanUpReplicationLog later deletes entries with that status.
						PreparedStatement setSlaveReplicationLogStatus = slaveDbConnection.prepareStatement (
						  "update local_replication_log set status = ? where row_id = ? and table_name = ?");
						
						// ### Master database prepared statements ###
						PreparedStatement masterPendingTransactionsCount = masterDbConnection.prepareStatement (
						  "select count(*) from master_replication_log where status = 0 and id_suffix = ?");
						// The same queries as on the slave, limited by id_suffix to entries queued
						// for this client.
						PreparedStatement masterNextTimestamp = masterDbConnection.prepareStatement (
						  "select distinct \"timestamp\" from master_replication_log where status = 0 and id_suffix = ? " + 
						  "order by timestamp");
						PreparedStatement masterPendingTransactions = masterDbConnection.prepareStatement (
						  "select id, row_id, table_name, \"timestamp\", status from master_replication_log "  +
						  "where status = 0 and id_suffix = ? and \"timestamp\" = ? order by \"timestamp\", id");
						// Like the slave update, this marks every pending entry of the row for
						// this client, not only one id.
						PreparedStatement setMasterReplicationLogStatus = masterDbConnection.prepareStatement (
						  "update master_replication_log set status = ? where row_id = ? and id_suffix = ? and table_name = ?");
						// Supplies ids for the log entries queued below for the other clients.
						PreparedStatement sequence = masterDbConnection.prepareStatement (
						  "select nextval('master_replication_log_id_seq')");
						PreparedStatement masterReplicationLogInsertStatement = masterDbConnection.prepareStatement (
						  "insert into master_replication_log " +
						  "(id, id_suffix, \"timestamp\", status, table_name, row_id) " +
						  "values (?, ?, ?, 0, ?, ?)");
						PreparedStatement masterReplicationLogKeysInsertStatement = masterDbConnection.prepareStatement (
						  "insert into master_replication_log_keys (log_id, column_name, column_value) values (?, ?, ?)");
						PreparedStatement masterTransactionPrimaryKeys = masterDbConnection.prepareStatement (
						  "select column_name, column_value from master_replication_log_keys where log_id = ?");
						
						// SLAVES TO MASTER REPLICATION
						if (daemon.opts_slaves_to_master.get (threadClientId))
						{
							try
							{
								slavesMaded = 0;
								masterMaded = 0;
								
								// Committing ends the open transaction, so the DEFERRED setting,
								// which PostgreSQL keeps only until the transaction ends, applies
								// to the transaction that does the copying.
								commit (slaveDbConnection);
								// Deferrable constraints are then checked at commit, so rows can
								// be written in log order even if a referenced row arrives later
								// in the same transaction.
								slaveDbConnection.createStatement ().execute ("SET CONSTRAINTS ALL DEFERRED");
								commit (masterDbConnection);
								masterDbConnection.createStatement ().execute ("SET CONSTRAINTS ALL DEFERRED");
								
								
								// Check count of pending transactions
								ResultSet res = slavePendingTransactionsCount.executeQuery ();
								res.next ();
								// The total is used only for the progress percentages in the log.
								Long cnt = res.getLong (1);
								daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Replicating " + cnt.toString () + " rows");
								
								// Replicate in blocks by timestamp
								ResultSet tsRes = slaveNextTimestamp.executeQuery ();
								// Timestamp of the previous block, used by the grouping-delay
								// commit; null for the first block.
								Timestamp prevts = null;
								
								while (tsRes.next ())
								{
									Timestamp ts = tsRes.getTimestamp (1);
									daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Replicating block " + ts.toString ());
									
									// Slave replication log
									slavePendingTransactions.clearParameters ();
									slavePendingTransactions.setTimestamp (1, ts);
									ResultSet rowLogRes1 = slavePendingTransactions.executeQuery ();
									doneLog.clear ();
									// The pause flag is checked before each entry so a pause stops
									// the block midway; the block is then rolled back below.
									while (rowLogRes1.next () && !daemon.pauseFlags.get (threadClientId))
									{
										slavesMaded++;
										// e.g. the 3rd entry of 12 pending gives 25 %; the total
										// counts every pending entry, including skipped duplicates
										// and db_info entries.
										Float percentDone = (float)slavesMaded / (float)cnt * 100.f;

										long id = rowLogRes1.getLong ("id");
										String row_id = rowLogRes1.getString ("row_id");
										String table_name = rowLogRes1.getString ("table_name");
										// db_info entries are only marked done, never copied or
										// queued for other clients, so each database keeps its own
										// version row; they still count in slavesMaded.
										if (table_name.equals ("db_info"))
										{
											setSlaveReplicationLogStatus.clearParameters ();
											setSlaveReplicationLogStatus.setInt (1, 1);
											setSlaveReplicationLogStatus.setString (2, row_id);
											setSlaveReplicationLogStatus.setString (3, table_name);
											setSlaveReplicationLogStatus.execute ();
											continue;
										}

										// Set.add returns false for a repeat, so a row logged
										// several times in one block is copied once; the earlier
										// status update already marked all its entries.
										if (!doneLog.add (row_id + "-" + table_name))
										{
											daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Already replicated row_id " 
											  + row_id + " id " + id + " in this transaction, skipping row " + String.valueOf (slavesMaded) + " of " + cnt.toString () + " (" + percentDone.intValue () + " %)");
											continue;
										}
										
										slavePendingTransactionKeys.clearParameters ();
										slavePendingTransactionKeys.setLong (1, id);
										ResultSet primaryKeys = slavePendingTransactionKeys.executeQuery ();
										
										daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Replicating row_id " 
										  + row_id + " id " + id + " row " + String.valueOf (slavesMaded) + " of " + cnt.toString () + " (" + percentDone.intValue () + " %)");
										try
										{
											// Identical master and slave URLs mean one database,
											// so copying is skipped, but the entry is still marked
											// done and queued for the others.
											if (!sql_master_url.equals (sql_slave_url))
												copyData (slaveDbConnection, masterDbConnection, table_name, row_id, primaryKeys, "SLAVE(" + threadIdSuffixString + ")->MASTER: ");
											// Marking by row_id and table_name also sets status 1
											// on this row's pending entries in later blocks, so
											// those blocks in the same pass do not copy it again.
											setSlaveReplicationLogStatus.clearParameters ();
											setSlaveReplicationLogStatus.setInt (1, 1);
											setSlaveReplicationLogStatus.setString (2, row_id);
											setSlaveReplicationLogStatus.setString (3, table_name);
											setSlaveReplicationLogStatus.execute ();
										}
										catch (Exception E)
										{
											daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Error replicating record " + row_id);
											throw E;
										}
										
										// Each other client gets its own master log entry with
										// this block's timestamp, so the row moves on from the
										// master in that client's master-to-slave step; this
										// client is skipped because its slave already has the row.
										for (Integer client_id : daemon.rep_clients.keySet ())
										{
											if (client_id.equals (threadClientId)) continue;
											
											// Here id_suffix must be held as an Integer in the
											// map, or the cast throws.
											Integer idSuffix = (Integer) daemon.rep_clients.get (client_id).get ("id_suffix");
											
											ResultSet res_masterReplicationLogId = sequence.executeQuery ();
											if (!res_masterReplicationLogId.next ())
												throw new Exception ("Error obtaining master_replication_log_id_seq sequence");
											
											// The keys are queried again for each client because
											// copyData and earlier iterations consumed the
											// previous result set.
											slavePendingTransactionKeys.clearParameters ();
											slavePendingTransactionKeys.setLong (1, id);
											primaryKeys = slavePendingTransactionKeys.executeQuery ();
											
											Long masterReplicationLogId = res_masterReplicationLogId.getLong (1);
											
											masterReplicationLogInsertStatement.clearParameters ();
											masterReplicationLogInsertStatement.setLong (1, masterReplicationLogId);
											masterReplicationLogInsertStatement.setInt (2, idSuffix);
											masterReplicationLogInsertStatement.setTimestamp (3, ts);
											masterReplicationLogInsertStatement.setString (4, table_name);
											masterReplicationLogInsertStatement.setString (5, row_id);
											masterReplicationLogInsertStatement.execute ();
											
											while (primaryKeys.next ())
											{
												masterReplicationLogKeysInsertStatement.clearParameters ();
												masterReplicationLogKeysInsertStatement.setLong (1, masterReplicationLogId);
												masterReplicationLogKeysInsertStatement.setString (2, primaryKeys.getString (1));
												masterReplicationLogKeysInsertStatement.setString (3, primaryKeys.getString (2));
												masterReplicationLogKeysInsertStatement.execute ();
												
											}
										}
									}
									
									// On pause, the else branch rolls both databases back to the
									// last commit, so uncommitted entries keep status 0 and are
									// redone later, and closes them; the second close in finally
									// has no effect, as JDBC allows.
									if (!daemon.pauseFlags.get (threadClientId))
									{
										// Commit data
										if (daemon.opts_commits.get (threadClientId) && prevts != null) {
											// Mid-loop commits need opts_commits and a grouping
											// delay, and this block must be more than that many
											// seconds after the previous one; e.g. delay 5 with
											// blocks at 10:00:00 and 10:00:07 commits after the
											// second, as 10:00:05 < 10:00:07. Otherwise work
											// builds up until the commit after the loop.
											if ((daemon.opts_transaction_grouping_delay != null) && (prevts.getTime () + daemon.opts_transaction_grouping_delay * 1000 < ts.getTime())) {
												// The master commits before the slave, so copied
												// data is stored before the slave log records it as
												// done; if the second commit fails, the entries stay
												// pending and are copied again, which copyData turns
												// into updates.
												commit (masterDbConnection);
												commit (slaveDbConnection);
												daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: commiting.");
											}
										}
									}
									else {
										// rollback
										masterDbConnection.rollback();
										slaveDbConnection.rollback();
										masterDbConnection.close();
										slaveDbConnection.close();
										daemon.log ("Aborting run...");
										break;
									}
									prevts = ts;
								}
								
								
								// A pause ends the pass here, skipping the master-to-slave
								// direction and the final commits.
								if (daemon.pauseFlags.get (threadClientId))
									break replicationRun;
								
								if (slavesMaded > 0)
									daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Run done, " + String.valueOf (slavesMaded) + " rows copied to master.");
								
								// Commit data
								commit (masterDbConnection);
								// Same order as in the loop. The slave log is cleaned only after a
								// pass that found no slave entries, so deleting done entries never
								// shares a pass with copying.
								commit (slaveDbConnection);
								
								// Clean up the replication log
								// Clean up the slave replication log with statuses
								if (slavesMaded == 0)
									cleanUpReplicationLog (slaveDbConnection);
							}
							catch (Exception E)
							{
								E.printStackTrace ();
								daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Could not commit replication to master", E);
								
								// Rollback
								try
								{
									// Both databases are rolled back so neither keeps half a pass;
									// the error then goes on to the pass-level catch.
									masterDbConnection.rollback ();
									slaveDbConnection.rollback ();
									daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Rolled back both databases successfully");
								}
								catch (Exception ex)
								{
									ex.printStackTrace ();
									daemon.log ("SLAVE(" + threadIdSuffixString + ")->MASTER: Rollback failed, probably lost connection, database should do the proper thing.", E);
								}
								
								// Escalate exception
								throw E;
							}
						}
						
						// MASTER TO SLAVES REPLICATION
						if (daemon.opts_master_to_slaves.get (threadClientId))
						{
							// The same steps as slave-to-master, reversed: master log entries for
							// this client's id_suffix are the source and the slave receives the
							// rows, with no db_info skip and no fan-out.
							try
							{
								commit (slaveDbConnection);
								slaveDbConnection.createStatement ().execute ("SET CONSTRAINTS ALL DEFERRED");
								commit (masterDbConnection);
								masterDbConnection.createStatement ().execute ("SET CONSTRAINTS ALL DEFERRED");
								
								// Check count of pending transactions for this slave
								masterPendingTransactionsCount.clearParameters ();
								masterPendingTransactionsCount.setLong (1, threadIdSuffix);
								ResultSet res = masterPendingTransactionsCount.executeQuery ();
								res.next ();
								Long cnt1 = res.getLong (1);
								daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Replicating " + cnt1.toString () + " rows");
								
								masterNextTimestamp.clearParameters ();
								masterNextTimestamp.setLong (1, threadIdSuffix);
								ResultSet tsRes = masterNextTimestamp.executeQuery ();
								Timestamp prevts = null;
								
								while (tsRes.next ())
								{
									Timestamp ts = tsRes.getTimestamp (1);
									daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Replicating " + ts.toString ());

									// Master replication log
									masterPendingTransactions.clearParameters ();
									masterPendingTransactions.setLong (1, threadIdSuffix);
									masterPendingTransactions.setTimestamp (2, ts);
									ResultSet rowLogRes1 = masterPendingTransactions.executeQuery ();
									doneLog.clear ();
									while (rowLogRes1.next () && !daemon.pauseFlags.get (threadClientId))
									{
										masterMaded++;
										Float percentDone = (float)masterMaded / (float)cnt1 * 100.f;
										long id = rowLogRes1.getLong ("id");
										String row_id = rowLogRes1.getString ("row_id");
										String table_name = rowLogRes1.getString ("table_name");
										
										if (!doneLog.add (row_id + "-" + table_name))
										{
											daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Already replicated row_id " 
											  + row_id + " id " + id + " in this transaction, skipping row " + String.valueOf (masterMaded) + " of " + cnt1.toString () + " (" + percentDone.intValue () + " %)");
											continue;
										}

										masterTransactionPrimaryKeys.clearParameters ();
										masterTransactionPrimaryKeys.setLong (1, id);
										ResultSet primaryKeys = masterTransactionPrimaryKeys.executeQuery ();

										daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Replicating " 
										  + row_id + " id " + id + " row " + String.valueOf (masterMaded) + " of " + cnt1.toString () + " (" + percentDone.intValue () + " %)");
										try
										{
											// Skipped for identical URLs as above; marking by
											// row_id, id_suffix and table_name also covers this
											// row's later blocks for this client.
											if (!sql_master_url.equals (sql_slave_url))
												copyData (masterDbConnection, slaveDbConnection, table_name, row_id, primaryKeys, "MASTER->SLAVE(" + threadIdSuffixString + "): ");
											setMasterReplicationLogStatus.clearParameters ();
											setMasterReplicationLogStatus.setInt (1, 1);
											setMasterReplicationLogStatus.setString (2, row_id);
											setMasterReplicationLogStatus.setLong (3, threadIdSuffix);
											setMasterReplicationLogStatus.setString (4, table_name);
											setMasterReplicationLogStatus.execute ();
										}
										catch (Exception E)
										{
											daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Error replicating record " + row_id);
											throw E;
										}
									}
									
									// Commits
									if (!daemon.pauseFlags.get (threadClientId))
									{
										// The same grouping rule as above, but the slave, now the
										// destination, commits before the master log.
										if (daemon.opts_commits.get (threadClientId) && prevts != null)
										{
											if ((daemon.opts_transaction_grouping_delay != null) && (prevts.getTime () + daemon.opts_transaction_grouping_delay *1000 < ts.getTime())) {
												commit (slaveDbConnection);
												commit (masterDbConnection);
												daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): commiting");
											}
										}
									}
									else // rollback
									{
										slaveDbConnection.rollback ();
										masterDbConnection.rollback ();
										slaveDbConnection.close ();
										masterDbConnection.close ();
										daemon.log ("Aborting run...");
										break;
									}
									prevts = ts;
								}
								
								// A pause ends the pass before the final commits.
								if (daemon.pauseFlags.get (threadClientId))
								{
									break replicationRun;
								}						
								
								if (masterMaded > 0)
									daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Run done, " + String.valueOf (masterMaded) + " rows copied to slave.");
								
								// Commit results
								commit (slaveDbConnection);
								// Slave data first, then the master log statuses, matching the
								// order in the loop.
								commit (masterDbConnection);
							}
							catch (Exception E)
							{
								E.printStackTrace ();
								daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Could not commit replication to slave", E);

								// Rollback
								try
								{
									masterDbConnection.rollback ();
									slaveDbConnection.rollback ();
									daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Rolled back both databases successfully");
								}
								catch (Exception ex)
								{
									ex.printStackTrace ();
									daemon.log ("MASTER->SLAVE(" + threadIdSuffixString + "): Rollback failed, probably lost connection, database should do the proper thing.", ex);
								}
								
								// Escalate exception
								throw E;
							}
						}
						
						// continue starts the next pass right after the finally closes the
						// connections; a pass that moved nothing, was paused or failed falls
						// through to the sleep.
						if (!daemon.pauseFlags.get (threadClientId) && (masterMaded != 0 || slavesMaded != 0))
							continue;
					}
					catch (Exception E)	
					{
						// Errors from either direction or from connecting land here; the pass is
						// dropped and the thread sleeps as after an idle pass.
						E.printStackTrace ();
						daemon.log ("SLAVE(" + threadIdSuffixString + "): One of the databases (see exception backtrace) threw an error, sleeping and retrying...", E);
					}
					finally
					{
						try
						{
							// Null only until the first connection attempt that succeeds.
							if (slaveDbConnection != null)
							{
								slaveDbConnection.close ();
								daemon.log ("Closing leftover slave connection");
							}
							if (masterDbConnection != null)
							{
								masterDbConnection.close ();
								daemon.log ("Closing leftover master connection");
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace ();
							daemon.log ("SLAVE(" + threadIdSuffixString + "): Database connections could not be closed.", ex);
						}
					}
					// In sequential mode the thread exits after a pass that moved nothing, failed
					// or was paused, instead of sleeping.
					if (daemon.opts_sequential_operation) break threadLoop;
					
					// sleep_interval is held as text in seconds and must parse as an integer; e.g.
					// "30" gives a 30000 ms sleep.
					Integer sleepInterval = Integer.valueOf ((String)daemon.rep_clients.get (threadClientId).get ("sleep_interval"));
					daemon.log ("SLAVE(" + threadIdSuffixString + "): Sleeping for " + sleepInterval.toString () + " seconds");
					Thread.sleep (sleepInterval.longValue () * 1000L);
					// Leaving the inner loop returns to the outer one, which rechecks shutdown and
					// the pause flag before the next pass.
					break;
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt only cuts the sleep short; the loop goes on unless daemon.shutdown
				// is set.
				daemon.log ("Thread " + threadIdSuffixString + " " + this.toString () + " interrupted.");
			}
		}
		daemon.log ("Client thread " + threadIdSuffixString + " " + this.toString () + " exiting.");
	}




	// ### HELPER FUNCTIONS
	
	private void commit (Connection conn) throws SQLException
	{
		// Each commit first runs delete_orphaned_orderlines() in the same transaction, so whatever
		// that function changes is committed with the replicated data; if it fails, the commit is
		// never reached.
		conn.createStatement ().execute ("SELECT delete_orphaned_orderlines()");
		conn.commit ();
	}
	
	/**
	 * Prepares a fresh connection for a pass and returns its db_info version for the master-slave
	 * comparison.
	 */
	private String setupConnection (Connection conn) throws SQLException
	{
		// The level is fetched before auto-commit is turned off and applies to the transactions
		// that follow.
		int transactionIsolationLevel = TransactionIsolationLevelProvider.getInstance (conn).getLevel ();
		conn.setAutoCommit (false);
		conn.setTransactionIsolation (transactionIsolationLevel);
		// The third argument false keeps the setting for the whole session, not just the
		// transaction, so it outlasts the commit below.
		conn.createStatement ().execute ("select set_config('quasara.replication_thread', 't', 'f')");
		
		ResultSet rset = conn.createStatement ().executeQuery ("select version from db_info");
		// If db_info has no row, next returns false and getString throws, which run reports as a
		// failed connection.
		rset.next ();
		String version = rset.getString ("version");
		// Committing ends the read transaction, so the pass starts in a new one.
		commit (conn);
		
		return version;
	}
	
	// Doubles single quotes so a key value can be embedded in a string literal
	private static String escapeLiteral (String value)
	{
		// A null value stays null, and StringBuilder.append writes it as the text null, so
		// copyData compares against the literal 'null'.
		return value == null ? null : value.replace ("'", "''");
	}
	
	// Wraps a table or column name in double quotes, doubling any embedded double quotes
	private static String quoteIdentifier (String name)
	{
		// String.valueOf turns a null name into the text null; e.g. my"col becomes "my""col".
		return "\"" + String.valueOf (name).replace ("\"", "\"\"") + "\"";
	}
}
