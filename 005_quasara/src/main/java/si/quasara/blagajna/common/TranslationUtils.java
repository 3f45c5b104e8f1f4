/*
 * Turns on an in-place translation mode: initTranslationMode points the I18n bundle at a class
 * loader over the configured translation folder and installs a global mouse listener. A mouse
 * press with Ctrl or Alt held over a widget that carries a WidgetI18n opens a shared edit dialog
 * for it. Over a plain JLabel it instead shows the label's text and that text's key in the
 * default-locale bundle.
 */
package si.quasara.blagajna.common;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JComponent;
import javax.swing.JLabel;

import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.i18n.WidgetI18nEditDialog;

public class TranslationUtils {

    static void initTranslationMode() {
        try {
            // The trailing slash makes the class loader treat the URL as a directory; a property
            // value that does not form a valid URL surfaces as a RuntimeException.
            I18nBundle.setTranslationClassLoader(URLClassLoader.newInstance(new URL[]{new URL("file://" + Configuration.getProperty("translationDir") + "/")}));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(new MyAWTEventListener(), AWTEvent.MOUSE_EVENT_MASK);
    }

    private static class MyAWTEventListener implements AWTEventListener {

        private WidgetI18nEditDialog editDialog;

        @Override
        public void eventDispatched(AWTEvent event) {
            MouseEvent e = (MouseEvent) event;
            // Passes when either Alt or Ctrl is down: a Ctrl press gives a nonzero AND and
            // continues, while a plain press, or any non-press event, returns at once.
            if (e.getID() != MouseEvent.MOUSE_PRESSED || (e.getModifiersEx() & (MouseEvent.ALT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK)) <= 0) {
                return;
            }
            JComponent component = findI18nComponentAt(e.getComponent(), e.getPoint());
            if (component == null) {
                String text = findTextAt(e.getComponent(), e.getPoint());
                if (text == null) {
                    // Thrown on the event thread when neither an i18n widget nor a label lies
                    // under the pointer; e.consume() below is then skipped.
                    throw new UserException("This component has no widgetI18n!");
                } else {
                    MgOptionPane.showMessageDialog(component, "Text: " + text + "\nKey: " + I18n.getDefaultLocaleI18nBundle().findKey(text));
                }
            } else {
                // Created once and reused, so later clicks only refill the same dialog through
                // updateForm.
                if (editDialog == null) {
                    editDialog = new WidgetI18nEditDialog();
                    editDialog.pack();
                    editDialog.setLocationRelativeTo(null);
                }
                editDialog.updateForm(component, MgWidgetUtils.getWidgetI18n(component));

                editDialog.setVisible(true);
            }
            e.consume();
        }

        private String findTextAt(Component component, Point point) {
            if (component instanceof Container) {
                Container container = (Container) component;
                Component compAt = container.findComponentAt(point);
                if (compAt instanceof JLabel) {
                    JLabel label = (JLabel) compAt;
                    return label.getText();
                }
            }
            return null;
        }

        private JComponent findI18nComponentAt(Component component, Point point) {
            if (component instanceof Container) {
                Container container = (Container) component;
                // findComponentAt returns the deepest visible component at the point in this
                // container's coordinates, which match the event point because both are relative
                // to the event's source.
                Component compAt = container.findComponentAt(point);
                if (compAt instanceof JComponent) {
                    JComponent jComponent = (JComponent) compAt;
                    WidgetI18n widgetI18n = MgWidgetUtils.getWidgetI18n(jComponent);
                    if (widgetI18n != null) {
                        return jComponent;
                    }
                }
            }
            return null;
        }
    }
}
