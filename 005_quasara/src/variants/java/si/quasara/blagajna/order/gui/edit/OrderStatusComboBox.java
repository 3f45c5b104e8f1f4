/*
 * Shows an order's status in a combo box that offers only the current status and the statuses it
 * may move to, next to Void and Restore buttons that switch straight to cancelled or open. When
 * the user picks a status, registered action listeners receive an "orderStatusChanged" event. If
 * one of them throws, the selection returns to the status last given to setStatus and the
 * exception is rethrown.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;

public class OrderStatusComboBox extends JPanel {

    private MgEnumComboBox comboBox = new MgEnumComboBox<OrderStatus>();
    private VoidAndRestoreButtonsPanel voidAndRestoreButtonsPanel;
    /**
     * True while the options are rebuilt, so the remove and add calls do not fire status change
     * events.
     */
    private boolean changingComboBoxOptions;
    /**
     * Status last set through setStatus; used as the rollback target when a listener refuses a
     * change.
     */
    private OrderStatus lastStatus;

    public OrderStatusComboBox() {
        
        super(new BorderLayout(3, 3));

        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                if (changingComboBoxOptions)
                  return;

                  fireOrderStatusChanged();
            }	
        });

        voidAndRestoreButtonsPanel = new VoidAndRestoreButtonsPanel();
        voidAndRestoreButtonsPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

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
          // a listener rejected the change, so restore the previous selection
          comboBox.resetBuggyFlag();
          comboBox.setSelectedItem(lastStatus);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Rethrowing lets the caller see why the change was refused.
        throw ex;
      }
    }

    /**
     * Sets the selection, records it for rollback, rebuilds the options, then shows Void only when
     * cancelling is a possible next status and Restore only when the order is already cancelled.
     */
    public void setStatus(OrderStatus status) {
        comboBox.setSelectedItem(status, true);
        lastStatus = status;
        changeComboBoxOptions(status);
        voidAndRestoreButtonsPanel.setVoidButtonVisible(status.getNextPossibleStatuses().contains(OrderStatus.CANCELLED));
        voidAndRestoreButtonsPanel.setRestoreButtonVisible(status == OrderStatus.CANCELLED);
    }

    private void changeComboBoxOptions(OrderStatus status) {
        
        changingComboBoxOptions = true;

        try {
            comboBox.removeAllItems();
            comboBox.addItem(status);
            // A cancelled order offers only itself, so Restore is the only way back to open.
            if (status != OrderStatus.CANCELLED)
                comboBox.addItems(status.getNextPossibleStatuses());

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
        // Listeners are kept in the listenerList inherited from the Swing component.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
      
      ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

      for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {

        actionListener.actionPerformed(actionEvent);
      }
    }
  }
