/*
 * Runs Hibernate Criteria queries over order lines through GenericDAO's createCriteria. One query
 * lists the lines that use a catalog product. Two existence checks fetch at most one matching row
 * and report whether any came back.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.dao.GenericDAO;

public class OrderLineDAO extends GenericDAO<OrderLine, Long> {

	private OrderLineDAO(Session session) {
		super(OrderLine.class, session);
	}

	public static OrderLineDAO getInstance(Session session) {
		return new OrderLineDAO(session);
	}

	@SuppressWarnings("unchecked")
	public List<OrderLine> findByCatalogProduct(CatalogProduct catalogProduct) {
		Criteria criteria = this.createCriteria().add(Restrictions.eq("catalogProduct", catalogProduct));
		return criteria.list();
	}

	/**
	 * Uses the same restriction as findByCatalogProduct, but limits the result to one row, since
	 * only its presence matters.
	 */
	public boolean hasCatalogProduct(CatalogProduct catalogProduct) {
		Criteria criteria = this.createCriteria().add(Restrictions.eq("catalogProduct", catalogProduct));
		criteria.setMaxResults(1);
		return !criteria.list().isEmpty();
	}

	/**
	 * True when another live order already has a line with this reservation id in zzString1. The
	 * line must belong to an order that is neither replaced nor cancelled, and its quantity must
	 * be above zero. The isNotNull check on order drops lines without an order, so the left join
	 * behaves like an inner one.
	 */
	public boolean hasAccommodationReservationId(String reservationId, Order order) {
		Criteria criteria = createCriteria()
				.createAlias("order", "o", Criteria.LEFT_JOIN)
				.add(Restrictions.eq("zzString1", reservationId))
				.add(Restrictions.isNotNull("order"))
				.add(Restrictions.isNull("o.replacedByOrder"))
				.add(Restrictions.ne("o.status", OrderStatus.CANCELLED))
				.add(Restrictions.gt("quantity.amount", BigDecimal.ZERO));
		// The given order is excluded only once it has an id, so an unsaved order is never
		// compared against.
		if (order != null && order.getId() != null) {
			criteria.add(Restrictions.ne("order", order));
		}
		criteria.setMaxResults(1);
		return !criteria.list().isEmpty();
	}


}
