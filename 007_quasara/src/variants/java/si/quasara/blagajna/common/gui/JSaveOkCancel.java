package si.quasara.blagajna.common.gui;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;

/**
 * Small component which represents 'Save', 'OK' and 'Cancel' buttons on a panel. The &quot;Save&quot; button is on
 * the very left, followed by the &quot;Ok&quot; button and then the &quot;Cancel&quot; button.
 *
 * @see si.quasara.blagajna.common.gui.JOkCancel
 */
public class JSaveOkCancel extends JOkCancel {

	/**
	 * Action command of the &quot;save&quot; button.
	 */
	public static final String SAVE_ACTION_COMMAND = "Save";

	/**
	 * The &quot;save&quot; button
	 */
	private MgButton saveButton;

	/**
	 * If the save button is forcibly disabled (means it can't be enabled by the {@link #setEnabled(boolean)} method).
	 */
	private boolean saveDisabled = false;

	/**
	 * Creates a JSaveOkCancel object with save button on the left of the ok button and localizable text labels.
	 */
	public JSaveOkCancel() {
		saveButton = new MgButton(I18n.widgetI18n("JSaveOkClose.SaveButton", "&Save", "Save",
				"/icons16/Save-icon_16x16.png"), SAVE_ACTION_COMMAND);
		// Inserted at index 0 so the save button sits to the left of the buttons the superclass
		// already added.
		add(saveButton, 0);

		/** add an {@link ActionListener} which will forward the save button's {@link ActionEvent} to any listeners of this JSaveOkCancel */
		ActionListener actionListener = new ForwardingActionListener(this);
		// Clicks on the save button reach this panel's own listeners with the SAVE_ACTION_COMMAND
		// action command.
		saveButton.addActionListener(actionListener);
	
		// F8 with no modifiers triggers the save button.
		saveButton.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
	}

	/**
	 * Sets both {@link #setOkEnabled(boolean) okButton.enabled} and {@link #setSaveEnabled(boolean) saveButton.enabled} properties
	 */
	public void setOkAndSaveEnabled(boolean enabled) {
		setOkEnabled(enabled);
		setSaveEnabled(enabled);
	}

	/**
	 * Sets both {@link #setOkVisible(boolean) okButton.visible} and {@link #setSaveVisible(boolean) saveButton.visible} properties
	 */
	public void setOkAndSaveVisible(boolean visible) {
		setOkVisible(visible);
		setSaveVisible(visible);
	}

	/**
	 * Sets the visible property of contained custom save button
	 */
	private void setSaveVisible(boolean visible) {
		saveButton.setVisible(visible);
	}

	/**
	 * Sets whole panel enabled/disabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// This goes through setSaveEnabled so that once disableSave() has run, enabling the panel
		// still leaves the save button disabled.
		setSaveEnabled(enabled);
	}



	/**
	 * Disables the ability to enable the save button (in case there is no save action for this edit form)
	 */
	public void disableSave() {
		saveDisabled = true;
		setSaveEnabled(false);
	}


	/**
	 * Enables the contained save button (unless forbidden).
	 */
	private void setSaveEnabled(boolean enabled) {
		// saveDisabled is never reset, so disableSave() stays in force for the life of this panel.
		saveButton.setEnabled(enabled && ! saveDisabled);
	}



	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		saveButton.setFocusable(focusable);
	}

}
