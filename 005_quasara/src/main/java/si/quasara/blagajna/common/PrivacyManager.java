/*
 * Holds one application-wide flag saying whether privacy is compromised, and notifies registered
 * change listeners when it changes. The single instance is created eagerly and shared through
 * getInstance.
 */
package si.quasara.blagajna.common;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class PrivacyManager {
	
	private static final PrivacyManager instance = new PrivacyManager();
	
	public boolean privacyCompromised;
	
	private EventListenerList listenerList = new EventListenerList();
	
	public void setPrivacyCompromised(boolean privacyCompromised) {
		// Setting the current value again fires no event.
		if (this.privacyCompromised == privacyCompromised) {
			return;
		}
		this.privacyCompromised = privacyCompromised;
		fireStateChanged();
	}
	
	public boolean isPrivacyCompromised() {
		return privacyCompromised;
	}
	
	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		listenerList.remove(ChangeListener.class, listener);
	}
	
	protected void fireStateChanged() {
		for (ChangeListener changeListener : listenerList.getListeners(ChangeListener.class)) {
			// A new ChangeEvent with this manager as its source is created for each listener.
			changeListener.stateChanged(new ChangeEvent(this));
		}
	}
	
	public static PrivacyManager getInstance() {
		return instance;
	}
	
}
