/*
 * Callbacks a VoipCall fires after recording its answer or hangup time.
 */
package si.quasara.common.voip;

import java.util.EventListener;

public interface VoipCallListener extends EventListener {
   void callHangUp();
   void callAnswered();
}
