/*
 * Declares the callback that is told when the network connection status changes.
 */
package si.quasara.blagajna.common.util;

import java.util.EventListener;

public interface NetworkConnectionCheckerListener extends EventListener {

    public void networkConnectionStatusHasChanged();

}
