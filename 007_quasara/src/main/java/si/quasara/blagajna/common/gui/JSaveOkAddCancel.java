/*
 * Extends the save, OK and cancel button bar with an "Add + new" button that has the Insert
 * accelerator and the "Add" action command; its clicks go to a ForwardingActionListener bound to
 * this bar. The overrides keep its enabled and focusable state in step with the rest of the bar.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;

public class JSaveOkAddCancel extends JSaveOkCancel{

    public static final String ADD_ACTION_COMMAND = "Add";
    public static final String ADD_ACTION_ACCELERATOR = "INSERT";
    private MgButton addButton;
    private boolean addDisabled = false;

    public JSaveOkAddCancel() {
        addButton = new MgButton(I18n.widgetI18n(
                "JSaveOkAddCancel.AddButton",
                "&Add + new",
                "Add + new (Ins)"
        ), ADD_ACTION_COMMAND);
        addButton.setAccelerator(KeyStroke.getKeyStroke(ADD_ACTION_ACCELERATOR));
        // Inserted at child index 2 of this container, so its position depends on the children the
        // parent constructor already added.
        add(addButton, 2);
        ActionListener actionListener = new ForwardingActionListener(JSaveOkAddCancel.this);
        addButton.addActionListener(actionListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Routed through setAddEnabled so the addDisabled flag can still hold the button off when
        // the bar is enabled.
        setAddEnabled(enabled);
    }

    private void setAddEnabled(boolean enabled) {
        // The button is enabled only when enabling is requested and addDisabled is false.
        addButton.setEnabled(enabled && !addDisabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        addButton.setFocusable(focusable);
    }

}
