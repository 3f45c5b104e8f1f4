/*
 * Base for clients that run card payments on a LAN terminal. The constructor gets a terminal from
 * TerminalProvider, which keeps one per IP. Each public start or void method wraps the subclass's
 * start in an executor, so one guard can check that the terminal is idle before anything is sent.
 * Subclasses decide whether the start blocks or runs asynchronously, and results reach the caller
 * only through the listener. The class also turns result codes into text and sets the terminal's
 * log level.
 */
package si.quasara.six;

import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionStatus;
import com.velneria.timapi.constants.TransactionType;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class SixClient {
    final Terminal terminal;
    final ErrorCodeResolver errorCodeResolver;
    final MyTerminalListener listener;

    SixClient(String terminalIp, String logDir, SlipPrintOption slipPrintOption, MyTerminalListener listener) {
        // Clients built with the same IP share one Terminal configured at its first creation.
        // Later logDir and slipPrintOption arguments are ignored for that IP.
        terminal = TerminalProvider.getInstance().getLanTerminal(terminalIp, logDir, slipPrintOption);
        errorCodeResolver = new ErrorCodeResolver(terminal);
        this.listener = listener;
    }

    /*
    * Checks whether terminal is busy or not and executes payment when terminal is idle
     */
    public void startTransaction(final double amount) throws TerminalBusyException {
        // The anonymous executor defers the call, so the idle check in startTransactionInternal
        // runs before the subclass touches the terminal.
        startTransactionInternal(new TransactionExecutor() {
            @Override
            public void executeTransaction() throws TimException {
                startTransaction(amount, TransactionType.PURCHASE);
            }
        });
    }

    /**
     * A void is sent as a CREDIT transaction for the given amount.
     */
    public void voidTransaction(final double amount) throws TerminalBusyException {
        startTransactionInternal(new TransactionExecutor() {
            @Override
            public void executeTransaction() throws TimException {
                startTransaction(amount, TransactionType.CREDIT);
            }
        });
    }

    /**
     * Works like the amount-based void, but the caller supplies the complete request.
     */
    public void voidTransaction(final TransactionRequest request) throws TerminalBusyException {
        startTransactionInternal(new TransactionExecutor() {
            @Override
            public void executeTransaction() throws TimException {
                startTransaction(request, TransactionType.CREDIT);
            }
        });
    }

    private void startTransactionInternal(TransactionExecutor executor) throws TerminalBusyException {
        // Only IDLE allows a start; any other status throws TerminalBusyException without
        // starting. A TimException from the start is printed and reported to the listener as a
        // failed initialisation, after which the listener is finished.
        if (terminal.getTerminalStatus().getTransactionStatus() == TransactionStatus.IDLE) {
            try {
                executor.executeTransaction();
            } catch (TimException e) {
                e.printStackTrace();
                listener.onTransactionInitializationFailed(e.getResultCode());
                listener.onFinished();
            }
        } else throw new TerminalBusyException();
    }

    protected abstract void startTransaction(final double amount, final TransactionType type) throws TimException;

    protected abstract void startTransaction(TransactionRequest request, TransactionType transactionType) throws TimException;

    public String resolveErrorCodeToMessage(final ResultCode code) {
        return errorCodeResolver.getMessage(code);
    }

    public void setLogLevel(Level level) {
        // Sets the level on the terminal's named logger and on each handler attached to it at call
        // time. Handlers added later, and handlers on parent loggers, keep their own levels.
        Logger.getLogger(terminal.getLoggerName()).setLevel(level);
        for (Handler handler : Logger.getLogger(terminal.getLoggerName()).getHandlers()) {
            handler.setLevel(level);
        }
    }

    /**
     * Lets the deferred start throw the checked TimException so that the guard can catch it.
     */
    private interface TransactionExecutor {
        void executeTransaction() throws TimException;
    }
}
