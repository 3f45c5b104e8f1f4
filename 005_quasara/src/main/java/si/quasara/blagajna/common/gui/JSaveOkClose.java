package si.quasara.blagajna.common.gui;

import java.awt.event.ActionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;

/**
 * Save & Ok & Close button panel.
 *
 */
public class JSaveOkClose extends JOkClose {

    public static final String SAVE_ACTION_COMMAND = "Save";

    private MgButton saveButton;

    public JSaveOkClose() {
        saveButton = new MgButton(I18n.widgetI18n("JSaveOkClose.SaveButton", "&Save", "Save",
                                                         "/icons16/Save-icon_16x16.png"),
                                  SAVE_ACTION_COMMAND);
        // Index 0 places Save left of OK and Close.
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
     * The parent enables OK and Close; Save follows the same flag.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setSaveEnabled(enabled);
    }

    /**
     * There is no permanent-disable flag here, so any enable call re-enables Save.
     */
    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        saveButton.setFocusable(focusable);
    }
}
