/*
 * Provides the shared GoCryptoTaskExecutor that the plugin and its payment tasks reach through
 * getInstance, so tasks are started, cancelled and removed on the same executor. All scheduling
 * behaviour comes from AbstractPaymentPluginTaskExecutor.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTaskExecutor;

/**
 *
 * Use it to stop and start {@link GoCryptoPaymentTask payment tasks}.
 */
public class GoCryptoTaskExecutor extends AbstractPaymentPluginTaskExecutor {

    private static final Logger LOG = Logger.getLogger(GoCryptoTaskExecutor.class);

    private static GoCryptoTaskExecutor instance;

    private GoCryptoTaskExecutor() {
    }

    /**
     * The instance is created lazily on the first call and reused afterwards.
     */
    public static GoCryptoTaskExecutor getInstance() {
        if (instance == null)
            instance = new GoCryptoTaskExecutor();
        return instance;
    }
}
