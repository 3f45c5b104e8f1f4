package si.quasara.blagajna.replication_daemon;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Isolation level for replication connections. Before PostgreSQL 9.1 SERIALIZABLE was snapshot
 * isolation; from 9.1 on that is REPEATABLE READ, while SERIALIZABLE also fails transactions that
 * merely overlap, so the level is chosen by the server's version.
 */
public class TransactionIsolationLevelProvider {

    private final int level;

    private TransactionIsolationLevelProvider(int level) {
        this.level = level;
    }

    public static TransactionIsolationLevelProvider getInstance(Connection conn) throws SQLException {
        DatabaseMetaData metaData = conn.getMetaData();
        int major = metaData.getDatabaseMajorVersion();
        boolean snapshotIsRepeatableRead = major > 9 || (major == 9 && metaData.getDatabaseMinorVersion() >= 1);
        return new TransactionIsolationLevelProvider(snapshotIsRepeatableRead
                ? Connection.TRANSACTION_REPEATABLE_READ : Connection.TRANSACTION_SERIALIZABLE);
    }

    public int getLevel() {
        return level;
    }
}
