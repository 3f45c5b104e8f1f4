/*
 * Re-dispatches an ActionEvent to the ActionListeners registered on an owner, which may be a
 * JComponent or an MgDialog. Instances are attached as listeners to inner widgets, and the static
 * forwardActionEvent methods forward a single event on demand. Both routes end in
 * forwardActionEventInternal, which by default rebuilds the event with the owner as its source. An
 * optional action-command filter limits which events an instance passes on.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import si.quasara.common.gui.MgDialog;

/**
 * Forwards the ActionEvent to owner's ActionListeners
 */
public class ForwardingActionListener implements ActionListener {
	private Object owner;
	private boolean setOwnerAsSourceOfActionEvent;
	private String actionCommandFilter;

	private EventListenerList listenerList;

	/**
	 * Passing null picks the String overload, so the owner becomes the event source and no filter
	 * is set.
	 */
	public ForwardingActionListener(JComponent owner) {
		this(owner, null);
	}
	
	public ForwardingActionListener(JComponent owner, boolean setOwnerAsSourceOfActionEvent) {
		this(owner, setOwnerAsSourceOfActionEvent, null);
	}

	public ForwardingActionListener(JComponent owner, String actionCommandFilter) {
		this(owner, true, actionCommandFilter);
	}
	
	public ForwardingActionListener(JComponent owner, boolean setOwnerAsSourceOfActionEvent, String actionCommandFilter) {
		this((Object) owner, setOwnerAsSourceOfActionEvent, actionCommandFilter);
	}

	public ForwardingActionListener(MgDialog owner) {
		this(owner, null);
	}
	
	public ForwardingActionListener(MgDialog owner, boolean setOwnerAsSourceOfActionEvent) {
		this(owner, setOwnerAsSourceOfActionEvent, null);
	}

	public ForwardingActionListener(MgDialog owner, String actionCommandFilter) {
		this(owner, true, actionCommandFilter);
	}
	
	public ForwardingActionListener(MgDialog owner, boolean setOwnerAsSourceOfActionEvent, String actionCommandFilter) {
		this((Object) owner, setOwnerAsSourceOfActionEvent, actionCommandFilter);
	}
	
	private ForwardingActionListener(Object owner, boolean setOwnerAsSourceOfActionEvent, String actionCommandFilter) {
		this.owner = owner;
		this.setOwnerAsSourceOfActionEvent = setOwnerAsSourceOfActionEvent;
		this.actionCommandFilter = actionCommandFilter;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null filter forwards every event; otherwise the command must equal the filter exactly,
		// e.g. filter "Cancel" passes only events whose command is "Cancel", and an event with a
		// null command is dropped.
		if (actionCommandFilter == null || actionCommandFilter.equals(e.getActionCommand())) {
			forwardActionEventInternal(owner, e, setOwnerAsSourceOfActionEvent);
		}
	}

	public static void forwardActionEvent(JComponent owner, ActionEvent e) {
		forwardActionEvent(owner, e, true);
	}
	
	public static void forwardActionEvent(MgDialog owner, ActionEvent e, boolean setOwnerAsSourceOfActionEvent) {
		forwardActionEventInternal(owner, e, setOwnerAsSourceOfActionEvent);
	}
	
	public static void forwardActionEvent(JComponent owner, ActionEvent e, boolean setOwnerAsSourceOfActionEvent) {
		forwardActionEventInternal(owner, e, setOwnerAsSourceOfActionEvent);
	}
	
	private static void forwardActionEventInternal(Object owner, ActionEvent e, boolean setOwnerAsSourceOfActionEvent) {
		ActionEvent myActionEvent;
		if (setOwnerAsSourceOfActionEvent) {
			// The copy keeps the id, command, timestamp and modifiers of the original; only the
			// source changes.
			myActionEvent = new ActionEvent(owner, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
		} else {
			myActionEvent = e;
		}
		
		ActionListener[] listeners;
		if (owner instanceof JComponent) {
			JComponent component = (JComponent) owner;
			listeners = component.getListeners(ActionListener.class);
		} else if (owner instanceof MgDialog) {
			MgDialog dialog = (MgDialog) owner;
			listeners = dialog.getListeners(ActionListener.class);
		} else {
			// A null owner also ends here when the source is not replaced.
			throw new IllegalArgumentException("owner should be a JComponent or a MgDialog, but is " + owner);
		}
		
		// Listeners are read once per forwarded event, so each listener registered on the owner at
		// that moment gets the same event object.
		for (ActionListener listener : listeners) {
			listener.actionPerformed(myActionEvent);
		}
	}

}
