package si.quasara.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.panel.OkCancelPanel;

/**
 * Dialog with OkCancelPanel inside.
 *
 * @see si.quasara.common.gui.panel.OkCancelPanel
 */
public class OkCancelDialog extends MgDialog {

    /**
     * This is the content pane itself, so dialog events come from this panel's buttons.
     */
    private final OkCancelPanel okCancelPanel;


    /**
     * Creates a new instance of this class.
     *
     * @param owner the top-level component
     * @param title dialog title
     * @param form the form component to put inside this panel
     */
    public OkCancelDialog(JComponent owner, String title, JComponent form) {
        super(owner, title, new OkCancelPanel(form));
        // The cast relies on the superclass installing the panel passed to it as the content pane.
        this.okCancelPanel = (OkCancelPanel)getContentPane();
        okCancelPanel.addActionListener(new ForwardingActionListener(this));
    }


    /**
     * Returns the Ok-Cancel component found in this panel.
     */
    public JOkCancel getOkCancel() {
        return okCancelPanel.getOkCancel();
    }


    /**
     * Adds an ActionListener for this dialog.
     *
     * @param actionListener the listener to add
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }


    /**
     * Removes an ActionListener for this dialog.
     *
     * @param actionListener the listener to remove
     */
    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }


    /**
     * A new event is built with this dialog as source, so listeners never see the panel as the
     * source.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }


    /**
     * Shows the dialog and returns true if the Ok button is pressed, otherwise returns false.
     */
    public boolean showAndReturnTrueIfOkWasClicked() {
        // The no-op validator lets both buttons close the dialog without any checks.
        return showAndReturnTrueIfOkWasClicked(new Validator<OkCancelDialog>() {
            public void validate(OkCancelDialog okCancelDialog) throws ValidationException {
            }
        });
    }

    /**
     * Shows the dialog and returns true if the Ok button is pressed, otherwise returns false.
     * When a button is pressed the dialog is passed to the validator before it is disposed.
     *
     * @param validator visitor that validates and applies dialog data
     */
    public boolean showAndReturnTrueIfOkWasClicked(final Validator<OkCancelDialog> validator) {
        // Checked only when assertions are enabled. Otherwise a null validator fails later, at the
        // first button press.
        assert validator != null: "validator should not be null";

        // A one-element array lets the anonymous listener store the result in a local that must
        // stay effectively final.
        final boolean[] wasOkClicked = new boolean[1];
        // Each call adds its own listener and removes it once the dialog is closed.
        final ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is set after validation. If the validator throws, dispose() is
                // skipped, the dialog stays open, and the flag keeps its previous value. The
                // validator also runs for Cancel.
                validator.validate(OkCancelDialog.this);
                wasOkClicked[0] = "OK".equals(e.getActionCommand());
                OkCancelDialog.this.dispose();
            }
        };
        this.addActionListener(listener);

        setVisible(true);
        this.removeActionListener(listener);
        // Read after setVisible(true) returns, so it holds the last button handled by the
        // listener.
        return wasOkClicked[0];
    }
}
