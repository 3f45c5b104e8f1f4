/*
 * A polling task that checks the Paywiser status of an invoice's electronic payment every 5,000
 * ms, until a final status arrives or the base class's 80,000 ms thread timeout runs out. Each
 * poll stores the latest response, and getPaymentInfo later turns it into the payment info text,
 * so getPaymentInfo needs at least one poll with a response first. For a terminal without a static
 * IP, an INITIATED status triggers a wake-up call to the IP and port given in the response.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentConfirmationPollingTask;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.util.StringUtils;
import si.quasara.paywiser.client.dto.CheckPosPaymentStatusRequest;
import si.quasara.paywiser.client.dto.CheckPosPaymentStatusResponse;
import si.quasara.paywiser.client.dto.PaymentStatusCode;
import si.quasara.paywiser.client.service.PaywiserApi;

public class PaywiserPaymentConfirmationTask
        extends PaymentConfirmationPollingTask {

    private static final Logger LOG =
            Logger.getLogger(PaywiserPaymentConfirmationTask.class);

    private static final int POOLING_INTERVAL = 5_000;
    /**
     * Returned as milliseconds by getThreadTimeoutMilliseconds, so polling is limited to 80
     * seconds.
     */
    private static final int EXPIRED_SECONDS = 80_000;

    private final PaywiserApi service;
    private CheckPosPaymentStatusResponse lastStatusResponse;
    /**
     * Starts true for a terminal with a static IP, so no wake-up is ever sent. Otherwise it
     * becomes true only when the wake-up callback fires.
     */
    private boolean terminalWokenUp;

    public PaywiserPaymentConfirmationTask(Invoice invoice, PaymentTerminal terminal) {
        this(invoice, terminal.hasStaticIp());
    }

    private PaywiserPaymentConfirmationTask(Invoice invoice, boolean terminalWokenUp) {
        super(invoice, new PaywiserPlugin());
        this.terminalWokenUp = terminalWokenUp;
        service = PaywiserServiceProvider.getWebService();
    }

    @Override
    protected long getPollingIntervalMilliseconds() {
        return POOLING_INTERVAL;
    }

    @Override
    protected long getThreadTimeoutMilliseconds() {
        return EXPIRED_SECONDS;
    }

    @Override
    protected String getPaymentInfo() {
        // An AssertionError is thrown when no poll has stored a response yet.
        if (lastStatusResponse == null) {
            throw new AssertionError("Last response from service is not set! " +
                    "There is no transaction reference available.");
        }
        return PaywiserPlugin.generatePaymentInfo(lastStatusResponse);
    }

    @Override
    protected String getTransactionReference() {
        return invoice.getElectronicPaymentId();
    }

    @Override
    protected Confirmation checkForConfirmation() {
        // Stays false until a status passes the check, so any exception before that produces a
        // non-final result and polling continues.
        boolean isFinalResponse = false;

        try {
            String electronicPaymentId = invoice.getElectronicPaymentId();
            if (StringUtils.isEmptyOrNull(electronicPaymentId)) {
                throw new AssertionError("Invoice=" +
                        invoice.getNumber() + " has null electronic payment ID.");
            }

            CheckPosPaymentStatusRequest request = RequestFactory.
                    createCheckPosPaymentStatusRequest(electronicPaymentId);

            LOG.info("Sending CheckPosPaymentStatusRequest request with " +
                    "requestReferenceId " + request.getReferenceId() +
                        "(Invoice=" + invoice.getNumber() + ", " +
                    "PW reference=" + electronicPaymentId + ")");

            // Stored before the status check, so even a response that fails the check becomes the
            // latest one.
            lastStatusResponse = service.checkPOSPaymentStatus(request);

            LOG.info("Got response for request ID " + request.getReferenceId() +
                    "(code = " + lastStatusResponse.getPaymentStatusCode() + ")");

            // Runs before the status check, so a response that fails the check can still trigger a
            // wake-up. An IOException here falls into the Throwable branch as a non-final failure.
            wakeUpTerminalIfNecessary();

            PaywiserPlugin.checkResponseStatus(lastStatusResponse);

            isFinalResponse = lastStatusResponse.getPaymentStatusCode()
                    .isFinalStatus();

            return new Confirmation(isFinalResponse,
                    lastStatusResponse.getPaymentStatusCode() ==
                            PaymentStatusCode.SUCCEEDED);

        } catch (ResponseStatusException e) {
            // A rejected response counts as not succeeded. Polling stops only if the status was
            // already found final.
            return new Confirmation(isFinalResponse, false);
        } catch (Throwable e) {
            return new Confirmation(isFinalResponse, false);
        } finally {
            // Stop polling once the payment has reached a final status
            if (isFinalResponse) {
                cancel();
            }
        }
    }

    private void wakeUpTerminalIfNecessary() throws IOException {
        // Until the callback sets the flag, every poll that sees INITIATED sends another wake-up.
        // At 5,000 ms per poll, a terminal that takes 12 seconds to respond gets about three
        // requests.
        if (!terminalWokenUp &&
                lastStatusResponse.getPaymentStatusCode()
                        .equals(PaymentStatusCode.INITIATED)) {

            TerminalWakeUp.getInstance().
                    wakeUp(lastStatusResponse.getTerminalIp(),
                            lastStatusResponse.getTerminalPort(),
                            new TerminalWakeUp.Callback() {
                        @Override
                        public void onWoken() {
                            terminalWokenUp = true;
                        }
                            });
        }
    }
}
