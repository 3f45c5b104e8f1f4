/*
 * Receives whether any messages are still waiting to be read.
 */
package si.quasara.blagajna.common.message;

import java.util.EventListener;

public interface MessageListener extends EventListener {
    void handleMessagesStatus(boolean hasPendingMessages);
}
