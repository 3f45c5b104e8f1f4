/*
 * Turns a transaction status into one callback call with a user-facing message. The two pending
 * statuses report onPending, PAID reports onSuccess with the transaction id, and failed, rejected,
 * timed-out or underfunded transactions report a cancellation or an exception.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.mbills.data.TransactionStatus;

public class MbillsStatusResolver {

	public void resolve(PaymentPluginTaskCallback callback, TransactionStatus status, String transactionId) {

		// Any status not listed produces no callback, and a null status makes the switch throw a
		// NullPointerException.
		switch (status) {
			case PENDING:
				callback.onPending("Čakam na potrditev plačila.");
				break;
			case ACCEPTED:
				callback.onPending("Za izvedbo plačila naj kupec z mBills aplikacijo\n"
									+ "poskenira zgornjo QR kodo na ekranu\n"
									+ "ali QR kodo na izpisanem listku.");
				break;
			// Only success passes transactionId on, and its third argument is always null here.
			case PAID:
				callback.onSuccess("Plačilo je bilo uspešno izvedeno.", transactionId, null);
				break;
			case INSUFFICIENT_FUNDS:
				callback.onCanceled("Kupec nima dovolj dobroimetja za plačilo.");
				break;
			// Only a failed transaction is reported as an exception; insufficient funds, rejection
			// and timeout are reported as cancellations.
			case TRANSACTION_FAILED:
				callback.onException("Pri izvajanju plačila je prišlo do napake.\n"
						+ "Plačilo ni bilo uspešno.");
				break;
			case REJECTED:
				callback.onCanceled("Kupec je zavrnil plačilo računa z mBills.");
				break;
			case TIME_OUT:
				callback.onCanceled("QR koda za plačilo z mBills je potekla.\n" +
									"Ponovite postopek kreiranja kode in\n" +
									"jo znova predložite kupcu.");
				break;
		}
	}
}
