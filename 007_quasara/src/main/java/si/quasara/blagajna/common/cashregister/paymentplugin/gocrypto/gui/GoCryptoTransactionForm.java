/*
 * Shows a GoCrypto payment in progress on the shared transaction form, with the GoCrypto logo and
 * the amount paid. When the transaction starts, the form shows the token as a QR code on screen
 * and also prints it through GoCryptoTokenPrint. A failure ends the form with a final message.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto.gui;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto.GoCryptoTokenPrint;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.fiscalisation.slo.QrCode;

public class GoCryptoTransactionForm extends AbstractTransactionForm
{
    private static final Logger LOG = Logger.getLogger(GoCryptoTransactionForm.class);
    private static final int EXPIRED_SECONDS = 180;

    public GoCryptoTransactionForm(Payment payment) {
        super(payment.getMoneyPaidInOrderCurrency(), "/GoCryptoLogo.png");
        updateStatusLabel("Začenjam transakcijo...");
    }

    @Override
    public void onTransactionStarted(PaymentTransactionData response) {
        super.onTransactionStarted(response);
        // The same token value feeds both the on-screen QR code and the printout.
        QrCode qrCode = new QrCode(response.getTokenValue());
        updateTokenLabel(qrCode);
        // Printing is best effort: any error, even a Throwable, is only logged, so the QR code on
        // screen stays usable.
        try {
            printToken(response.getTokenValue(), response.getAmount());
        } catch (Throwable e) {
            LOG.error("GoCrypto error printing QR code", e);
        }
    }

    @Override
    protected int getTimeoutSeconds() {
        return EXPIRED_SECONDS;
    }

    @Override
    protected boolean isCancellationEnabled() {
        return true;
    }

    @Override
    @NotNull
    protected TokenPrint getTokenPrint(Map<String, Object> parameters, PosPrinter printer) {
        return new GoCryptoTokenPrint(printer, parameters);
    }

    /**
     * The failure message is shown as the form's final message.
     */
    @Override
    public void onFailure(String message) {
        showFinalMessage(message);
    }
}
