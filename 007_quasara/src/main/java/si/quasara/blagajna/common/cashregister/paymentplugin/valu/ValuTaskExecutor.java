/*
 * Holds the one executor shared by every Valú task, so the plugin can cancel a task it started
 * earlier.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTaskExecutor;

public class ValuTaskExecutor extends AbstractPaymentPluginTaskExecutor {

    private static final Logger LOG = Logger.getLogger(ValuTaskExecutor.class);

    private static ValuTaskExecutor instance;

    private ValuTaskExecutor() {
    }

    /**
     * Created lazily on the first call; later calls return the same instance.
     */
    public static ValuTaskExecutor getInstance() {
        if (instance == null) {
            instance = new ValuTaskExecutor();
        }
        return instance;
    }

}
