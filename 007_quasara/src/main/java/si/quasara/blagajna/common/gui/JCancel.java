/*
 * Cancel button with a shared default caption, tooltip and icon and the action command "Cancel",
 * which lets listeners tell it apart by command. Every constructor chains to the two-argument one,
 * where a null WidgetI18n selects the default text and Escape is bound only on request.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

public class JCancel extends MgButton {

    public static final String CANCEL_ACTION_COMMAND = "Cancel";

    public JCancel() {
        this(null);
    }

    public JCancel(boolean handleEscape) {
        this(null, handleEscape);
    }

    public JCancel(WidgetI18n widgetI18n) {
        this(widgetI18n, false);
    }

    public JCancel(WidgetI18n widgetI18n, boolean handleEscape) {
        super(widgetI18n == null ? getDefaultWidgetI18n() : widgetI18n);
        setActionCommand(CANCEL_ACTION_COMMAND);
        setHandleEscape(handleEscape);
    }

    /**
     * Only true has an effect: it binds Escape without modifiers as the accelerator. Passing false
     * leaves any existing accelerator in place.
     */
    public void setHandleEscape(boolean handleEscape) {
        if (handleEscape) {
            setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        }
    }

    public void setCustomText(WidgetI18n widgetI18n) {
        // Passing null restores the default caption, tooltip and icon.
        setWidgetI18n(widgetI18n == null ? getDefaultWidgetI18n() : widgetI18n);
    }

    private static WidgetI18n getDefaultWidgetI18n() {
        return I18n.widgetI18n(
                "OkCancelPanel.CancelButton",
                "&Cancel",
                "Cancels the changes made to the form",
                "/icons16/Cancel_16x16.png"
        );
    }

}
