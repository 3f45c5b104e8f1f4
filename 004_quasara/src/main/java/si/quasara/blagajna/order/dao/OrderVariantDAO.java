/*
 * Gives access to order variants through the named-and-described entity DAO base, bound to the
 * session passed to getInstance; it adds no queries of its own.
 */
package si.quasara.blagajna.order.dao;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.OrderVariant;
import si.quasara.common.dao.NamedAndDescribedEntityDAO;

public class OrderVariantDAO extends NamedAndDescribedEntityDAO< OrderVariant, Long > {
	
	private OrderVariantDAO( Session session ) {
		super( OrderVariant.class, session );
	}

	public static OrderVariantDAO getInstance( Session session ) {
		return new OrderVariantDAO( session );
	}

}
