/*
 * Passes mirroring status changes to registered MirroringStatusListeners. When the broadcasting
 * system is started, fireStatusUpdate only sends a MIRRORING_STATUS_CHANGED event, and listeners
 * are notified when that event reaches broadcastListener. Otherwise the listeners are notified
 * directly. Subclasses supply the initial status and how it is shown.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatus;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;

public abstract class MirroringStatusChecker {
	public static final Logger LOG = Logger.getLogger(MirroringStatusChecker.class);

	protected BroadcastListener broadcastListener = new BroadcastListener() {

		@Override
		public void eventReceived(BroadcastEvent event) {
			// Other event types are ignored. The event data is cast to MirroringStatus, so the
			// sender must put one there.
			if (event.getType().equals(BroadcastEventType.MIRRORING_STATUS_CHANGED)) {
				notifyListeners((MirroringStatus) event.getData());
			}
		}
	};

	private EventListenerList listeners = new EventListenerList();

	public void addListener(MirroringStatusListener listener) {
		listeners.add(MirroringStatusListener.class, listener);
	}

	public void removeListener(MirroringStatusListener listener) {
		listeners.remove(MirroringStatusListener.class, listener);
	}

	private void notifyListeners(MirroringStatus status) {
		for (MirroringStatusListener listener : listeners.getListeners(MirroringStatusListener.class)) {
			listener.updateStatus(status);
		}
	}

	public void fireStatusUpdate(ProtelMirroringStatus status) {
		if (BroadcastingSystem.getInstance().isStarted()) {
			try {
				BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.MIRRORING_STATUS_CHANGED, status);
			} catch (Exception ex) {
				// A failed send is only logged, and listeners are not notified locally, so they
				// miss this update.
				LOG.warn("Could not send PROTEL_MIRRORING_STATUS_CHANGED broadcast event", ex);
			}
		} else {
			notifyListeners(status);
		}
	}

	public abstract MirroringStatus getInitialStatus();

	public abstract void showStatus(JComponent jComponent);

}
