/*
 * Runs one slave session as a fixed dialogue. First comes the handshake: the greeting, then checks
 * of the slave id and schema version, then a per-slave lock from the daemon. After that the
 * slave's packets come in, this master's queued packets go out, and the session ends with a
 * goodbye. Incoming rows pass through processRow, which applies them, copies them into the audit
 * table and fans them out in master_replication_log. Outgoing transactions are built from rows
 * queued there for this slave, and markProcessed marks them sent. Any failure flags the daemon and
 * is logged, and the finally block releases the lock, the database connection and the socket.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;

import si.quasara.common.Pair;

/**
 * The master's side of one slave connection, the counterpart of ConnectionToMaster: it takes the
 * slave's packets, applies them and logs them for the other slaves, then sends the packets logged
 * for this slave in audit.master_replication_log.
 */
public class ConnectionToClient extends ReplicationConnection {

  /**
   * This object is shared with other connections. It holds the per-slave locks and the error flag
   * that is set on failure.
   */
  private ReplicationMasterDaemon daemon;

  public ConnectionToClient(String dsn, Socket socket, SchemaInfo schemaInfo, int maxPacketsPerConnection,
      Timeouts timeouts, ReplicationMasterDaemon daemon) {
    super(dsn, socket, maxPacketsPerConnection, timeouts, schemaInfo);
    this.daemon = daemon;
  }

  public void run() {
    // Records whether this thread took the slave's lock, so the finally block unlocks only a lock
    // it actually holds.
    boolean locked = false;
    try {
      socket.setKeepAlive(true);
      // A separate first timeout covers the handshake. After HELLO! is sent, the default timeout
      // applies.
      socket.setSoTimeout(timeouts.getInitialConnectionTimeout());

      // The ObjectInputStream constructor reads the serialization stream header, so the slave must
      // write its header before this line can return.
      inputStream = new ObjectInputStream(socket.getInputStream());
      outputStream = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      if (!"WELL HELLO!".equals(inputStream.readUTF())) {
        throw new ReplicationException("Invalid greeting from " + getRemoteAddress());
      }
      sendCommand("HELLO!");
      socket.setSoTimeout(timeouts.getDefaultTimeout());

      int idSuffix = inputStream.readInt();
      int databaseVersion = inputStream.readInt();
      // The slave is told the reason before the exception ends the session, so it can report the
      // reason itself.
      if (!schemaInfo.getIdSuffixes().contains(idSuffix)) {
        sendCommand("Unknown replication slave " + idSuffix);
        throw new ReplicationException("Unknown replication slave " + idSuffix + " from " + getRemoteAddress());
      }
      if (databaseVersion != schemaInfo.getDatabaseVersion()) {
        sendCommand("Master database is version " + schemaInfo.getDatabaseVersion() + ", slave is " + databaseVersion);
        throw new ReplicationException("Slave " + idSuffix + " has database version " + databaseVersion);
      }
      // A ReplicationException from createConnectionLock is forwarded to the slave as a command
      // and rethrown. This leaves locked false, so the finally block does not unlock.
      try {
        daemon.createConnectionLock(idSuffix, this);
      } catch (ReplicationException e) {
        sendCommand(e.getMessage());
        throw e;
      }
      locked = true;
      remoteIdSuffix = idSuffix;
      // The database connection is opened only for a slave that has been accepted and locked.
      openDbConnection();
      sendCommand("OK");

      sendCommand("GETSLAVEPACKETS");
      // The slave's packets are taken first, so the rows it sends are logged for the other slaves
      // before this master's outgoing list is read.
      checkMessageOK(inputStream.readUTF(), "Slave " + remoteIdSuffix + " not ready to send packets");
      receiveAndProcessPackets(new NoopReplicationClientProgress());

      String msg = inputStream.readUTF();
      if (!"GETMASTERPACKETS".equals(msg)) {
        throw new ReplicationException("Protocol error before sending master packets: " + msg);
      }
      // A slave flagged to skip gets no master packets, and distributeLocalLog is not run for its
      // connection.
      if (schemaInfo.isSkipMasterToSlave(remoteIdSuffix)) {
        sendCommand("SKIPMASTERPACKETS");
      } else {
        sendCommand("OK");
        distributeLocalLog();
        sendPackets(new NoopReplicationClientProgress());
        sendCommand("OK");
      }
      // A missing BYE! is turned into a non-OK message, so checkMessageOK fails on it the same way
      // as on other protocol errors.
      checkMessageOK("BYE!".equals(inputStream.readUTF()) ? "OK" : "no goodbye", "Slave " + remoteIdSuffix);
    } catch (Exception e) {
      daemon.setErrorDetected(true);
      LOG.error("Replication with " + getRemoteAddress() + " (" + remoteIdSuffix + ") failed", e);
    } finally {
      if (locked) {
        daemon.unlockConnection(remoteIdSuffix);
      }
      try {
        if (conn != null) {
          conn.close();
        }
        // Closing the socket also ends the object streams built on it.
        socket.close();
      } catch (Exception e) {
        LOG.error("Closing connection", e);
      }
    }
  }

  /**
   * Logs the master's own changes (local_replication_log) for every slave that takes master
   * packets. The log is locked first, so that two connections don't log the same rows twice.
   */
  private void distributeLocalLog() throws SQLException {
    // This commit ends any open transaction, so the table lock is taken in a fresh one and held
    // until the final commit.
    conn.commit();
    // EXCLUSIVE mode still allows plain SELECTs but blocks other writers and other EXCLUSIVE
    // lockers until commit.
    conn.createStatement().execute("LOCK TABLE audit.local_replication_log IN EXCLUSIVE MODE");
    // This is a cross join. Each unsent local row becomes one entry for each slave not flagged to
    // skip, with this master as the source and status 0. For example, 3 unsent rows and 2 such
    // slaves give 6 entries.
    PreparedStatement insert = conn.prepareStatement("INSERT INTO audit.master_replication_log "
        + "SELECT l.audit_id, l.audit_transaction_timestamp, l.table_name, ?, s.id_suffix, 0 "
        + "FROM audit.local_replication_log l, audit.replication_slaves s "
        + "WHERE l.status = 0 AND s.skip_master_to_slave IS NOT TRUE");
    insert.setInt(1, schemaInfo.getIdSuffix());
    insert.executeUpdate();
    insert.close();
    // The lock keeps new status-0 rows from appearing between the insert and this update, so only
    // the rows just distributed are marked.
    conn.createStatement().executeUpdate("UPDATE audit.local_replication_log SET status = 1 WHERE status = 0");
    conn.commit();
  }

  @Override
  protected ReplicationTransaction createReplicationTransaction(Timestamp timestamp) throws SQLException, IOException {
    LOG.info("Creating packet for slave " + remoteIdSuffix + ", transaction " + timestamp);
    ReplicationTransaction transaction = new ReplicationTransaction(schemaInfo.getIdSuffix(), remoteIdSuffix,
        schemaInfo.getDatabaseVersion(), timestamp);
    // The rows of one transaction come in audit_id order. source_id_suffix is set for each row, so
    // the transaction ends up with the last row's source.
    PreparedStatement query = conn.prepareStatement("SELECT audit_id, table_name, source_id_suffix FROM audit.master_replication_log "
        + "WHERE audit_transaction_timestamp = ? AND destination_id_suffix = ? AND status = 0 ORDER BY audit_id");
    query.setTimestamp(1, timestamp);
    query.setInt(2, remoteIdSuffix);
    ResultSet res = query.executeQuery();
    while (res.next()) {
      transaction.setSourceIdSuffix(res.getInt("source_id_suffix"));
      ReplicationRow row = createReplicationRow(timestamp, res.getLong("audit_id"), res.getString("table_name"));
      // createReplicationRow may return null, and such a row is left out of the packet.
      if (row != null) {
        transaction.addRow(row);
      }
    }
    res.close();
    query.close();
    transaction.finishRows();
    return transaction;
  }

  @Override
  protected LinkedList<Timestamp> getRemainingTransactionTimestamps() throws SQLException {
    // Returns one timestamp for each pending transaction for this slave, ordered by its highest
    // audit_id rather than by time.
    PreparedStatement query = conn.prepareStatement("SELECT audit_transaction_timestamp FROM audit.master_replication_log "
        + "WHERE destination_id_suffix = ? AND status = 0 GROUP BY audit_transaction_timestamp ORDER BY max(audit_id)");
    query.setInt(1, remoteIdSuffix);
    ResultSet res = query.executeQuery();
    LinkedList<Timestamp> timestamps = new LinkedList<Timestamp>();
    while (res.next()) {
      timestamps.add(res.getTimestamp(1));
    }
    res.close();
    query.close();
    return timestamps;
  }

  /**
   * Applies the slave's row, keeps it in the master's audit table and logs it for every other
   * slave that takes master packets.
   */
  @Override
  void processRow(ReplicationRow row, int sourceIdSuffix) throws SQLException {
    // The row is applied before it is recorded, so a failure while applying it throws before any
    // audit or log entry is written.
    processRow(row);

    // The table name is quoted, with embedded quotes doubled, because it cannot be a bind
    // parameter. Four fixed columns come first, so column i binds at position i + 5. With 3
    // columns, column 0 binds at 5 and column 2 at 7.
    PreparedStatement audit = conn.prepareStatement("INSERT INTO audit.\"" + row.tableName.replace("\"", "\"\"")
        + "\" VALUES (?, ?, ?, ?" + (row.columns.length > 0 ? ", " + valuesList(row.columns.length) : "") + ")");
    audit.setLong(1, row.auditId);
    audit.setTimestamp(2, row.transactionTimestamp);
    audit.setString(3, row.getAction());
    audit.setString(4, row.sessionUser);
    for (int i = 0; i < row.columns.length; i++) {
      row.setColumn(i, audit, i + 5);
    }
    audit.execute();
    audit.close();

    // Writes one entry for each slave other than the source that is not flagged to skip, so a row
    // never goes back to the slave that sent it.
    PreparedStatement log = conn.prepareStatement("INSERT INTO audit.master_replication_log "
        + "SELECT ?, ?, ?, ?, id_suffix, 0 FROM audit.replication_slaves WHERE id_suffix <> ? AND skip_master_to_slave IS NOT TRUE");
    log.setLong(1, row.auditId);
    log.setTimestamp(2, row.transactionTimestamp);
    log.setString(3, row.tableName);
    log.setInt(4, sourceIdSuffix);
    log.setInt(5, sourceIdSuffix);
    log.execute();
    log.close();
  }

  @Override
  protected void markProcessed(ReplicationTransaction transaction) throws SQLException {
    // Matches each sent row by audit id, table and transaction timestamp for this slave only, so
    // other slaves' copies of the same row stay pending.
    PreparedStatement update = conn.prepareStatement("UPDATE audit.master_replication_log SET status = 1 "
        + "WHERE audit_id = ? AND table_name = ? AND audit_transaction_timestamp = ? AND destination_id_suffix = ?");
    for (Pair<Long, String> entry : transaction.getProcessingData()) {
      update.setLong(1, entry.getFirst());
      update.setString(2, entry.getSecond());
      update.setTimestamp(3, transaction.getTransactionTimestamp());
      update.setInt(4, remoteIdSuffix);
      update.addBatch();
    }
    // All of the transaction's rows are updated as one batch after the loop.
    update.executeBatch();
    update.close();
  }
}
