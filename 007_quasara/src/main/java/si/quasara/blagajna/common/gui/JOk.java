/*
 * OK button that carries the action command "OK", F9 as its accelerator and a default caption
 * whose translation key changes in POS mode. While attached to a window, it registers itself as
 * the root pane's default button.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.i18n.WidgetI18n;

public class JOk extends MgButton {

    public static final String OK_ACTION_COMMAND = "OK";
    public static final String OK_ACTION_ACCELERATOR = "F9";

    public JOk() {
        super(getDefaultWidgetI18n());
        setActionCommand(OK_ACTION_COMMAND);
        setAccelerator(KeyStroke.getKeyStroke(OK_ACTION_ACCELERATOR));
    }

    private static WidgetI18n getDefaultWidgetI18n() {

        // POS mode reads a separate translation key but keeps the same fallback text and icon.
        String translationKey = MgWidgetUtils.isPosMode() ? "OkCancelPanel.OKButtonPos" : "OkCancelPanel.OKButton";

        return I18n.widgetI18n(
                translationKey,
                "&OK",
                "Confirms the form",
                "/icons16/Check_16x16.png"
        );
    }

    @Override
    public void addNotify() {
        // Once in a displayable hierarchy, the button becomes the default button of the enclosing
        // root pane, if there is one.
        super.addNotify();
        JRootPane rootPane = MgWidgetUtils.getAncestorOfClass(JRootPane.class, this);
        if (rootPane != null) {
            rootPane.setDefaultButton(this);
        }
    }

    @Override
    public void removeNotify() {
        // Clears the root pane's default button before super.removeNotify, while the ancestor can
        // still be found.
        JRootPane rootPane = MgWidgetUtils.getAncestorOfClass(JRootPane.class, this);
        if (rootPane != null) {
            rootPane.setDefaultButton(null);
        }
        super.removeNotify();
    }

    public void setCustomText(WidgetI18n widgetI18n) {
        setWidgetI18n(widgetI18n == null ? getDefaultWidgetI18n() : widgetI18n);
    }

}
