/*
 * A serializable record of one audited row change (table, audit id, transaction time, action, user
 * and column values) that binds its values into a PreparedStatement. Boolean arrays become SQL
 * arrays, and blob wrappers become blobs that are kept for closing later.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReplicationRow implements Serializable {
    String tableName;
    long auditId;
    Timestamp transactionTimestamp;
    REPLICATION_ROW_ACTION action;
    String sessionUser;
    Object[] columns;

    /**
     * Transient, so it is null after deserialization, because field initializers do not run then;
     * the null checks in setColumn and getCloseables cover that case.
     */
    private transient List<Closeable> closeables = new ArrayList<>();

    public ReplicationRow(String tableName, long auditId, Timestamp transactionTimestamp, String action, String sessionUser, Object[] columns) {
        this.tableName = tableName;
        this.auditId = auditId;
        this.transactionTimestamp = transactionTimestamp;
        // An action string that names no REPLICATION_ROW_ACTION constant makes valueOf throw
        // IllegalArgumentException.
        this.action = REPLICATION_ROW_ACTION.valueOf(action);
        this.sessionUser = sessionUser;
        this.columns = columns;
    }

    public String getAction() {
        return String.valueOf(action);
    }

    /**
     * columnIndex is a 0-based index into columns, while statementIndex is JDBC's 1-based
     * parameter index.
     */
    public void setColumn(int columnIndex, PreparedStatement pst, int statementIndex) throws SQLException {
        Object col = columns[columnIndex];
        if (col instanceof Boolean[]) {
            Boolean[] objects = (Boolean[]) col;
            pst.setArray(statementIndex, pst.getConnection().createArrayOf("boolean", objects));
        } else if (col instanceof BlobWrapper) {
            BlobWrapper wrapper = (BlobWrapper) col;
            pst.setBlob(statementIndex, wrapper.createBlob());
            if (closeables == null) {
                closeables = new ArrayList<>();
            }
            // The wrapper is not closed here; the transaction collects it through getCloseables
            // and closes it after commit.
            closeables.add(wrapper);
        } else {
            pst.setObject(statementIndex, col);
        }
    }

    /**
     * Closes every column value that is Closeable, whether or not it is in the closeables list.
     */
    public void close() throws IOException {
        for (Object column : columns) {
            if (column instanceof Closeable) {
                Closeable closeable = (Closeable) column;
                closeable.close();
            }
        }
    }

    public List<Closeable> getCloseables() {
        if (closeables == null) {
            // Returns the shared immutable empty list, so callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        return closeables;
    }


}
