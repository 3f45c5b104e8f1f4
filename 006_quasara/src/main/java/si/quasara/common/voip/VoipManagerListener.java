/*
 * Receives each new VoipCall that VoipManager creates for the local number.
 */
package si.quasara.common.voip;

import java.util.EventListener;

public interface VoipManagerListener extends EventListener {
   void callReceived(VoipCall voipCall);
}
