/*
 * A payment form that runs a transaction and, once it starts, shows the returned token as a QR
 * code and tries to print it with the amount. A print failure is only logged, so the on-screen QR
 * code stays usable. It overrides the base form's hooks to set a 244-second timeout, allow
 * cancellation, supply the token print layout and show failure messages as the final message.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills.gui;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.mbills.MbillsTokenPrint;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.fiscalisation.slo.QrCode;

public class MbillsTransactionForm extends AbstractTransactionForm {

    private static final Logger LOG =
            Logger.getLogger(MbillsTransactionForm.class);

    public MbillsTransactionForm(Payment payment) {
        // The form's amount is the payment's money in order currency, set before any transaction
        // callback arrives.
        super(payment.getMoneyPaidInOrderCurrency());
        updateStatusLabel("Začenjam transakcijo...");
    }

    @Override
    public void onTransactionStarted(PaymentTransactionData response) {
        // The base class handles the response first, so its own state is updated before the token
        // is shown and printed.
        super.onTransactionStarted(response);

        QrCode qrCode = new QrCode(response.getTokenValue());
        updateTokenLabel(qrCode);

        // Throwable is caught so that any printer error, even an Error, cannot break the
        // transaction flow after the QR code is already displayed.
        try {

            printToken(response.getTokenValue(),
                    response.getAmount());
        } catch (Throwable e) {
            LOG.error("GoCrypto error printing QR code", e);
        }
    }

    @Override
    protected int getTimeoutSeconds() {
        return 244;
    }

    @Override
    protected boolean isCancellationEnabled() {
        return true;
    }

    @NotNull
    @Override
    protected TokenPrint getTokenPrint(
            Map<String, Object> parameters,
            PosPrinter printer) {
        return new MbillsTokenPrint(printer, parameters);
    }

    @Override
    public void onFailure(String message) {
        // The base implementation is not called here, so a failure only replaces the status with
        // the given message.
        showFinalMessage(message);
    }
}
