/*
 * A panel that pairs an order-status combo box with void and restore buttons. setStatus fills the
 * combo with the current status followed by its next possible statuses, and shows only the buttons
 * that apply. When the user picks a status, the panel's own listeners receive
 * "orderStatusChanged". If a listener throws a RuntimeException, the selection returns to the last
 * set status and the exception is rethrown.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;

public class OrderStatusComboBox extends JPanel {

    private MgEnumComboBox comboBox = new MgEnumComboBox<>();

    private VoidAndRestoreButtonsPanel voidAndRestoreButtonsPanel;

    /**
     * Set while the combo's items are rebuilt, so the rebuild does not fire a status change.
     */
    private boolean changingComboBoxOptions;

    /**
     * The status from the last setStatus call, which is used to undo a rejected selection.
     */
    private OrderStatus lastStatus;

    public OrderStatusComboBox() {
        super(new BorderLayout(24, 3));

        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (changingComboBoxOptions) {
                    return;
                }
                fireOrderStatusChanged();
            }
        });

        voidAndRestoreButtonsPanel = new VoidAndRestoreButtonsPanel();
        voidAndRestoreButtonsPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both buttons go through setStatus, so the combo options and button visibility
                // are rebuilt for the new status.
                if ("Void".equals(e.getActionCommand())) {
                    setStatus(OrderStatus.CANCELLED);
                } else if ("Restore".equals(e.getActionCommand())) {
                    setStatus(OrderStatus.OPEN);
                }
            }
        });

        add(comboBox, BorderLayout.CENTER);
        add(voidAndRestoreButtonsPanel, BorderLayout.EAST);
    }

    private void fireOrderStatusChanged() {
        try {
            fireActionPerformed("orderStatusChanged");
        } catch (RuntimeException ex) {
            try {
                // Calls resetBuggyFlag and then restores lastStatus. An exception during this
                // restore is printed and swallowed, so the listener's original exception is the
                // one rethrown.
                comboBox.resetBuggyFlag();
                comboBox.setSelectedItem(lastStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw ex;
        }
    }

    /**
     * Sets the status into combo box and makes next possible statuses available.
     */
    public void setStatus(OrderStatus status) {
        comboBox.setSelectedItem(status, true);
        lastStatus = status;
        changeComboBoxOptions(status);
        // Void is visible only if CANCELLED is a next possible status; Restore is visible only
        // when the order is cancelled.
        voidAndRestoreButtonsPanel.setVoidButtonVisible(status.getNextPossibleStatuses().contains(OrderStatus.CANCELLED));
        voidAndRestoreButtonsPanel.setRestoreButtonVisible(status == OrderStatus.CANCELLED);
    }

    private void changeComboBoxOptions(OrderStatus status) {
        changingComboBoxOptions = true;
        try {
            // The finally block clears the guard even if rebuilding the items throws.
            comboBox.removeAllItems();

            comboBox.addItem(status);

            // a cancelled order offers no further statuses in the combo box
            if (status != OrderStatus.CANCELLED) {
                comboBox.addItems(status.getNextPossibleStatuses());
            }

        } finally {
            changingComboBoxOptions = false;
        }
    }

    public void setVoidAndRestoreButtonsVisible(boolean visible) {
        voidAndRestoreButtonsPanel.setVisible(visible);
    }

    public OrderStatus getStatus() {
        return (OrderStatus) comboBox.getSelectedItem();
    }

    public void addActionListener(ActionListener actionListener) {
        // Uses the JComponent listener list, so listeners subscribe to this panel, not to the
        // inner combo.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // A listener that throws stops the remaining listeners and passes the exception to
        // fireOrderStatusChanged.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }
}
