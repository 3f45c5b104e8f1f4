/*
 * Fills in AbstractPaymentMethodProvider's hooks with a fixed payment code and name. It types the
 * payment as handled by an external payment processor and reports it as read-only.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.AbstractPaymentMethodProvider;
import si.quasara.blagajna.sale.data.PaymentMethodType;

public class WoltPaymentMethodProvider extends AbstractPaymentMethodProvider {

    private static final String PAYMENT_CODE = "wolt";

    private static final String PAYMENT_NAME = "Wolt";

    /**
     * The holder class is initialised on first access to getInstance(), which gives lazy creation
     * that the JVM's class initialisation makes thread-safe.
     */
    private static class InstanceHolder {
        private final static WoltPaymentMethodProvider instance = new WoltPaymentMethodProvider();
    }

    public static WoltPaymentMethodProvider getInstance() {
        return InstanceHolder.instance;
    }

    @NotNull
    @Override
    protected String getPaymentName() {
        return PAYMENT_NAME;
    }

    @NotNull
    @Override
    public String getPaymentCode() {
        return PAYMENT_CODE;
    }

    @NotNull
    @Override
    protected PaymentMethodType getPaymentMethodType() {
        return PaymentMethodType.EXTERNAL_PAYMENT_PROCESSOR;
    }

    /**
     * Always true for this payment method.
     */
    @Override
    public boolean isPaymentReadOnly() {
        return true;
    }
}
