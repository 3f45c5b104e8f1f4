/*
 * Builds the receipt info text for a GoCrypto payment ID; the void text is the payment text with a
 * void marker in front.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

public class PaymentInfoText
{
    private String paymentId;

    public PaymentInfoText(String paymentId) {
        this.paymentId = paymentId;
    }

    public String createVoidInfoText() {
        return "STORNIRANO - " + createPaymentInfoText();
    }

    public String createPaymentInfoText() {
        return "GoCrypto payment id: " + paymentId;
    }
}
