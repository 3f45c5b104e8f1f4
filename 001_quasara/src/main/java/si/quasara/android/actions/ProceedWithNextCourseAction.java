/*
 * Moves a sales order on to its next course, then prints the preparation events for that same
 * order object. One Hibernate session serves both steps and is closed at the end, even if a step
 * throws.
 */
package si.quasara.android.actions;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.hibernate.HibernateUtils;

public class ProceedWithNextCourseAction extends AndroidServiceAction {

   private final Long orderId;

   public ProceedWithNextCourseAction(Long orderId) {
      this.orderId = orderId;
   }

   @Override
   public void execute() throws IOException {
      Session s = HibernateUtils.createSession();
      try {
         final SalesOrder order = SalesOrderDAO.getInstance(s).findById(orderId, true);
         // The session is passed into executeNextCourse, which runs before printing.
         order.executeNextCourse(s);

         OrderPreparationPrintUtils.printPreparationEvents(order);
      } finally {
         s.close();
      }
   }
}
