package si.quasara.bankart.communication;

/**
 * No (complete) answer came from the terminal in time. When the transaction had already started
 * on the terminal, its outcome is unknown and must be checked later.
 */
public class TerminalTimeOutException extends Exception {

    private final boolean transactionStarted;

    public TerminalTimeOutException(boolean transactionStarted) {
        super("Terminal did not answer in time.");
        this.transactionStarted = transactionStarted;
    }

    public TerminalTimeOutException(Throwable cause, boolean transactionStarted) {
        super("Terminal did not answer in time.", cause);
        this.transactionStarted = transactionStarted;
    }

    public boolean isTransactionStarted() {
        return transactionStarted;
    }
}
