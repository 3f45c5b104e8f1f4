/*
 * Lists the payment plugin kinds that the actions here switch on.
 */
package si.quasara.android.actions.paymentplugin;

public enum PaymentPluginType {
    VALU,
    MBILLS,
    BANKART,
    GOCRYPTO,
    SIX,
    EDAVKIBON,
    ADYEN,
    MYPOS
}
