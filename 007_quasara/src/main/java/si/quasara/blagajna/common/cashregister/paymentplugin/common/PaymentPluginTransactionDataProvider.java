/*
 * Supplies a payment plugin's transaction data on request.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

public interface PaymentPluginTransactionDataProvider {

	PaymentTransactionData getData();
}
