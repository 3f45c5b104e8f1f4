/*
 * Empty code: if findByCode("") finds nothing, createPaymentMethod returns null, nothing is saved,
 * and getPaymentMethod yields null.
 */
package si.quasara.blagajna.common.cashregister;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.sale.data.PaymentMethodType;

public class DummyPaymentMethodProvider extends AbstractPaymentMethodProvider
{
    @Override
    @NotNull
    protected String getPaymentName()
    {
        return "";
    }

    @Override
    @NotNull
    protected String getPaymentCode()
    {
        return "";
    }

    @Override
    @NotNull
    protected PaymentMethodType getPaymentMethodType()
    {
        return PaymentMethodType.OTHER;
    }
}
