/*
 * A runnable payment task tied to one invoice, with cancellation and polling timings given in
 * seconds.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

public interface PaymentPluginTask extends Runnable {

	long getInvoiceId();
	
	void cancel();

	int getCheckIntervalSeconds();

	int getTimeoutSeconds();

	
}
