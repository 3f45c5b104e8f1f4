/*
 * Turns a terminal value of type T into an ElectronicPaymentSlip.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

public interface SlipConverter<T> {

    ElectronicPaymentSlip toSlip(T terminal);

}
