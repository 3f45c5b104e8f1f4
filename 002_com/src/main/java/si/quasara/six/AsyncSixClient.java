/*
 * Starts terminal transactions without blocking, in euros, and connects the listener to the shared
 * terminal so terminal callbacks reach it. Each start variant reports initialisation to the
 * listener as soon as the asynchronous call returns without throwing.
 */
package si.quasara.six;

import com.velneria.timapi.Amount;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.TransactionType;

public class AsyncSixClient extends SixClient {
    public AsyncSixClient(String terminalIp, String logDir, SlipPrintOption slipPrintOption, MyTerminalListener listener) {
        super(terminalIp, logDir, slipPrintOption, listener);
        listener.setTerminal(terminal);
        // The inner listener is added on every construction; TerminalProvider caches terminals by
        // IP, so a second client for the same IP adds another listener to the same terminal.
        terminal.addListener(listener.getSixListener());
    }

    @Override
    protected void startTransaction(double amount, TransactionType type)
            throws TimException {
        terminal.transactionAsync(type, new Amount(amount, Currency.EUR));
        listener.onTransactionInitialized();
    }

    @Override
    protected void startTransaction(TransactionRequest request,
            TransactionType type) throws TimException {
        terminal.transactionAsync(type, request);
        listener.onTransactionInitialized();
    }
}
