/*
 * Turns the library's terminal callbacks into a smaller set of abstract hooks that a subclass
 * implements. A single inner DefaultTerminalListener, which the async client registers on the
 * terminal, checks each event's exception. A null exception means success; otherwise the event's
 * result code goes to the matching failure hook. A completed transaction always ends with
 * onFinished, whichever branch ran. The client injects the terminal through setTerminal after
 * construction.
 */
package si.quasara.six;

import com.velneria.timapi.CardData;
import com.velneria.timapi.DefaultTerminalListener;
import com.velneria.timapi.PrintData;
import com.velneria.timapi.Terminal;
import com.velneria.timapi.TimEvent;
import com.velneria.timapi.TimException;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.TransactionResponse;
import com.velneria.timapi.constants.ResultCode;
import com.velneria.timapi.constants.TransactionType;

public abstract class MyTerminalListener {
    private Terminal terminal;

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Each override first calls super, so the library's default handling runs before the outcome
     * is mapped onto the hooks below.
     */
    private DefaultTerminalListener sixListener = new DefaultTerminalListener() {
        @Override
        public void initTransactionCompleted(TimEvent timEvent, CardData cardData) {
            super.initTransactionCompleted(timEvent, cardData);

            boolean isSuccessful = (timEvent.getException() == null);
            if (isSuccessful) {
                onTransactionInitialized();
            } else {
                onTransactionInitializationFailed(timEvent.getException().getResultCode());
            }
        }

        @Override
        public void connectCompleted(final TimEvent timEvent) {
            super.connectCompleted(timEvent);
            
            // A successful connect fires the same hook as a successful init, so a subclass cannot
            // tell the two events apart.
            boolean isSuccessful = (timEvent.getException() == null);
            if (isSuccessful) {
        		onTransactionInitialized();
            } else {
            	onTransactionInitializationFailed(timEvent.getException().getResultCode());
            }
        }
        
        @Override
        public void commitCompleted(final TimEvent timEvent, final PrintData printData) {
            // The default handling runs, but no hook fires on commit.
            super.commitCompleted(timEvent, printData);
        }
        
        /**
         * Disconnect from the Terminal with exception handling.
         */
        private void disconnect() {
            if (terminal == null) throw new IllegalStateException("Terminal is not set to this listener. Please call setter first.");
            try {
                terminal.disconnect();
            } catch (TimException e) {
                onDeactivationException(e.getMessage());
            }
        }

        @Override
        public void transactionCompleted(final TimEvent event, final TransactionResponse data) {
            super.transactionCompleted(event, data);

            boolean isSuccessful = (event.getException() == null);
            // The finally block makes onFinished run even when one of the hooks above throws.
            try {
                if (isSuccessful) {
                    if (data != null) {
                        // Only PURCHASE and CREDIT count as success. Any other type, or a null
                        // response, goes to onUnknownDataError instead.
                        if (data.getTransactionType() == TransactionType.PURCHASE || data.getTransactionType() == TransactionType.CREDIT) {
                            onTransactionSuccessful(data.getTransactionInformation());
                        } else {
                            onUnknownDataError();
                        }
                    } else {
                        onUnknownDataError();
                    }
                } else {
                    onTransactionFailed(event.getException().getResultCode());
                }
            } finally {
                onFinished();
            }
        }

        @Override
        public void printReceipts(final Terminal terminal, final PrintData printData) {
            super.printReceipts(terminal, printData);

            // The receipt data is handed to the subclass after the default handling has run.
            onSlipPrintReceived(printData);
        }
    };

    /**
     * Package-private, so only the clients in this package can register the listener on a
     * terminal.
     */
    DefaultTerminalListener getSixListener() {
        return sixListener;
    }

    protected abstract void onTransactionInitialized();

    protected abstract void onTransactionInitializationFailed(ResultCode resultCode);

    protected abstract void onSlipPrintReceived(PrintData printData);

    protected abstract void onUnknownDataError();

    protected abstract void onTransactionSuccessful(TransactionInformation transactionInformation);

    protected abstract void onTransactionFailed(ResultCode exception);

    protected abstract void onDeactivationException(String message);

    /**
     * Public, unlike the other hooks. SixClient and SyncSixClient call it directly, and it also
     * runs at the end of every transactionCompleted.
     */
    public abstract void onFinished();
}
