/*
 * Queries orders through the Hibernate session given to getInstance. It finds orders created
 * within a date interval, and the order that a given order replaced.
 */
package si.quasara.blagajna.order.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Order;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;

public class OrderDAO extends GenericDAO< Order, Long > {
	
	private OrderDAO( Session session ) {
		super( Order.class, session );
	}

	public static OrderDAO getInstance( Session session ) {
		return new OrderDAO( session );
	}
	
	@SuppressWarnings( "unchecked" )
	public List< Order > find( DateTimeInterval dateInterval ) {
		// Fails at once with a message rather than later inside the query-building code.
		if ( dateInterval == null ) {
			throw new NullPointerException( "dateInterval should not be null!" );
		} 
		// The lower bound is always bound; the upper-bound clause and its parameter are added only
		// when a to date exists. For example, an interval with no to date returns every order
		// created on or after fromDate.
		Query q = getSession().createQuery( "FROM Order o WHERE o.createdTimestamp >= :fromDate"
				+ ( dateInterval.getToDate() == null ? "" : " AND o.createdTimestamp <= :toDate" ) );
        q.setParameter( "fromDate", dateInterval.getFromDate() );
        if ( dateInterval.getToDate() != null ) {
        	q.setParameter( "toDate", dateInterval.getToDate() );
        }
        return q.list();
	}
	
	/**
	 * vrne (en) naročilo. ki je to naročilo nadomestilo.
	 */
	public Order findReplacedOrder( Order replacedBy ) {
		Query q = getSession().createQuery( "FROM Order o WHERE o.replacedByOrder = :replacedBy" );
		q.setParameter( "replacedBy", replacedBy );
		// Limiting the result to one row keeps uniqueResult from throwing when several orders name
		// the same replacement; with no ORDER BY, which of them comes back is not fixed.
		q.setMaxResults( 1 );
		return (Order) q.uniqueResult();
	}

}
