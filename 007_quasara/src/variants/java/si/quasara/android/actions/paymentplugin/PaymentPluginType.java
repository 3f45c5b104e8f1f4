/*
 * Names four payment plugin types as enum constants.
 */
package si.quasara.android.actions.paymentplugin;

public enum PaymentPluginType {
    VALU,
    MBILLS,
    BANKART,
    GOCRYPTO
}
