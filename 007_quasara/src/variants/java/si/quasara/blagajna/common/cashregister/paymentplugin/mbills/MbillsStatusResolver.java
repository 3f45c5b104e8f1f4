/*
 * Turns an mBills transaction status into a call on the task callback. ACCEPTED and PENDING report
 * a pending message, TRANSACTION_FAILED reports an exception, and TIME_OUT, INSUFFICIENT_FUNDS and
 * REJECTED report a cancellation. PAID reports success together with the transaction id.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.mbills.data.TransactionStatus;

public class MbillsStatusResolver {

	public void resolve(PaymentPluginTaskCallback callback, TransactionStatus transactionStatus,String transactionId) {

		// A status with no case here, such as AMOUNT_TO_LOW, makes no callback at all; a null
		// status makes the switch throw NullPointerException.
		switch (transactionStatus) {
			case ACCEPTED:
				callback.onPending("Za izvedbo plačila naj kupec z mBills aplikacijo\nposkenira zgornjo QR kodo na ekranu\nali QR kodo na izpisanem listku.");
				break;
			case PENDING:
				callback.onPending("Čakam na potrditev plačila.");
				break;
			case TRANSACTION_FAILED:
				callback.onException("Pri izvajanju plačila je prišlo do napake.\nPlačilo ni bilo uspešno.");
				break;
			case TIME_OUT:
				callback.onCanceled("QR koda za plačilo z mBills je potekla.\nPonovite postopek kreiranja kode in\njo znova predložite kupcu.");
				break;
			case INSUFFICIENT_FUNDS:
				callback.onCanceled("Kupec nima dovolj dobroimetja za plačilo.");
				break;
			case REJECTED:
				callback.onCanceled("Kupec je zavrnil plačilo računa z mBills.");
				break;
			case PAID:
				callback.onSuccess("Plačilo je bilo uspešno izvedeno.", transactionId);
				break;
		}
	}


}
