package si.quasara.blagajna.common.gui;

import java.awt.event.ActionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;

/**
 * Save & Ok & Cancel button panel.
 *
 */
public class JSaveOkCancel extends JOkCancel {

    public static final String SAVE_ACTION_COMMAND = "Save";

    private MgButton saveButton;

    private boolean saveDisabled = false;

    public JSaveOkCancel() {
        saveButton = new MgButton(I18n.widgetI18n("JSaveOkClose.SaveButton", "&Save", "Save",
                                                         "/icons16/Save-icon_16x16.png"),
                                  SAVE_ACTION_COMMAND);
        // Index 0 places Save left of OK and Cancel. setCancelVisible re-adds Cancel at the end,
        // so the order stays Save, OK, Cancel.
        add(saveButton, 0); // add the button as the first component

        // listenerList is used to manage the list of listeners
        ActionListener actionListener = new ForwardingActionListener(this);

        // register forwarding listener
        saveButton.addActionListener(actionListener);
    }

    /**
     * A shorthand method to enable/disable both ok and save buttons. Some forms
     * are easily saveable at all times (save == ok) and some are not.
     * @param enabled
     */
    public void setOkAndSaveEnabled(boolean enabled) {
        setOkEnabled(enabled);
        setSaveEnabled(enabled);
    }

    /**
     * The parent enables OK and Cancel. Save then goes through setSaveEnabled, so the disableSave
     * lock still applies.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setSaveEnabled(enabled);
    }

    /**
     * Call this method to whelp the saveButton into eternal disabled state (and
     * also overwrite every setEnabled(true) calls).
     */
    public void disableSave() {
        // One-way flag: nothing clears it. Later setEnabled(true) or setOkAndSaveEnabled(true)
        // calls leave Save disabled.
        saveDisabled = true;
        setSaveEnabled(false);
    }

    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled && !saveDisabled);
    }

    /**
     * Adds Save to the parent's buttons-only focus change.
     */
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        saveButton.setFocusable(focusable);
    }
}
