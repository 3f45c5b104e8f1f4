/*
 * Supplies a Hibernate SessionImplementor that opens a real session only when one of its
 * forwarding methods is first called, then passes each of those calls to that session's
 * implementor. Callers such as the GUID generator create one per operation, hand it to code that
 * needs an implementor, and call close in a finally block. If no forwarding method was called in
 * between, no session is ever opened. delegate() is the only place the session is created, and
 * close() is the only place it is released.
 */
package si.quasara.blagajna.common.dao;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.CacheMode;
import org.hibernate.EntityMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Transaction;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.EntityKey;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.query.sql.NativeSQLQuerySpecification;
import org.hibernate.event.EventListeners;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.jdbc.Batcher;
import org.hibernate.jdbc.JDBCContext;
import org.hibernate.loader.custom.CustomQuery;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.MgSession;

/**
 * Holds no state besides the lazily created session. Because delegate() assigns the field only
 * while it is null and nothing clears it, one instance stands for at most one underlying session.
 */
public class LazySessionImplementor implements SessionImplementor {

    /**
     * Null until the first forwarded call; after that, every later call reuses it and close()
     * releases it. It is typed as MgSession because the implementor is reached through
     * getSessionImplementor().
     */
    private MgSession session;

    /**
     * Returns the implementor of the single session, creating that session on first use. For
     * example, if a fresh instance gets only getFactory() and then close(), getFactory() opens
     * exactly one session and close() closes it.
     */
    private SessionImplementor delegate() {
        // This first check runs without the lock, so calls made after the session exists do not
        // synchronize.
        if (session == null) {
            synchronized (this) {
                // The check is repeated inside the lock so that two threads passing the first
                // check together create only one session; the second thread finds the field
                // already set and reuses it.
                if (session == null) {
                    session = (MgSession) HibernateUtils.createSession();
                }
            }
        }
        // The implementor is fetched from the session on every call rather than cached in a field.
        return session.getSessionImplementor();
    }

    /**
     * This method and all that follow pass their arguments through unchanged and return the
     * delegate's result, so exceptions from the real session reach the caller directly.
     */
    public Object internalLoad(String entityName, Serializable id, boolean eager, boolean nullable)
            throws HibernateException {
        return delegate().internalLoad(entityName, id, eager, nullable);
    }

    public Interceptor getInterceptor() {
        return delegate().getInterceptor();
    }

    public void setAutoClear(boolean enabled) {
        delegate().setAutoClear(enabled);
    }

    public boolean isTransactionInProgress() {
        return delegate().isTransactionInProgress();
    }

    public void initializeCollection(PersistentCollection collection, boolean writing)
            throws HibernateException {
        delegate().initializeCollection(collection, writing);
    }

    public Object immediateLoad(String entityName, Serializable id) throws HibernateException {
        return delegate().immediateLoad(entityName, id);
    }

    public long getTimestamp() {
        return delegate().getTimestamp();
    }

    public SessionFactoryImplementor getFactory() {
        return delegate().getFactory();
    }

    public Batcher getBatcher() {
        return delegate().getBatcher();
    }

    /**
     * The query, criteria and filter methods run against the underlying session, so any entities
     * they load belong to that session's persistence context.
     */
    public List list(String query, QueryParameters queryParameters) throws HibernateException {
        return delegate().list(query, queryParameters);
    }

    public Iterator iterate(String query, QueryParameters queryParameters) throws HibernateException {
        return delegate().iterate(query, queryParameters);
    }

    public ScrollableResults scroll(String query, QueryParameters queryParameters)
            throws HibernateException {
        return delegate().scroll(query, queryParameters);
    }

    public ScrollableResults scroll(CriteriaImpl criteria, ScrollMode scrollMode) {
        return delegate().scroll(criteria, scrollMode);
    }

    public List list(CriteriaImpl criteria) {
        return delegate().list(criteria);
    }

    public List listFilter(Object collection, String filter, QueryParameters queryParameters)
            throws HibernateException {
        return delegate().listFilter(collection, filter, queryParameters);
    }

    public Iterator iterateFilter(Object collection, String filter, QueryParameters queryParameters)
            throws HibernateException {
        return delegate().iterateFilter(collection, filter, queryParameters);
    }

    /**
     * Resolving a persister needs the real session, so this call alone is enough to open it.
     */
    public EntityPersister getEntityPersister(String entityName, Object object)
            throws HibernateException {
        return delegate().getEntityPersister(entityName, object);
    }

    public Object getEntityUsingInterceptor(EntityKey key) throws HibernateException {
        return delegate().getEntityUsingInterceptor(key);
    }

    public void afterTransactionCompletion(boolean successful, Transaction tx) {
        delegate().afterTransactionCompletion(successful, tx);
    }

    public void beforeTransactionCompletion(Transaction tx) {
        delegate().beforeTransactionCompletion(tx);
    }

    public Serializable getContextEntityIdentifier(Object object) {
        return delegate().getContextEntityIdentifier(object);
    }

    public String bestGuessEntityName(Object object) {
        return delegate().bestGuessEntityName(object);
    }

    public String guessEntityName(Object entity) throws HibernateException {
        return delegate().guessEntityName(entity);
    }

    public Object instantiate(String entityName, Serializable id) throws HibernateException {
        return delegate().instantiate(entityName, id);
    }

    public List listCustomQuery(CustomQuery customQuery, QueryParameters queryParameters)
            throws HibernateException {
        return delegate().listCustomQuery(customQuery, queryParameters);
    }

    public ScrollableResults scrollCustomQuery(CustomQuery customQuery,
            QueryParameters queryParameters) throws HibernateException {
        return delegate().scrollCustomQuery(customQuery, queryParameters);
    }

    public List list(NativeSQLQuerySpecification spec, QueryParameters queryParameters)
            throws HibernateException {
        return delegate().list(spec, queryParameters);
    }

    public ScrollableResults scroll(NativeSQLQuerySpecification spec,
            QueryParameters queryParameters) throws HibernateException {
        return delegate().scroll(spec, queryParameters);
    }

    public Object getFilterParameterValue(String filterParameterName) {
        return delegate().getFilterParameterValue(filterParameterName);
    }

    public Type getFilterParameterType(String filterParameterName) {
        return delegate().getFilterParameterType(filterParameterName);
    }

    public Map getEnabledFilters() {
        return delegate().getEnabledFilters();
    }

    public int getDontFlushFromFind() {
        return delegate().getDontFlushFromFind();
    }

    public EventListeners getListeners() {
        return delegate().getListeners();
    }

    public PersistenceContext getPersistenceContext() {
        return delegate().getPersistenceContext();
    }

    public int executeUpdate(String query, QueryParameters queryParameters)
            throws HibernateException {
        return delegate().executeUpdate(query, queryParameters);
    }

    public int executeNativeUpdate(NativeSQLQuerySpecification specification,
            QueryParameters queryParameters) throws HibernateException {
        return delegate().executeNativeUpdate(specification, queryParameters);
    }

    public EntityMode getEntityMode() {
        return delegate().getEntityMode();
    }

    public CacheMode getCacheMode() {
        return delegate().getCacheMode();
    }

    public void setCacheMode(CacheMode cm) {
        delegate().setCacheMode(cm);
    }

    /**
     * isOpen, isConnected and isClosed also go through delegate(). On an instance not yet used,
     * they open a session before reporting its state instead of reporting that none exists.
     */
    public boolean isOpen() {
        return delegate().isOpen();
    }

    public boolean isConnected() {
        return delegate().isConnected();
    }

    public FlushMode getFlushMode() {
        return delegate().getFlushMode();
    }

    public void setFlushMode(FlushMode fm) {
        delegate().setFlushMode(fm);
    }

    /**
     * The connection comes from the underlying session, so its lifetime is tied to that session,
     * which close() ends.
     */
    public Connection connection() {
        return delegate().connection();
    }

    /**
     * On an instance that has not been used, this first opens a session that has nothing to flush.
     */
    public void flush() {
        delegate().flush();
    }

    public Query getNamedQuery(String name) {
        return delegate().getNamedQuery(name);
    }

    public Query getNamedSQLQuery(String name) {
        return delegate().getNamedSQLQuery(name);
    }

    public boolean isEventSource() {
        return delegate().isEventSource();
    }

    public void afterScrollOperation() {
        delegate().afterScrollOperation();
    }

    public void setFetchProfile(String name) {
        delegate().setFetchProfile(name);
    }

    public String getFetchProfile() {
        return delegate().getFetchProfile();
    }

    public JDBCContext getJDBCContext() {
        return delegate().getJDBCContext();
    }

    public boolean isClosed() {
        return delegate().isClosed();
    }

    /**
     * Closes the session only if some forwarded call created it, so closing an unused instance
     * opens nothing. The field is not cleared afterwards, so a forwarded call made after close
     * reaches the closed session's implementor instead of opening a new session.
     */
    public void close() {
        if (session != null) {
            session.close();
        }
    }

}
