/*
 * Builds a modal-style dialog that asks the user to swipe a card and offers only a right-aligned
 * cancel button. The dialog also acts as an ActionEvent source: listeners are kept in the
 * inherited listenerList and notified through fireActionPerformed, and the cancel button's
 * listener is given this dialog as its target.
 */
package si.quasara.blagajna.card.plugin.lassanacard;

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

public class LassanaCardDialog extends MgDialog {

    public LassanaCardDialog(JComponent parent) {
        super(parent, I18n.i18n("BonusCardPlugin.SwipeCardDialog.Title", "Please swipe card"), true);

        JCancel cancelButton = new JCancel();
        cancelButton.addActionListener(new ForwardingActionListener(this));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(new RightAlignedPanel(cancelButton), BorderLayout.SOUTH);

        setContentPane(mainPanel);
        // pack() runs before setLocationRelativeTo so that positioning relative to the parent uses
        // the dialog's final packed size.
        pack();
        setLocationRelativeTo(parent);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Builds one ACTION_PERFORMED event with this dialog as its source and the given command, then
     * delivers that same event to each registered ActionListener in turn.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }
}
