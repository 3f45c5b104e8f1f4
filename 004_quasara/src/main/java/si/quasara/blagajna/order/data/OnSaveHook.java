/*
 * Callback that receives the open Hibernate session and the sales order being saved.
 */
package si.quasara.blagajna.order.data;

import org.hibernate.Session;

public interface OnSaveHook {
  void onSave(Session session, SalesOrder salesOrder);
}
