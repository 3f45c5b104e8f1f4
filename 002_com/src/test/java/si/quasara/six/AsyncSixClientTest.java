package si.quasara.six;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.velneria.timapi.PrintData;
import com.velneria.timapi.TransactionInformation;
import com.velneria.timapi.constants.ResultCode;

public class AsyncSixClientTest {

    @Test
    public void failedPaymentReachesListenerThroughRouting() throws Exception {
        // Counted down only in onFinished, so the test thread blocks until the client has finished
        // with the payment.
        final CountDownLatch finished = new CountDownLatch(1);
        // The anonymous listener can only capture effectively final locals, so each callback
        // writes its result into a one-element array.
        final ResultCode[] failure = new ResultCode[1];
        final int[] initialized = new int[1];
        // The arguments are the terminal host, a working directory (the system temp directory),
        // the slip printing option and the listener.
        AsyncSixClient client = new AsyncSixClient("127.0.0.1", System.getProperty("java.io.tmpdir"), SlipPrintOption.BY_ECR, new MyTerminalListener() {
            protected void onTransactionInitialized() {
                initialized[0]++;
            }

            protected void onTransactionInitializationFailed(ResultCode resultCode) {
            }

            protected void onSlipPrintReceived(PrintData printData) {
            }

            protected void onUnknownDataError() {
            }

            protected void onTransactionSuccessful(TransactionInformation transactionInformation) {
            }

            protected void onTransactionFailed(ResultCode resultCode) {
                failure[0] = resultCode;
            }

            protected void onDeactivationException(String message) {
            }

            public void onFinished() {
                finished.countDown();
            }
        });

        client.startTransaction(12.50);

        // await returns false if onFinished is not called within 5 seconds, and the test then
        // fails here rather than hanging.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        // Initialization is still reported exactly once, even though the payment itself fails.
        assertEquals(1, initialized[0]);
        assertEquals(ResultCode.API_CONNECT_FAIL_TERMINAL, failure[0]);
        assertEquals("Api connect fail terminal", client.resolveErrorCodeToMessage(failure[0]));
        // the terminal is free again for the next payment
        client.startTransaction(1.00);
    }
}
