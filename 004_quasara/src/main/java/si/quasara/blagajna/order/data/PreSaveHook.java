/*
 * Callback run with the open Hibernate session before a sales order is saved.
 */
package si.quasara.blagajna.order.data;

import org.hibernate.Session;

public interface PreSaveHook {
	
	void preSave(Session session, SalesOrder salesOrder);

}
