/*
 * Looks up OrderLine entities through the inherited Criteria support and through HQL, in the
 * Session given to getInstance. Most methods serve accommodation reservations.
 * getAccommodationReservationOrderLines decides which lines count as live for a reservation id,
 * and the order getters and boolean checks all build on it, so changing its filters changes all of
 * them. The other finders match lines by catalog product or by the value kept in zzString1.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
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
        Criteria criteria = createCriteria().
                add(Restrictions.eq("catalogProduct", catalogProduct));

        return criteria.list();
    }

    /**
     * Limits the query to one row, so the existence check does not load every line for the
     * product.
     */
    public boolean hasCatalogProduct(CatalogProduct catalogProduct) {
        Criteria criteria = createCriteria().
                add(Restrictions.eq("catalogProduct", catalogProduct));
        criteria.setMaxResults(1);
        return !criteria.list().isEmpty();
    }


    /**
     * Vrne sales order, ki ni preklican, ima order line s spred. razredom
     * in accommodationReservationId.
     * @param reservationId
     * @return sales order
     */
    public SalesOrder getSalesOrderForAccommodationReservation(String reservationId) {

        // Takes the first live line's order and casts it to SalesOrder, so the matching line must
        // belong to a SalesOrder. The list has no ordering, so when several orders qualify, which
        // one is returned is not fixed.
        List<OrderLine> orderLines = getAccommodationReservationOrderLines(reservationId);

        if (orderLines.isEmpty()) {
            return null;
        }

        return (SalesOrder) orderLines.iterator().next().getOrder();
    }

    /**
     * Same lookup as above without the cast; returns null when no live line exists for the
     * reservation.
     */
    public Order getAccommodationReservationOrder(String reservationId) {
        List<OrderLine> orderLines = getAccommodationReservationOrderLines(reservationId);

        if (!orderLines.isEmpty()) {
            OrderLine firstOrderLine = orderLines.iterator().next();
            return firstOrderLine.getOrder();
        }

        return null;
    }

    /**
     * False both when no live order exists and when the order is not activated.
     */
    public boolean hasActivatedAccommodationReservationOrder(String reservationId) {
        final Order order = getAccommodationReservationOrder(reservationId);
        return order != null && order.isAccommodationReservationActivated();
    }


    public boolean hasAccommodationReservationId(String reservationId) {
        return !getAccommodationReservationOrderLines(reservationId).isEmpty();
    }

    public List<OrderLine> getAccommodationReservationOrderLines(String reservationId) {
        // A line counts as live only if it has an order, that order has not been replaced by
        // another, its status is not CANCELLED, and the line's quantity is above zero. For
        // example, a line with quantity 0 or -1 is skipped. The left-joined alias is needed to
        // reach the order's fields, and the isNotNull check then excludes lines without an order.
        Criteria criteria = createCriteria().
                createAlias("order", "o", Criteria.LEFT_JOIN).
                add(Restrictions.eq("accommodationReservationId", reservationId)).
                add(Restrictions.isNotNull("order")).
                add(Restrictions.isNull("o.replacedByOrder")).
                add(Restrictions.ne("o.status", OrderStatus.CANCELLED)).
                add(Restrictions.gt("quantity.amount", BigDecimal.ZERO));
        return criteria.list();
    }

    public OrderLine findBySlorderId(String slorderId) {
        // setMaxResults(1) keeps uniqueResult from failing when several lines share the same
        // zzString1 value; the result is null when none match.
        return (OrderLine) getSession().createQuery("SELECT ol FROM OrderLine ol WHERE ol.zzString1 = :slorderId").
                setParameter("slorderId", slorderId).
                setMaxResults(1).
                uniqueResult();



    }

    public List<OrderLine> findBySlorderIds(Set<String> slorderIds) {
        // Returns every line whose zzString1 is in the set, which can be more than one line per
        // id.
        return getSession().createQuery("SELECT ol FROM OrderLine ol WHERE ol.zzString1 IN (:slorderIds)").
                setParameterList("slorderIds", slorderIds).
                list();
    }
}
