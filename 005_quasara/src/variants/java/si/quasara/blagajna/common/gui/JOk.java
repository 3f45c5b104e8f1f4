/*
 * A button labelled from the "OkCancelPanel.OKButton" text with action command "OK" that makes
 * itself the default button of its enclosing root pane while it sits in a displayed hierarchy, so
 * Enter there clicks it.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.JRootPane;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Okay button used by JOkCancel.
 */
public class JOk extends MgButton {

    public static final String OK_ACTION_COMMAND = "OK";

    public JOk() {
        super(getDefaultWidgetI18n());
        setActionCommand(OK_ACTION_COMMAND);
    }

    private static WidgetI18n getDefaultWidgetI18n() {
        return I18n.widgetI18n("OkCancelPanel.OKButton", "&OK",
                "Confirms the form",
                "/icons16/Check_16x16.png");
    }

    /**
     * The JRootPane ancestor is looked up only once the button has joined a hierarchy; with no
     * root pane above, nothing is set.
     */
    public void addNotify() {
        super.addNotify();
        // get the RootPane container
        JRootPane rootPane = MgWidgetUtils.getAncestorOfClass(JRootPane.class, this);
        if (rootPane != null) {
            rootPane.setDefaultButton(this); // regardless if this button is focusable or not
        }
    }

    /**
     * The default button is cleared before super.removeNotify, while the root pane ancestor can
     * still be found.
     */
    public void removeNotify() {
        JRootPane rootPane = MgWidgetUtils.getAncestorOfClass(JRootPane.class, this);
        if (rootPane != null) {
            rootPane.setDefaultButton(null);
        }
        super.removeNotify();
    }

    /**
     * Passing null restores the default label, tooltip and icon.
     */
    public void setCustomText(WidgetI18n widgetI18n) {
        setWidgetI18n(widgetI18n == null ? getDefaultWidgetI18n() : widgetI18n);
    }
}
