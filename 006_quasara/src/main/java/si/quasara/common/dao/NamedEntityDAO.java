package si.quasara.common.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import si.quasara.common.data.NamedEntity;

/**
 * Generic DAO.
 * 
 * 
 * @param <T>
 *            entity type
 * @param <ID>
 *            id type
 */
public class NamedEntityDAO<T extends NamedEntity, ID extends Serializable> extends GenericDAO<T, ID> {

    /**
     * Protected, so instances come only through subclasses.
     */
    protected NamedEntityDAO(Class<T> persistentClass, Session session) {
        super(persistentClass, session);
    }

    /**
     * Finds entity by the name.
     * 
     * @param name
     *            name
     * @return list of same name entities
     */
    public List<T> findByName(String name) {
        // Exact equality on name. Several entities may match.
        return findByCriteria(Restrictions.eq("name", name));
    }

    /**
     * {@inheritDoc}
     * 
     * @see GenericDAO#addOrder(org.hibernate.Criteria)
     */
    @Override
    protected Criteria addOrder(Criteria criteria) {
        // Calls super first so earlier sort keys stay primary. Together with GenericDAO the order
        // is name, then id.
        return super.addOrder(criteria).addOrder(Order.asc("name"));
    }
}
