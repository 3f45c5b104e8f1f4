/*
 * Callback for each mirroring status update. It extends EventListener so that EventListenerList in
 * MirroringStatusChecker can hold it.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import java.util.EventListener;

public interface MirroringStatusListener extends EventListener {

  public void updateStatus(MirroringStatus status);

}
