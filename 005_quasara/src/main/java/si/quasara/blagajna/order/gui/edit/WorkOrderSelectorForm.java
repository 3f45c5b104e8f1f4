/*
 * Wraps a WorkOrdersForm in an OkCancelPanel so a user can pick work orders and then confirm or
 * dismiss the choice. Events from the OK/Cancel panel go through a ForwardingActionListener bound
 * to this form. Listeners added here receive events from fireActionPerformed with this form as
 * source, and getSelectedWorkOrders reads the current selection.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.workorder.WorkOrdersForm;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.gui.panel.OkCancelPanel;

public class WorkOrderSelectorForm extends JPanel {
  private WorkOrdersForm workOrdersForm = new WorkOrdersForm();
  /**
   * Field initialisers run in declaration order before the constructor body, so workOrdersForm
   * already exists when it is handed to the OK/Cancel panel.
   */
  private OkCancelPanel okCancelPanel = new OkCancelPanel(workOrdersForm);

  public WorkOrderSelectorForm() {
    super(new BorderLayout());
    add(okCancelPanel);
    okCancelPanel.addActionListener(new ForwardingActionListener(this));
  }

  public void addActionListener(ActionListener actionListener) {
    listenerList.add(ActionListener.class, actionListener);
  }

  public void removeActionListener(ActionListener actionListener) {
    listenerList.remove(ActionListener.class, actionListener);
  }

  protected void fireActionPerformed(String actionCommand) {
    ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
    for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
      actionListener.actionPerformed(actionEvent);
    }
  }

  public Set<WorkOrder> getSelectedWorkOrders(Session session) {
    // Copies the selection into a new HashSet, so the caller owns the result and entries that are
    // equal by equals/hashCode appear once.
    return new HashSet<WorkOrder>(workOrdersForm.getSelectedDataObjects());
  }
}
