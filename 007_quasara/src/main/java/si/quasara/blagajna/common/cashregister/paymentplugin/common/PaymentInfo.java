/*
 * Pairs a payment value of type DATA with a string form: serialize produces the string and
 * deserialize rebuilds the value.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

public interface PaymentInfo<DATA> {

    String serialize();
    
    DATA deserialize();
}
