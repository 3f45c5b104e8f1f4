package si.quasara.common.gui.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;

/**
 * Lays out a form in the centre, OK/Cancel at the south-east and one extra button at the
 * south-west.
 */
public class EnhancedOkCancelPanel extends JPanel
{
    private JOkCancel okCancel;


    /**
     * Affected components: form(center), okCancel button(south-east) and additionalButton(south-west)
     *
     * @param form form in the center
     * @param additionaButton button in south-west
     */
    public EnhancedOkCancelPanel(JComponent form, MgButton additionaButton)
    {
        // The 10-pixel gaps separate the form from the button row.
        super(new BorderLayout(10, 10));

        add(form);

        okCancel = new JOkCancel();
        // The OK/Cancel actions go to a ForwardingActionListener built on this panel. Listeners
        // added here are kept in this panel's own listenerList, not in okCancel's.
        okCancel.addActionListener(new ForwardingActionListener(this));

        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(new RightAlignedPanel(okCancel), BorderLayout.EAST);
        buttonsPanel.add(new LeftAlignedPanel(additionaButton), BorderLayout.WEST);
        add(buttonsPanel, BorderLayout.SOUTH);
    }


    /**
     * Adds an {@code ActionListener} to this panel.
     *
     * @param actionListener  the {@code ActionListener} to be added
     */
    public void addActionListener(ActionListener actionListener)
    {
        listenerList.add(ActionListener.class, actionListener);
    }


    /**
     * Removes an {@code ActionListener} from this panel.
     *
     * @param actionListener  the {@code ActionListener} to be removed
     */
    public void removeActionListener(ActionListener actionListener)
    {
        listenerList.remove(ActionListener.class, actionListener);
    }


    /**
     * Notifies all listeners that have registered interest for
     * notification on this event type.
     *
     * @param actionCommand  a String containing the "command" that triggered this action
     */
    protected void fireActionPerformed(String actionCommand)
    {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        // Every registered listener gets the same event object, with this panel as its source.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
        {
            actionListener.actionPerformed(actionEvent);
        }
    }


    /**
     * Callers get the OK/Cancel component itself, so they can change its buttons after
     * construction.
     */
    public JOkCancel getOkCancel()
    {
        return okCancel;
    }


}
