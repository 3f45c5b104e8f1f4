/*
 * Lists the non-deleted order preparation points of one organization unit, using the Hibernate
 * session given to getInstance.
 */
package si.quasara.blagajna.order.dao;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.dao.GenericDAO;

public class OrderPreparationPointDAO extends GenericDAO< OrderPreparationPoint, Long > {

    private OrderPreparationPointDAO( Session session ) {
        super( OrderPreparationPoint.class, session );
    }

    public static OrderPreparationPointDAO getInstance( Session session ) {
        return new OrderPreparationPointDAO( session );
    }

    @SuppressWarnings("unchecked")
    public List< OrderPreparationPoint > find( Party organizationUnit ) {
        // Points flagged deleted are left out; the unqualified organizationUnit refers to the
        // property of the single entity in the query.
        return getSession().createQuery( "FROM OrderPreparationPoint opp WHERE organizationUnit = :orgUnit AND opp.deleted = false" )
            .setParameter( "orgUnit", organizationUnit )
            .list();
    }

}
