/*
 * Listener told the order ID whose payment pending status has changed.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.EventListener;

public interface PaymentConfirmationPollingListener extends EventListener{

    public void pendingStatusChanged(Long orderId);

}
