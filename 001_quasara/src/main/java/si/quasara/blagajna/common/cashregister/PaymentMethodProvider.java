package si.quasara.blagajna.common.cashregister;

import si.quasara.blagajna.sale.data.PaymentMethod;

/**
 * getPaymentMethod() may return null when the provider's method neither exists nor can be created.
 */
public interface PaymentMethodProvider
{
    PaymentMethod getPaymentMethod();

    /**
     * Payment method for which payment controller should treat payment method as read-ony. It's still fully editable
     * in BO data management.
     *
     * @return
     */
    boolean isPaymentReadOnly();
}
