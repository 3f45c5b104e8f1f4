/*
 * Defines the "credit" payment method with a translated name and the WIRE_TRANSFER type, and it
 * needs a party on the invoice. It keeps the base class default for isAvailableInPOS, so it is not
 * shown in POS.
 */
package si.quasara.blagajna.common.cashregister;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.data.PaymentMethodType;

public class CreditPaymentMethodProvider extends AbstractPaymentMethodProvider
{
    public static final String PAYMENT_METHOD_CODE = "credit";

    @Override
    @NotNull
    protected String getPaymentName()
    {
        return I18n.i18n("PaymentMethod.CREDIT", "Credit");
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
        return PaymentMethodType.WIRE_TRANSFER;
    }

    @Override
    protected boolean getPartyRecorder()
    {
        return true;
    }
}
