/*
 * Provides data access for WorkOrder entities on top of GenericDAO, bound to the Hibernate session
 * given at creation. getInstance makes a new DAO on every call, and findByStatus uses a criteria
 * query to list the work orders whose status equals the one given.
 */
package si.quasara.blagajna.workorder.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.blagajna.workorder.data.WorkOrderStatus;
import si.quasara.common.dao.GenericDAO;

public class WorkOrderDAO extends GenericDAO<WorkOrder, Long>
{
    private WorkOrderDAO(Session session)
    {
        super(WorkOrder.class, session);
    }

    public static WorkOrderDAO getInstance(final Session session)
    {
        return new WorkOrderDAO(session);
    }

    public List<WorkOrder> findByStatus(WorkOrderStatus status)
    {
        return createCriteria().add(Expression.eq("status", status)).list();
    }
}
