/*
 * Contract for starting, cancelling and removing payment plugin tasks, and for asking whether any
 * task, or one for a given invoice, is held.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

public interface PaymentPluginTaskExecutor {

    void executeTask(PaymentPluginTask pluginTask);

    void cancelTask(PaymentPluginTask pluginTask);

    boolean isEmpty();

    boolean isTaskRunning(long invoiceId);

    void removeTask(PaymentPluginTask pluginTask);

}
