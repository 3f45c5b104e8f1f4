/*
 * Receives status changes that FiscalisationStatusChecker pushes to its registered listeners.
 */
package si.quasara.fiscalisation;

import java.util.EventListener;

public interface FiscalisationStatusListener extends EventListener {

	void updateStatus(FiscalisationStatus status);

}
