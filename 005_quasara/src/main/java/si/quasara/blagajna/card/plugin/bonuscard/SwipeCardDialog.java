package si.quasara.blagajna.card.plugin.bonuscard;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;

public class SwipeCardDialog extends MgDialog {

    public SwipeCardDialog(JComponent owner) {
        // Modal: opening the dialog blocks its caller until it is closed.
        super(owner, I18n.i18n("BonusCardPlugin.SwipeCardDialog.Title", "Please swipe card"), true);

        JCancel cancelButton = new JCancel();
        // Cancel is wired through a ForwardingActionListener that is given this dialog.
        cancelButton.addActionListener(new ForwardingActionListener(this));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(new RightAlignedPanel(cancelButton), BorderLayout.SOUTH);
        setContentPane(mainPanel);

        // Pack first so setLocationRelativeTo positions the dialog using its final size.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Adds a listener for action events dispatched by a
     * listenable. "Action" here is defined as "an event that
     * signifies a user request for some executable function."
     *
     * @param listener the listener to receive action events
     */
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    /**
     * Remove a listener for action events from a
     * listenable.
     *
     * @param listener the listener to remove
     */
    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    /**
     * Trigger an action event to be fired.
     *
     * @param actionCommand the command that caused the action
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // Every registered listener receives the same event instance.
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }
}
