/*
 * Table cell renderer whose link action opens the work order tied to a row in its own edit window.
 * actionPerformed opens a Hibernate session and asks the subclass for the work order using that
 * session. It then shows the form through the main window and closes the session in all cases.
 */
package si.quasara.blagajna.common.gui;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.workorder.WorkOrderForm;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class WorkOrderLinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

  protected abstract WorkOrder getWorkOrder(ROWDATA rowData, Session session);

  public void actionPerformed(JSuperTable table, ROWDATA rowData, int row, int col, Object object) {
    Session session = HibernateUtils.createSession();
    try {
      final WorkOrder workOrder = getWorkOrder(rowData, session);
      // A null work order means the row has no link target, so nothing is opened; the session is
      // still closed.
      if( workOrder != null ) {
        AbstractStandaloneEditForm<WorkOrderForm, WorkOrder> abstractStandaloneEditForm = new AbstractStandaloneEditForm<WorkOrderForm, WorkOrder>(workOrder, true) {
          @Override
          protected WorkOrderForm createForm() {
            return new WorkOrderForm();
          }
        };
        Application.getMainWindow().openInternalFrame(abstractStandaloneEditForm);
      }
    } finally {
      session.close();
    }
  }
}
