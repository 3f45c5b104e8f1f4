/*
 * Holds replication timeout settings, in milliseconds going by the factors, and derives a
 * transaction's timeout from its row count.
 */
package si.quasara.blagajna.replication_daemon;

public class Timeouts {
    private int defaultTimeout = 2 * 60 * 60 * 1000;
    private int timeoutPerRow;
    /**
     * Copied from defaultTimeout when the object is built, so a later setDefaultTimeout leaves it
     * unchanged.
     */
    private int minTransactionTimeout = defaultTimeout;
    private int initialConnectionTimeout;

    public Timeouts() {
        timeoutPerRow = 72;
        initialConnectionTimeout = 30 * 60 * 1000;
    }

    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public int getTimeoutPerRow() {
        return timeoutPerRow;
    }

    public void setTimeoutPerRow(int timeoutPerRow) {
        this.timeoutPerRow = timeoutPerRow;
    }

    public int getMinTransactionTimeout() {
        return minTransactionTimeout;
    }

    public void setMinTransactionTimeout(int minTransactionTimeout) {
        this.minTransactionTimeout = minTransactionTimeout;
    }

    /**
     * Allows 72 per row by default, but never less than the minimum. For example, 1,000 rows give
     * 72,000, so 7,200,000 applies, while 200,000 rows give 14,400,000. The product is an int, so
     * at 72 per row it wraps past about 29.8 million rows.
     */
    public int getTransactionTimeout(ReplicationTransaction transaction) {
        return Math.max(timeoutPerRow * transaction.getNumberOfRows(), minTransactionTimeout);
    }

    public int getInitialConnectionTimeout() {
        return initialConnectionTimeout;
    }
}
