/*
 * Builds PayWiser request DTOs. Each request gets a new reference ID from ReferenceIdGenerator,
 * labelled with the request type. An init request carries a localised "payment for invoice"
 * description, the amount of the plugin's payment in the order currency, the terminal ID, and
 * SIGNALR as the callback method.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.paywiser.client.dto.CallbackMethod;
import si.quasara.paywiser.client.dto.CheckPosPaymentStatusRequest;
import si.quasara.paywiser.client.dto.InitPosPaymentRequest;
import si.quasara.paywiser.client.service.ReferenceIdGenerator;

public class RequestFactory {
    @NotNull
    public static CheckPosPaymentStatusRequest createCheckPosPaymentStatusRequest(String paywiserReference) {
        String requestReferenceId = ReferenceIdGenerator.getInstance().generate("CheckPosPaymentStatus");
        return new CheckPosPaymentStatusRequest(requestReferenceId, paywiserReference);
    }

    @NotNull
    public static InitPosPaymentRequest createInitPosPaymentRequest(Invoice invoice, String terminalId) {
        // Only null is rejected here. PaywiserPlugin.initPayment2 already rejects an empty ID
        // before it calls this method.
        if (terminalId == null) {
            throw new AssertionError(I18n.i18n("PaywiserPlugin.MissingTerminalId", "Please set Paywiser terminal ID."));
        }

        String requestReferenceId = ReferenceIdGenerator.getInstance().generate("InitPosPayment");
        return new InitPosPaymentRequest(requestReferenceId
                , I18n.i18n("PaymentPlugin.PaymentForInvoice", "Payment for invoice {0}", invoice.getNumber())
                , getPaymentAmount(invoice), terminalId, CallbackMethod.SIGNALR);
    }

    private static BigDecimal getPaymentAmount(Invoice invoice) {
        // A fresh plugin instance is used only to call findPluginPayment. The amount comes from
        // the order-currency money of that payment.
        return new PaywiserPlugin().findPluginPayment(invoice.getAcceptedPayments())
                .getMoneyPaidInOrderCurrency().getAmount();
    }
}
