package si.quasara.blagajna.common.gui;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.common.i18n.WidgetI18n;

/**
 * Ok & Cancel button panel.
 *
 */
public class JOkCancel extends JPanel {

    public static final String OK_ACTION_COMMAND = "OK";
    public static final String CANCEL_ACTION_COMMAND = "Cancel";

    private JOk okButton;
    private JCancel cancelButton;

    public JOkCancel() {

        // One row with any number of columns and a 3 pixel gap, so all buttons get equal width.
        setLayout(new GridLayout(1, 0, 3, 0));
        okButton = new JOk();
        cancelButton = new JCancel();

        // Add order is the left-to-right order: OK, then Cancel.
        add(okButton);
        add(cancelButton);

        // listenerList is used to manage the list of listeners

        ActionListener actionListener = new ForwardingActionListener(this);

        // register forwarding listener
        okButton.addActionListener(actionListener);
        // Both buttons share one forwarding listener bound to this panel, so clicks reach
        // listeners added through addActionListener below.
        cancelButton.addActionListener(actionListener);
    }

    /**
     * Clicks only when enabled, so callers cannot fire a disabled button.
     */
    public void doCancelClick() {
        if (cancelButton.isEnabled()) {
            cancelButton.doClick();
        }
    }

    public void doOkClick() {
        if (okButton.isEnabled()) {
            okButton.doClick();
        }
    }

    /**
     * Listeners are kept in JComponent's listenerList, the same list the forwarding listener
     * targets.
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Overrides any earlier setOkEnabled or setCancelEnabled call on both buttons.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        okButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    /**
     * Enables/disables the ok button.
     * @param enabled true to enable button, otherwise false
     */
    public void setOkEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
    }

    /**
     * Enables/disables the cancel button.
     * @param enabled true to enable button, otherwise false
     */
    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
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

    public void setCancelFocusable(boolean focusable) {
        cancelButton.setFocusable(focusable);
    }

    public void setOkVisible(boolean visible) {
        okButton.setVisible(visible);
    }

    /**
     * Removing and re-adding puts Cancel last, to the right of OK and of anything inserted before
     * it. When hidden it is also taken out of the grid, so its column goes to the remaining
     * buttons.
     */
    public void setCancelVisible(boolean visible) {
        cancelButton.setVisible(visible);
        if (visible) {
            remove(cancelButton);
            // cancel button is to be right from ok button
            add(cancelButton);
        } else {
            remove(cancelButton);
        }
    }

    public boolean isCancelVisible() {
        return cancelButton.isVisible();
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

    public JCancel getCancelButton() {
        return cancelButton;
    }

    /**
     * Pass false to make the buttons non-focusable. This allows to use ENTER key in fields
     * (and perhaps have ENTER key be the default button for the dialog).
     * @param focusable
     */
    public void setFocusable(boolean focusable) {
        okButton.setFocusable(focusable);
        cancelButton.setFocusable(focusable);
    }
}
