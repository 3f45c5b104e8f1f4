/*
 * Loads sales channels, optionally hiding those flagged as deleted; getInstance creates a new DAO
 * on the given session on each call.
 */
package si.quasara.blagajna.order.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.order.data.SalesChannel;
import si.quasara.common.dao.CatalogEntityDAO;

public class SalesChannelDAO extends CatalogEntityDAO<SalesChannel, Long> {

	private SalesChannelDAO(Session session) {
		super(SalesChannel.class, session);
	}

	public static SalesChannelDAO getInstance(Session session) {
		return new SalesChannelDAO(session);
	}

	@SuppressWarnings("unchecked")
	public List<SalesChannel> findAll(boolean includeDeleted) {

		// True returns the inherited unfiltered findAll, and false adds a criterion that keeps
		// only rows whose deleted flag is false.
		if (includeDeleted) {
			return this.findAll();

		} else {
			return this.createCriteria()
				.add(Expression.eq("deleted", false))
				.list();
		}
	}
}
