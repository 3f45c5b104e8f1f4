/*
 * Runs transactions as blocking calls on the terminal, in euros, and reports each outcome to the
 * listener itself instead of through terminal callbacks. Each start arrives here after SixClient's
 * idle check. It calls onTransactionInitialized, waits for the response, reports success or
 * failure, and always ends with onFinished. Unlike the async client, the constructor registers no
 * terminal listener.
 */
package si.quasara.six;

import com.velneria.timapi.Amount;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionRequest;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.Currency;
import com.velneria.timapi.constants.TransactionType;

public class SyncSixClient extends SixClient {
    public SyncSixClient(String terminalIp, String logDir, SlipPrintOption slipPrintOption, MyTerminalListener listener) {
        super(terminalIp, logDir, slipPrintOption, listener);
    }

    @Override
    protected void startTransaction(final double amount, final TransactionType type) throws TimException {
        startTransactionInternal(new TransactionExecutor() {
            @Override
            public TransactionResponse executeTransaction() throws TimException {
                return terminal.transaction(type, new Amount(amount, Currency.EUR));
            }
        });
    }

    @Override
    protected void startTransaction(final TransactionRequest request, final TransactionType type) throws TimException {
        startTransactionInternal(new TransactionExecutor() {
            @Override
            public TransactionResponse executeTransaction() throws TimException {
                return terminal.transaction(type, request);
            }
        });
    }

    /**
     * TimException is caught here, so SixClient's catch for a failed start never receives one from
     * this class.
     */
    private void startTransactionInternal(TransactionExecutor executor) {
        listener.onTransactionInitialized();
        try {
            TransactionResponse transactionResponse = executor.executeTransaction();
            // Any returned response counts as success; its transaction type is not checked as
            // MyTerminalListener checks it.
            listener.onTransactionSuccessful(transactionResponse.getTransactionInformation());
        } catch (TimException te) {
            listener.onTransactionFailed(te.getResultCode());
        } catch (Exception se) {
            // Any other exception is reported with a null result code, so hooks must accept null.
            // Examples are a null response failing at getTransactionInformation, or
            // onTransactionSuccessful throwing, which then follows a success report.
            listener.onTransactionInitializationFailed(null);
        } finally {
            listener.onFinished();
        }
    }

    private interface TransactionExecutor {
        TransactionResponse executeTransaction() throws TimException;
    }


}
