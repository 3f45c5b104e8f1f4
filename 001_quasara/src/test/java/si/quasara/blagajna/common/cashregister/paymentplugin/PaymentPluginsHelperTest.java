package si.quasara.blagajna.common.cashregister.paymentplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto.GoCryptoPlugin;
import si.quasara.blagajna.order.PaymentPluginMethod;

/**
 * The plug-in that the POS hands a payment of a plug-in payment method to.
 */
public class PaymentPluginsHelperTest {

    @Test
    public void goCryptoPaymentsGoThroughItsPlugin() {
        assertTrue(PaymentPluginsHelper.getPluginByCode(PaymentPluginMethod.GO_CRYPTO_EXTERNAL_PAYMENT_METHOD_CODE.getCode()) instanceof GoCryptoPlugin);
        assertTrue(PaymentPluginsHelper.getPluginByCode(PaymentPluginMethod.GO_CRYPTO_TRANSITION_PAYMENT_CODE.getCode()) instanceof GoCryptoPlugin);
    }
}
