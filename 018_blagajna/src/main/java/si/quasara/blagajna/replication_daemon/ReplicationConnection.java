/*
 * Replicates audited table changes between two databases over a socket, and can act as either the
 * sending side or the receiving side. To send, sendPackets asks the subclass for pending
 * transaction timestamps, announces a count, waits for "OK", then writes each transaction built by
 * createReplicationTransaction, waits for its "OK" and marks it processed before committing. To
 * receive, receiveAndProcessPackets reads the count, acknowledges it, applies each transaction
 * through processTransaction and processRow, commits and replies "OK", or rolls back and sends an
 * error text. The constructor sets neither the streams nor conn, so a subclass must set them
 * before either exchange runs.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.postgresql.jdbc4.Jdbc4Array;

public abstract class ReplicationConnection implements Runnable {

    /**
     * Connection string handed to ReplicationUtils.getReplicationConnection by openDbConnection.
     */
    private String dsn;

    protected Socket socket;

    /**
     * Upper bound on transactions sent in one sendPackets call; any further pending ones are not
     * sent in that call.
     */
    private int maxPacketsPerConnection;

    protected Connection conn;

    final protected Logger LOG = Logger.getLogger(getClass());

    final protected static int MAX_PROCESSED_BATCH_SIZE = 10000;

    protected ObjectOutputStream outputStream;
    protected ObjectInputStream inputStream;

    /**
     * When null, log messages name the peer "master"; otherwise they show this number.
     */
    protected Integer remoteIdSuffix;

    /**
     * Supplies the per-transaction socket read timeout used while waiting for an acknowledgement,
     * and the default timeout restored afterwards.
     */
    protected Timeouts timeouts;

    protected SchemaInfo schemaInfo;

    public ReplicationConnection(String dsn, Socket s, int maxPacketsPerConnection, Timeouts timeouts, SchemaInfo schemaInfo) {
        this.dsn = dsn;
        this.socket = s;
        this.maxPacketsPerConnection = maxPacketsPerConnection;
        this.timeouts = timeouts;
        this.schemaInfo = schemaInfo;
    }

    /**
     * A missing JDBC driver ends the whole process with exit status -2 instead of throwing; SQL
     * errors still propagate.
     */
    protected void openDbConnection() throws SQLException {
        try {
            conn = ReplicationUtils.getReplicationConnection(dsn);
        } catch (ClassNotFoundException e) {
            LOG.error("PostgreSQL JDBC driver not found. Make sure classpath is set correctly.");
            System.exit(-2);
        }
    }

    public InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    /**
     * Any reply other than exactly "OK", including null, raises ReplicationException. The "ERROR:
     * ..." text sent by receiveAndProcessPackets is rejected here on the sending side.
     */
    public void checkMessageOK(String message, String detail) {
        if (!"OK".equals(message)) {
            throw new ReplicationException(detail + ": " + message);
        }
    }

    /**
     * The flush matters because the peer blocks in readUTF until these bytes arrive.
     */
    public void sendCommand(String message) throws IOException {
        outputStream.writeUTF(message);
        outputStream.flush();
    }

    /**
     * Loads the one audit row that matches both the audit id and the transaction timestamp, or
     * returns null when none matches. The table name is placed in the SQL unquoted.
     */
    protected ReplicationRow createReplicationRow(Timestamp timestamp, long auditId, String tableName) throws SQLException, IOException {
        PreparedStatement auditQuery = conn.prepareStatement("SELECT * FROM audit." + tableName + " WHERE audit_id = ? AND audit_transaction_timestamp = ?");
        auditQuery.setLong(1, auditId);
        auditQuery.setTimestamp(2, timestamp);
        ResultSet auditValues = auditQuery.executeQuery();
        if (!auditValues.next()) {
            auditQuery.close();
            return null;
        } else {
            String auditAction = auditValues.getString("audit_action");
            // normal columns
            java.util.List<Object> columnValues = new ArrayList<>();
            // Columns 1 to 4 are skipped; only columns 5 onward become row values, in result-set
            // order. For example, with 9 columns, indexes 5 to 9 give five values. processRow
            // indexes these values by the position of each name from schemaInfo.findColumns, so
            // the two orders must agree.
            for (int i = 5; i < auditQuery.getMetaData().getColumnCount() + 1; i++) {
                // Large-object columns are wrapped in BlobWrapper, except for DELETE actions or
                // null blobs, where the raw column value is kept.
                if ("oid".equals(auditQuery.getMetaData().getColumnTypeName(i))) {
                    Blob blob = auditValues.getBlob(i);
                    if ("DELETE".equals(auditAction) || blob == null) {
                        columnValues.add(auditValues.getObject(i));
                    } else {
                        columnValues.add(new BlobWrapper(blob));
                    }
                } else {
                    Object col = auditValues.getObject(i);
                    // PostgreSQL arrays are turned into plain Object[] values.
                    if (col instanceof Jdbc4Array) {
                        Jdbc4Array array = (Jdbc4Array) col;
                        Object[] objects = (Object[]) array.getArray();
                        columnValues.add(objects);
                    } else {
                        columnValues.add(col);
                    }
                }
            }

            String auditUser = auditValues.getString("audit_session_user");
            LOG.trace("Action " + auditAction + ", table " + tableName + ", audit_id " + auditId + ", user " + auditUser);
            auditQuery.close();
            return new ReplicationRow(tableName, auditId, timestamp, auditAction, auditUser, columnValues.toArray());
        }
    }

    /**
     * Each column adds " AND col = ? ", and the leading five characters are then cut. For example,
     * {"a","b"} gives "a = ?  AND b = ? ". An empty array throws StringIndexOutOfBoundsException.
     */
    protected static String whereClause(String[] cols) {
        StringBuilder clause = new StringBuilder();
        for (String col : cols)
            clause.append(" AND ").append(col).append(" = ? ");
        return clause.substring(5);
    }

    /**
     * Same scheme with a two-character ", " prefix: {"a","b"} gives "a = ? , b = ? ". An empty
     * array throws.
     */
    protected static String updateClause(String[] cols) {
        StringBuilder clause = new StringBuilder();
        for (String col : cols)
            clause.append(", ").append(col).append(" = ? ");
        return clause.substring(2);
    }

    /**
     * {"a","b"} gives "a, b"; an empty array throws.
     */
    protected static String joinCommas(String[] cols) {
        StringBuilder colsString = new StringBuilder();
        for (String col : cols)
            colsString.append(", ").append(col);
        return colsString.substring(2);
    }

    /**
     * Used only for trace logging; null elements print as NULL. An empty array throws.
     */
    protected String objectsToString(Object[] args) {
        StringBuilder cols = new StringBuilder();
        for (Object o : args) {
            cols.append(", ");
            if (o != null) {
                cols.append(o.toString());
            } else {
                cols.append("NULL");
            }
        }
        return cols.toString().substring(2);
    }


    /**
     * Wraps the name in double quotes and doubles any embedded quote, so my"t becomes "my""t".
     * Column names elsewhere are not passed through this.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * valuesList(3) gives "?, ?, ?"; zero throws.
     */
    public static String valuesList(int cols) {
        StringBuilder clause = new StringBuilder();
        for (int i = 0; i < cols; i++)
            clause.append(", ?");
        return clause.substring(2);
    }

    /**
     * Applies one audit row to the local table. A DELETE removes the row by primary key.
     * Otherwise, rows matching the key are counted: one gives an UPDATE of every column, zero
     * gives an INSERT, and more gives an exception. Key values are found by looking up each key
     * name's position in the column list.
     */
    public void processRow(ReplicationRow row) throws SQLException {
        String[] pkeys = schemaInfo.findPrimaryKeys(conn, row.tableName);
        assert (pkeys.length > 0);

        String[] columns = schemaInfo.findColumns(conn, row.tableName);
        java.util.List<String> cols = new ArrayList<>(Arrays.asList(columns));
        String quotedTableName = quoteIdentifier(row.tableName);

        LOG.trace("Processing row " + row.auditId + " from transaction " + row.transactionTimestamp + ", action = " + row.getAction() + ", table = " + row.tableName);

        if (row.action == REPLICATION_ROW_ACTION.DELETE) {
            LOG.trace("Deleting from " + row.tableName + " - record with data: ( " + joinCommas(columns) + ") values (" + objectsToString(row.columns) + "), pkey = " + ReplicationConnection.joinCommas(pkeys));

            PreparedStatement deleteRow = conn.prepareStatement("DELETE FROM " + quotedTableName + " WHERE " + ReplicationConnection.whereClause(pkeys));
            for (int i = 0; i < pkeys.length; i++) {
                row.setColumn(cols.indexOf(pkeys[i]), deleteRow, i + 1);
            }
            deleteRow.execute();
            deleteRow.close();
            return;
        }

        // This existence check binds raw values with setObject instead of row.setColumn.
        PreparedStatement rowExists = conn.prepareStatement("SELECT COUNT(*) FROM " + quotedTableName + " WHERE " + ReplicationConnection.whereClause(pkeys));
        for (int i = 0; i < pkeys.length; i++) {
            rowExists.setObject((i + 1), row.columns[cols.indexOf(pkeys[i])]);
        }
        ResultSet rowCount = rowExists.executeQuery();
        rowCount.next();
        int rows = rowCount.getInt(1);
        rowExists.close();

        if (rows == 1) {

            LOG.trace("Update " + row.tableName + " ( " + ReplicationConnection.joinCommas(columns) + ") values (" + objectsToString(row.columns) + "), pkey = " + ReplicationConnection.joinCommas(pkeys));
            // The SET part takes parameters 1..n for all n columns, and the WHERE part takes n+1
            // onward for the keys. For example, with 5 columns and 1 key, SET uses 1 to 5 and
            // WHERE uses 6.
            PreparedStatement updateRow = conn.prepareStatement("UPDATE " + quotedTableName + " SET " + ReplicationConnection.updateClause(cols.toArray(new String[cols.size()])) + " WHERE " + ReplicationConnection.whereClause(pkeys));
            for (int i = 0; i < cols.size(); i++) {
                row.setColumn(i, updateRow, i + 1);
            }
            for (int i = 0; i < pkeys.length; i++) {
                row.setColumn(cols.indexOf(pkeys[i]), updateRow, i + cols.size() + 1);
            }
            // An update that changes no row is only logged, not treated as a failure.
            if (updateRow.executeUpdate() != 1)
                LOG.warn("No rows updated!");
            updateRow.close();
        } else if (rows == 0) {

            LOG.trace("Insert into " + row.tableName + " ( " + ReplicationConnection.joinCommas(columns) + ") values (" + objectsToString(row.columns) + ")");
            // Column names come from findColumns, but the placeholder count comes from
            // row.columns.length, so the two must be equal.
            PreparedStatement insertRow = conn.prepareStatement("INSERT INTO " + quotedTableName + " (" + joinCommas(columns) + ") values (" + ReplicationConnection.valuesList(row.columns.length) + ")");
            for (int i = 0; i < row.columns.length; i++) {
                row.setColumn(i, insertRow, i + 1);
            }
            insertRow.execute();
            insertRow.close();

        } else
            throw new ReplicationException("More than one destination row for primary key set given in audit row " + row.auditId);
    }

    /**
     * Builds the outgoing packet for one pending transaction timestamp.
     */
    abstract protected ReplicationTransaction createReplicationTransaction(Timestamp transactionTimestamp) throws SQLException, IOException;

    /**
     * Checks the version first, then applies each row through the subclass hook, passing the
     * source suffix. It calls closeAfterCommit per row and runs recalculate_inventory once per
     * transaction. Nothing is committed here; the caller commits.
     */
    public void processTransaction(ReplicationTransaction packet) throws SQLException, IOException {
        checkTransaction(packet);

        LOG.info("Packet " + packet.getTransactionTimestamp() + " arrived from " + packet.getSourceIdSuffix() + ", rows = " + packet.getNumberOfRows());

        for (Iterator iterator = packet.getRowsIterator(); iterator.hasNext(); ) {
            ReplicationRow row = (ReplicationRow) iterator.next();
            processRow(row, packet.getSourceIdSuffix());
            packet.closeAfterCommit(row);
        }

        LOG.debug("Updating inventory entries (recalculating inventory)");
        try (Statement recalculate = conn.createStatement()) {
            recalculate.execute("SELECT recalculate_inventory()");
        }

        LOG.info("Packet " + packet.getTransactionTimestamp() + " successfully processed on database.");
    }

    /**
     * The database versions must match exactly, or the whole packet is rejected before any row is
     * applied.
     */
    protected void checkTransaction(ReplicationTransaction packet) {
        if (packet.getDatabaseVersion() != schemaInfo.getDatabaseVersion()) {
            throw new ReplicationException("Local database is version " + schemaInfo.getDatabaseVersion() + ", but remote is " + packet.getDatabaseVersion());
        }
    }

    /**
     * Hook that receives the sender's id suffix along with each row.
     */
    abstract void processRow(ReplicationRow row, int sourceIdSuffix) throws SQLException;

    protected abstract void markProcessed(ReplicationTransaction transaction) throws SQLException;

    /**
     * sendPackets consumes this list from the front, in the order given.
     */
    protected abstract LinkedList<Timestamp> getRemainingTransactionTimestamps() throws SQLException;

    private String logDestinationName() {
        return remoteIdSuffix == null ? "master" : "" + remoteIdSuffix;
    }

    protected void sendPackets(ReplicationClientProgress progress) throws IOException, SQLException {
        final LinkedList<Timestamp> remainingTransactionTimestamps = getRemainingTransactionTimestamps();
        // For example, 250 pending with a limit of 100 sends 100.
        int transactionsToSend = Math.min(remainingTransactionTimestamps.size(), maxPacketsPerConnection);
        LOG.info("Sending " + transactionsToSend + " remaining packets to " + logDestinationName() + ", total remaining " + remainingTransactionTimestamps.size());
        progress.setTotalToSend(transactionsToSend);
        outputStream.writeInt(transactionsToSend);
        outputStream.flush();

        checkMessageOK(inputStream.readUTF(), logDestinationName() + " not ready to receive packets!");

        // transactionsToSend counts down the loop, while i counts successful sends for progress.
        for (int i = 0; transactionsToSend > 0; transactionsToSend--) {
            ReplicationTransaction transaction = createReplicationTransaction(remainingTransactionTimestamps.removeFirst());
            try {
                transaction.writeTo(outputStream);
                outputStream.flush();

                LOG.debug("Sent packet to " + logDestinationName() + ", ts = " + transaction.getTransactionTimestamp());

                int timeout = timeouts.getTransactionTimeout(transaction);
                LOG.debug("Setting timeout to " + timeout);
                // The timeout is raised only while waiting for this acknowledgement. The default
                // is restored only on success, so an exception leaves the per-transaction timeout
                // in place.
                socket.setSoTimeout(timeout);

                checkMessageOK(inputStream.readUTF(), "Sending packet to " + logDestinationName() + ", ts = " + transaction.getTransactionTimestamp());

                // Marking and committing happen only after the peer's "OK", so a transaction that
                // fails before acknowledgement stays unmarked locally.
                markProcessed(transaction);
                conn.commit();

                socket.setSoTimeout(timeouts.getDefaultTimeout());

                i++;
                progress.setSent(i);
            } finally {
                // Closing runs on failure as well, before the exception leaves the loop.
                transaction.close();
            }
        }
    }

    /**
     * Counterpart of sendPackets: the "OK" replies here answer the count and each transaction in
     * that order.
     */
    protected void receiveAndProcessPackets(ReplicationClientProgress progress) throws IOException, SQLException {
        int transactionCount = inputStream.readInt();
        sendCommand("OK");

        progress.setTotalToReceive(transactionCount);

        // Kept outside the loop so the error message can name the transaction that failed; it
        // shows "?" if the first read fails.
        Timestamp transactionTimestamp = null;
        try {
            for (int i = 0; i < transactionCount; i++) {

                // Deferring constraints lets rows within one transaction be applied in any order,
                // with checks at commit. It is reissued each iteration because the previous commit
                // ended its effect.
                try (Statement deferConstraints = conn.createStatement()) {
                    deferConstraints.execute("SET CONSTRAINTS ALL DEFERRED");
                }
                ReplicationTransaction transaction = ReplicationTransaction.readFrom(inputStream);
                try {
                    transactionTimestamp = transaction.getTransactionTimestamp();
                    processTransaction(transaction);
                    LOG.info("Committing processed data to database");
                    try (Statement deleteOrphans = conn.createStatement()) {
                        // Runs after all rows are applied and before the commit, so its deletions
                        // commit together with the transaction.
                        deleteOrphans.execute("SELECT delete_orphaned_orderlines()");
                    }
                    conn.commit();

                    progress.setReceived(i + 1);
                } finally {
                    transaction.close();
                }

                // Acknowledges only after the commit, which lets the sender mark the transaction
                // processed.
                sendCommand("OK");
            }
        } catch (Exception ex) {
            // Rolls back only the uncommitted current transaction; transactions committed earlier
            // in this loop stay. The error text reaches the sender's checkMessageOK.
            conn.rollback();
            sendCommand("ERROR: " + ex.getMessage());
            throw new ReplicationException("Error receiving/processing packet from " + logDestinationName() + ", ts = " + (transactionTimestamp == null ? "?" : transactionTimestamp) + "!", ex);
        }
    }
}
