/*
 * Looks up order lines by catalog product, or by a reservation id kept in zzString1, using
 * Criteria created through GenericDAO.
 */
package si.quasara.blagajna.order.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.dao.GenericDAO;

public class OrderLineDAO extends GenericDAO<OrderLine, Long> {
    
    private OrderLineDAO(Session session) {
        super(OrderLine.class, session);
    }
    
    public static OrderLineDAO getInstance(Session session) {
        return new OrderLineDAO(session);
    }
    
    
    public List<OrderLine> findByCatalogProduct(CatalogProduct catalogProduct) {
        Criteria criteria= createCriteria().add(Restrictions.eq("catalogProduct", catalogProduct));
        return criteria.list();
    }
    
    /**
     * Limits the query to one row, since only existence matters.
     */
    public boolean hasCatalogProduct(CatalogProduct catalogProduct) {
        Criteria criteria= createCriteria().add(Restrictions.eq("catalogProduct", catalogProduct));
        criteria.setMaxResults(1);
        return !criteria.list().isEmpty();
    }
    
    /**
     * True when another order already has a line with this reservation id. Lines without an order
     * are ignored. The given order is excluded only once it has an id, so its own lines never
     * count against it.
     */
    public boolean hasAccommodationReservationId(String reservationId, Order order) {
        Criteria criteria= createCriteria().add(Restrictions.eq("zzString1", reservationId)).add(Restrictions.isNotNull("order"));
        if (order != null && order.getId() != null) {
            criteria.add(Restrictions.ne("order", order));
        }
        criteria.setMaxResults(1);
        return !criteria.list().isEmpty();
    }
}
