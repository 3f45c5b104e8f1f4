/*
 * Runs one replication session of a client database against its master over a socket, sending
 * local unsent changes up and then applying the master's changes. run drives a fixed exchange: a
 * greeting, an id suffix and schema version check, an optional upload of slave packets, an
 * optional download of master packets, and then a goodbye. Uploads are built from
 * audit.local_replication_log rows with status 0, grouped into transactions by timestamp through
 * getRemainingTransactionTimestamps, createReplicationTransaction and fillRows. markProcessed sets
 * those rows' status to 1, and the database connection is opened partway through the session and
 * closed when run ends.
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
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedList;

import si.quasara.common.Pair;

public class ConnectionToMaster extends ReplicationConnection {
  
  private ReplicationClientProgress clientProgress;
  
  public ConnectionToMaster(String dsn, Socket socket, ReplicationClientProgress clientProgress,
      int maxPacketsPerConnection, SchemaInfo schemaInfo, Timeouts timeouts) {
    super(dsn, socket, maxPacketsPerConnection, timeouts, schemaInfo);
    this.clientProgress = clientProgress;
  }
  
  public SchemaInfo getSchemaInfo() {
    return schemaInfo;
  }
  
  public void run() {
    try {
      try {
        socket.setKeepAlive(true);
        // The initial timeout covers only the greeting; it is replaced by the default timeout once
        // the master has answered.
        socket.setSoTimeout(timeouts.getInitialConnectionTimeout());
        
        outputStream = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        sendCommand("WELL HELLO!");

        // The input stream is created only after the output stream exists and the greeting is
        // sent, because the ObjectInputStream constructor blocks until it reads the peer's stream
        // header.
        inputStream = new ObjectInputStream(socket.getInputStream());
        if (!inputStream.readUTF().equals("HELLO!")) {
          throw new ReplicationException("Invalid greeting.");
        }
        socket.setSoTimeout(timeouts.getDefaultTimeout());

        // send id suffix and database version to server
        // to see if databases are compatible
        outputStream.writeInt(schemaInfo.getIdSuffix());
        outputStream.writeInt(schemaInfo.getDatabaseVersion());
        outputStream.flush();
        checkMessageOK(inputStream.readUTF(), "Database checks failed");
        
        // An unexpected reply is only logged; the session then goes on as if the master had sent
        // SKIPSLAVEPACKETS.
        String msg = inputStream.readUTF();
        if (!"GETSLAVEPACKETS".equals(msg)
            && !"SKIPSLAVEPACKETS".equals(msg)) {
          LOG.error("Protocol error before sending master packets: " + msg);
        }
        // The connection is opened before either branch because both uploading and applying master
        // packets use it.
        openDbConnection();
        if ("GETSLAVEPACKETS".equals(msg)) {
          sendCommand("OK");
          sendPackets(clientProgress);
        } else {
          sendCommand("OK");
        }
        
        sendCommand("GETMASTERPACKETS");
        msg = inputStream.readUTF();
        if ("SKIPMASTERPACKETS".equals(msg)) {
          LOG.debug("Skip_master_to_slaves=true, not downloading packets");
        } else {
          checkMessageOK(msg, "Receive master packets");            
          receiveAndProcessPackets(clientProgress);
          checkMessageOK(inputStream.readUTF(), "Read all master packets");
        }

        sendCommand("BYE!");
      } catch (java.io.IOException e) {
        LOG.error("Master connection error", e);
      } catch (SQLException e) {
        LOG.error("Client DB error", e);
      } catch (ReplicationException e) {
        LOG.error("Error on master", e);
      } catch (Exception e) {
        LOG.error("Error preparing packet", e);
      } finally {
        if (conn != null) {
          try {
            conn.close();
          } catch (SQLException e) {
            LOG.error("Closing DB connection", e);
          }
        }
      }
    } catch (Exception e) {
      LOG.error("Uncaught exception", e);
    }
  }

  @Override
  public ReplicationTransaction createReplicationTransaction(Timestamp timestamp) throws SQLException, IOException {
    LOG.info("Creating slave packet for transaction " + timestamp);
    ReplicationTransaction transaction = new ReplicationTransaction(schemaInfo.getIdSuffix(), schemaInfo.getDatabaseVersion(), timestamp);
    fillRows(transaction, timestamp);
    return transaction;
  }

  /**
   * Adds one row per unsent log entry of the given timestamp, in audit_id order. Entries for which
   * createReplicationRow returns null are skipped, and the transaction is stamped with the local
   * id suffix before finishRows.
   */
  public void fillRows(ReplicationTransaction transaction, Timestamp timestamp) throws SQLException, IOException {
    PreparedStatement query = conn.prepareStatement("SELECT audit_id, table_name FROM audit.local_replication_log WHERE audit_transaction_timestamp = ? AND status = 0 ORDER BY audit_id");
    try {
      query.setTimestamp(1, timestamp);
      ResultSet res = query.executeQuery();
      while (res.next()) {
        ReplicationRow row = createReplicationRow(timestamp, res.getLong("audit_id"), res.getString("table_name"));
        if (row != null) {
          transaction.addRow(row);
        }
      }
      res.close();
    } finally {
      query.close();
    }
    transaction.setSourceIdSuffix(schemaInfo.getIdSuffix());
    transaction.finishRows();
  }

  @Override
  public LinkedList<Timestamp> getRemainingTransactionTimestamps() throws SQLException {
    Statement remainingStatement = conn.createStatement();
    ResultSet remainigRows = remainingStatement.executeQuery("SELECT audit_transaction_timestamp FROM audit.local_replication_log WHERE status = 0 GROUP BY audit_transaction_timestamp ORDER BY max(audit_id)");
    LinkedList<Timestamp> timestamps = new LinkedList<Timestamp>();
    while (remainigRows.next()) {
      timestamps.add(remainigRows.getTimestamp(1));
    }
    remainigRows.close();
    remainingStatement.close();
    return timestamps;
  }
  
  /**
   * Rejects a transaction whose source is this database before the inherited checks run.
   */
  protected void checkTransaction(ReplicationTransaction transaction) {
    if (transaction.getSourceIdSuffix() == schemaInfo.getIdSuffix()) {
      // packets originating from current database should never be received from master!
      throw new ReplicationException("Packet loop detected: received a packet originating from local database - configuration mismatch?");
    }
    super.checkTransaction(transaction);
  }
  
  /**
   * The source id suffix is ignored; the row is applied the same way whatever its origin.
   */
  public void processRow(ReplicationRow row, int sourceIdSuffix) throws SQLException {
    processRow(row);
  }

  /**
   * Sets status 1 on each log entry of the transaction, matched by audit_id, table name and
   * timestamp, and sends the updates in batches of 10000.
   */
  public void markProcessed(ReplicationTransaction transaction) throws SQLException {
    PreparedStatement updateReplicationLogStatus = conn.prepareStatement("UPDATE audit.local_replication_log SET status = 1 WHERE audit_id = ? AND table_name = ? AND audit_transaction_timestamp = ?");
    int i = 0;
    for (Pair<Long, String> entry : transaction.getProcessingData()) { 
      updateReplicationLogStatus.setLong(1, entry.getFirst());
      updateReplicationLogStatus.setString(2, entry.getSecond());
      updateReplicationLogStatus.setTimestamp(3, transaction.getTransactionTimestamp());
      updateReplicationLogStatus.addBatch();
      updateReplicationLogStatus.clearParameters();
      i++;
      // With 25000 entries the batch runs at 10000 and 20000, and the last 5000 go in the final
      // call below; with exactly 10000 entries or none, the final call is skipped.
      if (i % 10000 == 0) {
        updateReplicationLogStatus.executeBatch();
      }
    }
    if (i % 10000 != 0) {
      updateReplicationLogStatus.executeBatch();
    }
    updateReplicationLogStatus.close();
  }

}
