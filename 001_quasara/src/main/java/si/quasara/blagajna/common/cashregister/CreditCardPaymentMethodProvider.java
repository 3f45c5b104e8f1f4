/*
 * Defines the "creditcard" payment method, with a translated name that falls back to "Credit card"
 * and the CREDIT_CARD type. It needs a party on the invoice and is shown in POS. The code is a
 * compile-time constant, so it is already set when the base class's field initializer asks for it.
 */
package si.quasara.blagajna.common.cashregister;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.data.PaymentMethodType;

public class CreditCardPaymentMethodProvider extends AbstractPaymentMethodProvider
{
    public static final String PAYMENT_METHOD_CODE = "creditcard";

    @Override
    @NotNull
    protected String getPaymentName()
    {
        return I18n.i18n("PaymentMethod.CREDIT_CARD", "Credit card");
    }

    @Override
    @NotNull
    protected String getPaymentCode()
    {
        return PAYMENT_METHOD_CODE;
    }

    @Override
    @NotNull
    protected PaymentMethodType getPaymentMethodType()
    {
        return PaymentMethodType.CREDIT_CARD;
    }

    @Override
    protected boolean getPartyRecorder()
    {
        return true;
    }

    @Override
    protected boolean isAvailableInPOS()
    {
        return true;
    }
}
