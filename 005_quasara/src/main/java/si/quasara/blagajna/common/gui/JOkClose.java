package si.quasara.blagajna.common.gui;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.common.gui.panel.JClose;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Ok & Close button panel.
 *
 */
public class JOkClose extends JPanel {

    public static final String OK_ACTION_COMMAND = "OK";
    public static final String CLOSE_ACTION_COMMAND = "Close";

    private JOk okButton;
    private JClose closeButton;

    public JOkClose() {

        // One row with any number of columns and a 5 pixel gap, so all buttons get equal width.
        setLayout(new GridLayout(1, 0, 5, 0));
        okButton = new JOk();
        closeButton = new JClose();

        // Add order is the left-to-right order: OK, then Close.
        add(okButton);
        add(closeButton);

        // listenerList is used to manage the list of listeners

        ActionListener actionListener = new ForwardingActionListener(this);

        // register forwarding listener
        okButton.addActionListener(actionListener);
        // Both buttons share one forwarding listener bound to this panel, so clicks reach
        // listeners added through addActionListener below.
        closeButton.addActionListener(actionListener);
    }

    /**
     * Clicks only when enabled, so callers cannot fire a disabled button.
     */
    public void doCloseClick() {
        if (closeButton.isEnabled()) {
            closeButton.doClick();
        }
    }

    public void doOkClick() {
        if (okButton.isEnabled()) {
            okButton.doClick();
        }
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Overrides any earlier setOkEnabled or setCloseEnabled call on both buttons.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        okButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
    }

    /**
     * Enables/disables the ok button.
     * @param enabled true to enable button, otherwise false
     */
    public void setOkEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
    }

    /**
     * Enables/disables the close button.
     * @param enabled true to enable button, otherwise false
     */
    public void setCloseEnabled(boolean enabled) {
        closeButton.setEnabled(enabled);
    }

    /**
     * Sets the ok button action command.
     * @param okActionCommand
     */
    public void setOkActionCommand(String okActionCommand) {
        okButton.setActionCommand(okActionCommand);
    }

    /**
     * Pass false to make the okButton non-focusable. This allows to use ENTER key in fields
     * (and perhaps have ENTER key be the default button for the dialog).
     * @param focusable
     */
    public void setOkFocusable(boolean focusable) {
        okButton.setFocusable(focusable);
    }

    public void setCloseFocusable(boolean focusable) {
        closeButton.setFocusable(focusable);
    }

    public void setOkVisible(boolean visible) {
        okButton.setVisible(visible);
    }

    /**
     * Only hides the button. It stays in the panel, and GridLayout counts hidden components, so
     * its slot stays empty.
     */
    public void setCloseVisible(boolean visible) {
        closeButton.setVisible(visible);
    }

    /**
     * Sets the custom text of the Ok button.
     * @param widgetI18n
     */
    public void setCustomOkButtonText(WidgetI18n widgetI18n) {
        okButton.setCustomText(widgetI18n);
    }

    public JOk getOkButton() {
        return okButton;
    }

    public JClose getCloseButton() {
        return closeButton;
    }

    /**
     * Pass false to make the buttons non-focusable. This allows to use ENTER key in fields
     * (and perhaps have ENTER key be the default button for the dialog).
     * @param focusable
     */
    public void setFocusable(boolean focusable) {
        // Changes only the buttons; the panel's own focusability is left as it is.
        okButton.setFocusable(focusable);
        closeButton.setFocusable(focusable);
    }
}
