package si.quasara.common.dao;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Entity;
import si.quasara.common.util.TransactionRunnable;
import si.quasara.common.util.TransactionUtils;

/**
 * Generic DAO.
 * 
 * 
 * @param <T>
 *            entity type
 * @param <ID>
 *            id type
 */
public class GenericDAO<T extends Entity, ID extends Serializable> {
    /**
     * Class of the persistent entity.
     */
    private Class<T> persistentClass;
    /**
     * Hibernate session.
     */
    private Session session;

    /**
     * Constructor.
     * 
     * @param persistentClass
     *            class of the persistent entity
     * @param session
     *            hibernate session
     */
    public GenericDAO(Class<T> persistentClass, Session session) {
        // Only the session is checked here. A null persistentClass fails later, at query time.
        if (session == null) {
            throw new NullPointerException("session should not be null!"); //$NON-NLS-1$
        }
        this.persistentClass = persistentClass;
        this.session = session;
    }

    /**
     * Returns session.
     * 
     * @return session
     */
    protected Session getSession() {
        return session;
    }

    /**
     * Returns persistent class.
     * 
     * @return persistent class
     */
    public Class<T> getPersistentClass() {
        return persistentClass;
    }

    /**
     * Find entity by id.
     * 
     * @param id
     *            id of the entity
     * @param lock
     *            flag for the lock
     * @return entity
     */
    public T findById(ID id, boolean lock) {
        return findById(id, lock, false);
    }

    /**
     * Find entity by id.
     * 
     * @param id
     *            id of the entity
     * @param lock
     *            flag for the lock
     * @param checkExistence
     *            if <code>true</code> then uses Session.get, which hits the database and returns null if the object does not exist; otherwise uses
     *            Session.load
     * @return entity
     */
    @SuppressWarnings("unchecked")
    public T findById(ID id, boolean lock, boolean checkExistence) {
        T entity;
        if (lock) {
            if (checkExistence) {
                // LockMode.UPGRADE takes a database row lock (select for update) that lasts until
                // the transaction ends.
                entity = (T) getSession().get(getPersistentClass(), id, LockMode.UPGRADE);
            } else {
                // load may return a proxy without a database hit. A missing row only shows up as
                // an exception when the proxy is first used.
                entity = (T) getSession().load(getPersistentClass(), id, LockMode.UPGRADE);
            }
        } else {
            if (checkExistence) {
                // get queries the database and returns null when no row exists.
                entity = (T) getSession().get(getPersistentClass(), id);
            } else {
                entity = (T) getSession().load(getPersistentClass(), id);
            }
        }
        return entity;
    }

    /**
     * Find all entities.
     * 
     * @return list of entities
     */
    public List<T> findAll() {
        // No restrictions, so every row comes back, ordered by addOrder and then id.
        return findByCriteria();
    }

    /**
     * Finds all that match example.
     * 
     * @param exampleInstance
     *            example instance
     * @return list of entities
     */
    public List<T> findByExample(T exampleInstance) {
        // Example ignores null-valued properties of the example instance.
        return findByCriteria(Example.create(exampleInstance));
    }

    /**
     * Save entity.
     * 
     * @param entity
     *            entity
     * @return the same entity (but now persistent - this matters if entity was transient before)
     */
    public T makePersistent(final T entity) {
        // saveOrUpdate attaches this same instance, so the argument itself is returned.
        TransactionUtils.runInsideTransaction(getSession(), new TransactionRunnable() {
            @Override
            public void run(Session session) {
                session.saveOrUpdate(entity);
            }
        });
        return entity;
    }

    /**
     * Delete entity.
     * 
     * @param entity
     *            entity
     */
    public void makeTransient(final T entity) {
        TransactionUtils.runInsideTransaction(getSession(), new TransactionRunnable() {
            @Override
            public void run(Session session) {
                session.delete(entity);
            }
        });
    }

    /**
     * Find entities with criteria.
     * 
     * @param criterion
     *            criterion
     * @return list of entities
     */
    @SuppressWarnings("unchecked")
    protected List<T> findByCriteria(Criterion... criterion) {
        // Uses the ordered criteria, so results always end with id as the last sort key and come
        // back in a fixed order.
        Criteria crit = createOrderedCriteria();
        for (Criterion c : criterion) {
            crit.add(c);
        }
        return crit.list();
    }

    /**
     * Count entities with criteria.
     * 
     * @param criterion
     *            criterion
     * @return number of entities
     */
    protected int countByCriteria(Criterion... criterion) {
        // Plain criteria: ordering is not needed for a row count.
        Criteria crit = createCriteria();
        for (Criterion c : criterion) {
            crit.add(c);
        }
        crit.setProjection(Projections.rowCount());
        // The cast expects the rowCount projection to yield an Integer.
        return (Integer) crit.uniqueResult();
    }

    /**
     * Returns criteria already ordered by id.
     * 
     * @return criteria
     */
    protected final Criteria createOrderedCriteria() {
        // Final, so subclasses can change only the leading sort keys through addOrder. Id always
        // stays last.
        return addOrder(createCriteria()).addOrder(Order.asc("id"));
    }

    /**
     * Adds order to criteria by e.g. name.
     * 
     * @param criteria
     *            criteria
     * @return criteria
     */
    protected Criteria addOrder(Criteria criteria) {
        // Adds no ordering at this level. Subclasses add their keys here.
        return criteria;
    }

    /**
     * Creates criteria.
     * 
     * @return criteria
     */
    protected Criteria createCriteria() {
        Class<T> clazz = getPersistentClass();
        return getSession().createCriteria(clazz);
    }

    /**
     * Constructs query string for intervals. Caution: should not be used directly for criteria search strings for free text fields, because it does not escape
     * apostrophes.
     * 
     * @param dateInterval
     *            interval
     * @param dbFieldName
     *            name of the date field in database
     * @param paramFieldName
     *            name of the property field used in query parameters
     * @param operator
     *            operator with which the condition is made (e.g. "and")
     * @return query string
     */
    protected String queryStringFromDateInterval(DateTimeInterval dateInterval, String dbFieldName, String paramFieldName, String operator) {
        if (dateInterval == null) {
            // Empty, so callers can append the result unconditionally.
            return "";
        }
        if (dateInterval.getFromDate() != null && dateInterval.getToDate() != null) {
            // With operator "and", field "o.date" and param "d" this gives " and (o.date between
            // :d_from and :d_to)". The leading space allows appending, and between includes both
            // ends.
            return " " + operator + " (" + dbFieldName + " between :" + paramFieldName + "_from and :" + paramFieldName + "_to)";
        } else if (dateInterval.getFromDate() != null) {
            return " " + operator + " (" + dbFieldName + " >= :" + paramFieldName + "_from)";
        } else if (dateInterval.getToDate() != null) {
            return " " + operator + " (" + dbFieldName + " <= :" + paramFieldName + "_to)";
        } else {
            // all null, everything should be found
            return "";
        }
    }

    /**
     * Constructs query parameters for intervals.
     * 
     * @param dateInterval
     *            interval
     * @param fieldName
     *            name of the field
     * @param q
     *            query
     */
    protected void queryParametersFromDateInterval(DateTimeInterval dateInterval, String fieldName, Query q) {
        if (dateInterval == null) {
            return;
        }
        if (dateInterval.getFromDate() != null && dateInterval.getToDate() != null) {
            // Must take the same branches as queryStringFromDateInterval with the same field name,
            // or the query and its parameter names will not match.
            q.setTimestamp(fieldName + "_from", dateInterval.getFromDate());
            q.setTimestamp(fieldName + "_to", dateInterval.getToDate());
        } else if (dateInterval.getFromDate() != null) {
            q.setTimestamp(fieldName + "_from", dateInterval.getFromDate());
        } else if (dateInterval.getToDate() != null) {
            q.setTimestamp(fieldName + "_to", dateInterval.getToDate());
        }
    }

}
