/*
 * Data access for work orders bound to one Hibernate session: a Criteria filter by status, and an
 * HQL query returning the cases linked to a work order.
 */
package si.quasara.blagajna.workorder.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.blagajna.workorder.data.WorkOrderStatus;
import si.quasara.common.dao.GenericDAO;
import si.quasara.crm.data.common.Case;

public class WorkOrderDAO extends GenericDAO<WorkOrder, Long> {
	
	private WorkOrderDAO(Session session) {
		super(WorkOrder.class, session);
	}
	
	/**
	 * Each call builds a new DAO tied to the session passed in.
	 */
	public static WorkOrderDAO getInstance(Session session) {
		return new WorkOrderDAO(session);
	}

	@SuppressWarnings("unchecked")
	public List<WorkOrder> findByStatus(WorkOrderStatus status) {
		return createCriteria()
			.add(Expression.eq("status", status))
			.list();
	}

	public List<Case> findCases(WorkOrder workOrder) {
		// Joins from Case through its workOrders collection and matches on the work order's id
		// alone.
		Query q = getSession().createQuery("SELECT c FROM Case c JOIN c.workOrders wo WHERE wo.id = :workorderid ");
		q.setParameter("workorderid", workOrder.getId());
		return (List<Case>)q.list();
	}
}
