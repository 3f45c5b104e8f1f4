/*
 * Looks up order lines by catalog product using Hibernate Criteria on the session given to
 * getInstance. It can fetch all such lines or only report whether any exists.
 */
package si.quasara.blagajna.order.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.dao.GenericDAO;

public class OrderLineDAO extends GenericDAO< OrderLine, Long > {
	
	private OrderLineDAO( Session session ) {
		super( OrderLine.class, session );
	}

	public static OrderLineDAO getInstance( Session session ) {
		return new OrderLineDAO( session );
	}
	
	@SuppressWarnings( "unchecked" )
	public List< OrderLine > findByCatalogProduct( CatalogProduct catalogProduct ) {
		Criteria criteria = createCriteria()
			.add( Restrictions.eq( "catalogProduct", catalogProduct ) );
		return criteria.list();
	}
	
	/**
	 * Pove, ali obstaja postavka s tem artiklom.
	 */
	public boolean hasCatalogProduct( CatalogProduct catalogProduct ) {
		Criteria criteria = createCriteria()
			.add( Restrictions.eq( "catalogProduct", catalogProduct ) );
		// Fetching at most one row answers the existence question without loading every matching
		// line.
		criteria.setMaxResults( 1 );
		return !criteria.list().isEmpty();
	}

}
