package si.quasara.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.panel.OkCancelPanel;

/**
 * Shows a form inside an OkCancelPanel. The panel's actions are forwarded to this dialog's own
 * listeners.
 */
public class OkCancelDialog extends MgDialog {

	private final OkCancelPanel okCancelPanel;

	public OkCancelDialog(JComponent owner, String title, JComponent form) {
		super(owner, title, new OkCancelPanel(form));
		// Relies on the superclass constructor installing the passed panel as the content pane.
		okCancelPanel = (OkCancelPanel) getContentPane();
		okCancelPanel.addActionListener(new ForwardingActionListener(this));
	}

	public JOkCancel getOkCancel() {
		return okCancelPanel.getOkCancel();
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public void fireOK() {
		fireActionPerformed("OK");
	}

	public boolean showAndReturnTrueIfOkWasClicked() {
		return showAndReturnTrueIfOkWasClicked(new Validator<OkCancelDialog>() {
			@Override
			public void validate(OkCancelDialog form) throws ValidationException {
				//empty
			}
		});
	}

	/**
	 * The result is read after setVisible returns, so it reflects the click only when the dialog
	 * blocks. Each call adds its own listener and removes it once the dialog is closed.
	 */
	public boolean showAndReturnTrueIfOkWasClicked(final Validator<OkCancelDialog> validator) {
		assert validator != null : "validator should not be null";
		// A one-element array lets the anonymous listener write the result.
		final boolean[] wasOkClicked = new boolean[1];
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any command other than "OK" counts as not clicked. If validate throws, dispose
				// is skipped and the dialog stays open with the flag not yet set.
				validator.validate(OkCancelDialog.this);
				wasOkClicked[0] = "OK".equals(e.getActionCommand());
				dispose();
			}
		};
		addActionListener(listener);
		setVisible(true);
		removeActionListener(listener);
		return wasOkClicked[0];
	}
}
