/*
 * Button wired as a close control: it carries the "Close" action command, Escape as accelerator
 * and a cross icon, and lets its text be hidden while remembering it for later.
 */
package si.quasara.common.gui.panel;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

/**
 * MgButton with close icon (a cross) and handles the 'Esc' Keystroke.
 */
public class JClose extends MgButton {

    /**
     * Loaded once per class from the classpath and shared by every instance.
     */
    private static Icon ICON = new ImageIcon(JClose.class.getResource("/si/quasara/blagajna/X.gif"));

    public static final String CLOSE_ACTION_COMMAND = "Close";

    private String hiddenText;
    private boolean textVisible = true;

    public JClose() {
        // The cast selects the Privilege constructor, since a bare null would match both
        // one-argument constructors.
        this((Privilege) null);
    }

    public JClose(Privilege privilege) {
        this(null, privilege);
    }

    public JClose(WidgetI18n i18n) {
        this(i18n, null);
    }

    public JClose(WidgetI18n i18n, Privilege privilege) {
        super(privilege);
        setActionCommand(CLOSE_ACTION_COMMAND);
        setWidgetI18n(i18n == null ? I18n.widgetI18n("JClose", "Close", "Close this screen") : i18n);
        setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        setIcon(ICON);
        setIconVisible(false);
    }

    @Override
    public void setText(String text) {
        // While hidden, new text is only stored, so showing it later displays the latest value.
        if (textVisible)
            super.setText(text);
        else
            hiddenText = text;
    }

    public void setTextVisible(boolean visible) {
        boolean wasVisible = this.textVisible;
        this.textVisible = visible;
        if (visible)
            super.setText(hiddenText);
        else {
            // Saving only on a visible-to-hidden change keeps a second hide from overwriting the
            // stored text with null; e.g. hide, hide, show restores the original label.
            if (wasVisible)
                hiddenText = getText();
            super.setText(null);
        }
    }

    public boolean isTextVisible() {
        return textVisible;
    }
}
