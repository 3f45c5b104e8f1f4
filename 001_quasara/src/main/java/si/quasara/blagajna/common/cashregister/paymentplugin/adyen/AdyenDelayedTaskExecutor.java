/*
 * Singleton DelayedTasksExecutor for Adyen that passes each delayed payment task to the
 * AdyenTaskExecutor singleton.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import si.quasara.blagajna.common.cashregister.paymentplugin.DelayedTasksExecutor;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;

public class AdyenDelayedTaskExecutor extends DelayedTasksExecutor {

  /**
   * Holder-class idiom: the instance is created on the first getInstance call, and JVM class
   * initialisation ensures only one instance even if several threads make that first call at once.
   */
  private static class InstanceHolder {
    private static final AdyenDelayedTaskExecutor instance = new AdyenDelayedTaskExecutor();
  }

  public static AdyenDelayedTaskExecutor getInstance() {
    return InstanceHolder.instance;
  }

  private AdyenDelayedTaskExecutor() {
    super();
  }

  @Override
  protected void executeTaskInternal(PaymentPluginTask task) {
    AdyenTaskExecutor.getInstance().executeTask(task);
  }

}
