/*
 * Provides a single shared Adyen task executor whose behaviour comes entirely from
 * AbstractPaymentPluginTaskExecutor.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTaskExecutor;

public class AdyenTaskExecutor extends AbstractPaymentPluginTaskExecutor {

    /**
     * The holder class is loaded on the first getInstance call, so the JVM creates the instance
     * lazily and only once.
     */
    private static class InstanceHolder {
        private static final AdyenTaskExecutor instance = new AdyenTaskExecutor();
    }
    
    public static AdyenTaskExecutor getInstance() {
        return InstanceHolder.instance;
    }
    
    private AdyenTaskExecutor() {
        
    }
    
}
