/*
 * Reacts to the outcome of an Adyen transaction-check task. While the terminal is busy or the
 * payment is still pending, the same task goes back into AdyenPendingTasksQueue, but only if
 * canProceed allows it. Cancellation and voiding end the check by passing the task to
 * handlePaymentStatusResolved with a not-processed or a processed modifier.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractQueueTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.NotProcessedModifier;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.ProcessedModifier;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

class AdyenPendingTaskCallback extends AbstractQueueTaskCallback<AdyenTerminalTransactionCheckTask, AdyenPlugin> {

	private static final Logger LOG = Logger.getLogger(AdyenPendingTaskCallback.class);

	public AdyenPendingTaskCallback(AdyenTerminalTransactionCheckTask task) {
		// Each callback gets its own new AdyenPlugin, which the modifiers receive as plugin.
		super(task, new AdyenPlugin());
	}
	@Override
	public void onTerminalBusy() {
		if (canProceed()) {
			addToQueue(task);
		}
	}
	@Override
	public void onPending(String message) {
		if (canProceed()) {
			addToQueue(task);
		}
	}
	@Override
	public void onCanceled(String message) {
		// The parent's cancellation handling runs before the payment is resolved as not processed.
		super.onCanceled(message);

		handlePaymentStatusResolved(task, new NotProcessedModifier(plugin));
	}
	@Override
	public void addToQueue(AdyenTerminalTransactionCheckTask task) {
		AdyenPendingTasksQueue.getInstance().put(task);
	}
	@Override
	public Logger getLogger() {
		return LOG;
	}
	@Override
	public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip paymentSlip) {
		// The provider's payment id and slip from the voided outcome are carried into
		// ProcessedModifier.
		handlePaymentStatusResolved(task, new ProcessedModifier(plugin, providersPaymentId, paymentSlip));
	}

}
