/*
 * Passes mirroring status changes to registered MirroringStatusListeners, and leaves the starting
 * status and its display to subclasses. fireStatusUpdate sends the status as a
 * MIRRORING_STATUS_CHANGED broadcast when the broadcasting system is running. The
 * broadcastListener field turns such events back into listener calls. When broadcasting is not
 * running, listeners are notified directly on the calling thread.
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
          
  public abstract MirroringStatus getInitialStatus();

  public abstract void showStatus(JComponent parent);

  /**
   * Events of any other type are ignored. A payload that is not a MirroringStatus fails the cast
   * with ClassCastException.
   */
  protected BroadcastListener broadcastListener = new BroadcastListener() {
    @Override
    public void eventReceived(BroadcastEvent event) {
      if (event.getType().equals(BroadcastEventType.MIRRORING_STATUS_CHANGED)) {
        notifyListeners((MirroringStatus) event.getData());
      }
    }
  };

  private EventListenerList listeners;

  public MirroringStatusChecker() {
    super();
    listeners = new EventListenerList();
  }

  public void addListener(MirroringStatusListener listener) {
    listeners.add(MirroringStatusListener.class, listener);
  }

  public void removeListener(MirroringStatusListener listener) {
    listeners.remove(MirroringStatusListener.class, listener);
  }

  private void notifyListeners(MirroringStatus status) {
    // EventListenerList keeps duplicates, so a listener added twice is called twice. Listeners run
    // in turn on the calling thread.
    for (MirroringStatusListener listener : listeners.getListeners(MirroringStatusListener.class)) {
      listener.updateStatus(status);
    }
  }

  public void fireStatusUpdate(ProtelMirroringStatus status) {
    // When broadcasting is running, local listeners are not called here and are reached only
    // through the broadcast event. A send failure is logged and that update is dropped.
    if (BroadcastingSystem.getInstance().isStarted()) {
      try {
        BroadcastingSystem.getInstance()
            .sendEvent(BroadcastEventType.MIRRORING_STATUS_CHANGED, status);
      } catch (Exception ex) {
        LOG.warn("Could not send PROTEL_MIRRORING_STATUS_CHANGED broadcast event", ex);
      }
    } else {
      notifyListeners(status);
    }
  }

}
