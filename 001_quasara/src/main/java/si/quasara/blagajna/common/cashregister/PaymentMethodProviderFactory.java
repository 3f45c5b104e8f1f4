/*
 * Maps a payment method code to one shared provider instance. Codes are compared ignoring case and
 * checked in a fixed order, so the first match wins. A null, empty or unknown code falls back to
 * the dummy provider.
 */
package si.quasara.blagajna.common.cashregister;

import si.quasara.blagajna.common.cashregister.wolt.WoltPaymentMethodProvider;
import si.quasara.blagajna.externalservices.bentral.BentralAdvancePaymentProvider;
import si.quasara.blagajna.externalservices.bentral.BentralCreditCardPaymentProvider;
import si.quasara.blagajna.externalservices.bentral.BentralPaymentProvider;
import si.quasara.common.util.StringUtils;

public class PaymentMethodProviderFactory
{
    /**
     * Each holder class is initialized only on first access, so its provider is built once, lazily
     * and thread-safely by JVM class initialization. Building one runs the base class's database
     * lookup and may also write a payment method.
     */
    private static class CreditPaymentMethodInstanceHolder
    {
        public static final CreditPaymentMethodProvider instance = new CreditPaymentMethodProvider();
    }

    private static class CreditCardPaymentMethodInstanceHolder
    {
        public static final CreditCardPaymentMethodProvider instance = new CreditCardPaymentMethodProvider();
    }

    private static class DummyPaymentMethodInstanceHolder
    {
        public static final DummyPaymentMethodProvider instance = new DummyPaymentMethodProvider();
    }

    public static PaymentMethodProvider getPaymentMethodProvider(String paymentMethodCode)
    {
        if (StringUtils.isEmptyOrNull(paymentMethodCode))
        {
            return DummyPaymentMethodInstanceHolder.instance;
        }
        else if (paymentMethodCode.equalsIgnoreCase(CreditPaymentMethodProvider.PAYMENT_METHOD_CODE))
        {
            return CreditPaymentMethodInstanceHolder.instance;
        }
        else if (paymentMethodCode.equalsIgnoreCase(CreditCardPaymentMethodProvider.PAYMENT_METHOD_CODE))
        {
            return CreditCardPaymentMethodInstanceHolder.instance;
        }
        else if (paymentMethodCode.equalsIgnoreCase(BentralCreditCardPaymentProvider.getInstance().getPaymentCode()))
        {
            return BentralCreditCardPaymentProvider.getInstance();
        }
        else if (paymentMethodCode.equalsIgnoreCase(BentralAdvancePaymentProvider.getInstance().getPaymentCode()))
        {
            return BentralAdvancePaymentProvider.getInstance();
        }
        else if (paymentMethodCode.equalsIgnoreCase(BentralPaymentProvider.getInstance().getPaymentCode()))
        {
            return BentralPaymentProvider.getInstance();
        }
        else if (paymentMethodCode.equalsIgnoreCase(WoltPaymentMethodProvider.getInstance().getPaymentCode()))
        {
            return WoltPaymentMethodProvider.getInstance();
        }
        else
        {
            return DummyPaymentMethodInstanceHolder.instance;
        }
    }
}
