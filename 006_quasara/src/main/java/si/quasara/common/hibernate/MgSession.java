/*
 * Wraps a Hibernate Session under a name and passes most calls straight to it. Alongside the
 * delegate it records when and where it was built, holds an optional interceptor and a flag for
 * extra logging, and keeps a list of actions to run before commit. beginTransaction and
 * getTransaction each wrap the delegate's transaction in a new MgTransaction tied to this session.
 * close removes the session from HibernateSessionManager before closing the delegate. Callers
 * register actions with addBeforeCommitAction, and performBeforeCommitActions drains and runs
 * them.
 */
package si.quasara.common.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.jdbc.Work;
import org.hibernate.stat.SessionStatistics;

/**
 * Named session that forwards every call to the Hibernate session it wraps. It remembers where it
 * was created, for HibernateSessionManager's reports, hands out MgTransactions, and runs its
 * before-commit actions when such a transaction commits. Closing it unregisters it.
 */
public class MgSession implements Session {

	/**
	 * Used only by close, and only when logMore is set.
	 */
	private static final Logger LOG = Logger.getLogger(MgSession.class);

	/**
	 * Work done with the session just before its transaction commits.
	 */
	public interface BeforeCommitAction {
		/**
		 * Receives this wrapping session, so work done there still goes through the delegate.
		 */
		void beforeCommit(Session session);
	}

	private final String name;
	/**
	 * Every query, persistence and connection call goes to this object unchanged.
	 */
	private final Session delegate;
	/**
	 * Taken when this wrapper is built, in milliseconds since the epoch.
	 */
	private final long startTime = System.currentTimeMillis();
	/**
	 * Never thrown; it is built here only so that its stack trace records the calls that created
	 * this session.
	 */
	private final Throwable creationStack = new Throwable("Session created");
	/**
	 * Filled by addBeforeCommitAction and emptied by performBeforeCommitActions. An action added
	 * twice runs twice.
	 */
	private final List<BeforeCommitAction> beforeCommitActions = new ArrayList<BeforeCommitAction>();
	/**
	 * Only stored and returned here; this class never passes it to the delegate.
	 */
	private Interceptor interceptor;
	/**
	 * Off by default; when true, close logs the session name at info level.
	 */
	private boolean logMore;

	public MgSession(String name, Session delegate) {
		this.name = name;
		this.delegate = delegate;
	}

	public String getName() {
		return name;
	}

	public long getStartTime() {
		return startTime;
	}

	public Throwable getCreationStack() {
		return creationStack;
	}

	public Interceptor getInterceptor() {
		return interceptor;
	}

	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	public void setLogMore(boolean logMore) {
		this.logMore = logMore;
	}

	public SessionImplementor getSessionImplementor() {
		// The cast assumes the delegate implements SessionImplementor; any other Session makes
		// this throw ClassCastException.
		return (SessionImplementor) delegate;
	}

	/**
	 * Takes any value without checks; a null action makes performBeforeCommitActions throw
	 * NullPointerException when it reaches it.
	 */
	public void addBeforeCommitAction(BeforeCommitAction action) {
		beforeCommitActions.add(action);
	}

	/**
	 * Runs the registered actions in the order they were added, each once: the list is emptied
	 * before they run.
	 */
	public void performBeforeCommitActions() {
		// Copying first lets an action register further actions without disturbing this loop.
		// Those land in the emptied list and wait for the next call rather than running now.
		List<BeforeCommitAction> actions = new ArrayList<BeforeCommitAction>(beforeCommitActions);
		beforeCommitActions.clear();
		// If an action throws, the actions after it in the copy neither run nor stay registered.
		for (BeforeCommitAction action : actions) {
			action.beforeCommit(this);
		}
	}

	public Transaction beginTransaction() throws HibernateException {
		// The delegate's transaction begins before the wrapper is made, so if beginning throws, no
		// MgTransaction exists.
		return new MgTransaction(this, delegate.beginTransaction());
	}

	public Transaction getTransaction() {
		// Builds a new wrapper on each call, so two calls give distinct MgTransaction objects over
		// the same delegate transaction.
		return new MgTransaction(this, delegate.getTransaction());
	}

	public Connection close() throws HibernateException {
		if (logMore) {
			LOG.info("Closing session " + name);
		}
		// Unregistering comes first, so the session leaves the manager's records even when
		// delegate.close throws.
		HibernateSessionManager.removeSession(this);
		return delegate.close();
	}

	public EntityMode getEntityMode() {
		return delegate.getEntityMode();
	}

	/**
	 * Returns the delegate's session unwrapped. It gets none of this wrapper's naming, transaction
	 * wrapping or unregistering on close.
	 */
	public Session getSession(EntityMode entityMode) {
		return delegate.getSession(entityMode);
	}

	public void flush() throws HibernateException {
		delegate.flush();
	}

	public void setFlushMode(FlushMode flushMode) {
		delegate.setFlushMode(flushMode);
	}

	public FlushMode getFlushMode() {
		return delegate.getFlushMode();
	}

	public void setCacheMode(CacheMode cacheMode) {
		delegate.setCacheMode(cacheMode);
	}

	public CacheMode getCacheMode() {
		return delegate.getCacheMode();
	}

	public SessionFactory getSessionFactory() {
		return delegate.getSessionFactory();
	}

	/**
	 * This is the delegate's raw JDBC connection; work done on it bypasses this wrapper.
	 */
	public Connection connection() throws HibernateException {
		return delegate.connection();
	}

	public void cancelQuery() throws HibernateException {
		delegate.cancelQuery();
	}

	public boolean isOpen() {
		return delegate.isOpen();
	}

	public boolean isConnected() {
		return delegate.isConnected();
	}

	public boolean isDirty() throws HibernateException {
		return delegate.isDirty();
	}

	public Serializable getIdentifier(Object object) throws HibernateException {
		return delegate.getIdentifier(object);
	}

	public boolean contains(Object object) {
		return delegate.contains(object);
	}

	public void evict(Object object) throws HibernateException {
		delegate.evict(object);
	}

	public Object load(Class theClass, Serializable id, LockMode lockMode) throws HibernateException {
		return delegate.load(theClass, id, lockMode);
	}

	public Object load(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return delegate.load(entityName, id, lockMode);
	}

	public Object load(Class theClass, Serializable id) throws HibernateException {
		return delegate.load(theClass, id);
	}

	public Object load(String entityName, Serializable id) throws HibernateException {
		return delegate.load(entityName, id);
	}

	public void load(Object object, Serializable id) throws HibernateException {
		delegate.load(object, id);
	}

	public void replicate(Object object, ReplicationMode replicationMode) throws HibernateException {
		delegate.replicate(object, replicationMode);
	}

	public void replicate(String entityName, Object object, ReplicationMode replicationMode) throws HibernateException {
		delegate.replicate(entityName, object, replicationMode);
	}

	public Serializable save(Object object) throws HibernateException {
		return delegate.save(object);
	}

	public Serializable save(String entityName, Object object) throws HibernateException {
		return delegate.save(entityName, object);
	}

	public void saveOrUpdate(Object object) throws HibernateException {
		delegate.saveOrUpdate(object);
	}

	public void saveOrUpdate(String entityName, Object object) throws HibernateException {
		delegate.saveOrUpdate(entityName, object);
	}

	public void update(Object object) throws HibernateException {
		delegate.update(object);
	}

	public void update(String entityName, Object object) throws HibernateException {
		delegate.update(entityName, object);
	}

	public Object merge(Object object) throws HibernateException {
		return delegate.merge(object);
	}

	public Object merge(String entityName, Object object) throws HibernateException {
		return delegate.merge(entityName, object);
	}

	public void persist(Object object) throws HibernateException {
		delegate.persist(object);
	}

	public void persist(String entityName, Object object) throws HibernateException {
		delegate.persist(entityName, object);
	}

	public void delete(Object object) throws HibernateException {
		delegate.delete(object);
	}

	public void delete(String entityName, Object object) throws HibernateException {
		delegate.delete(entityName, object);
	}

	public void lock(Object object, LockMode lockMode) throws HibernateException {
		delegate.lock(object, lockMode);
	}

	public void lock(String entityName, Object object, LockMode lockMode) throws HibernateException {
		delegate.lock(entityName, object, lockMode);
	}

	public void refresh(Object object) throws HibernateException {
		delegate.refresh(object);
	}

	public void refresh(Object object, LockMode lockMode) throws HibernateException {
		delegate.refresh(object, lockMode);
	}

	public LockMode getCurrentLockMode(Object object) throws HibernateException {
		return delegate.getCurrentLockMode(object);
	}

	/**
	 * Criteria and queries come straight from the delegate and run against it directly.
	 */
	public Criteria createCriteria(Class persistentClass) {
		return delegate.createCriteria(persistentClass);
	}

	public Criteria createCriteria(Class persistentClass, String alias) {
		return delegate.createCriteria(persistentClass, alias);
	}

	public Criteria createCriteria(String entityName) {
		return delegate.createCriteria(entityName);
	}

	public Criteria createCriteria(String entityName, String alias) {
		return delegate.createCriteria(entityName, alias);
	}

	public Query createQuery(String queryString) throws HibernateException {
		return delegate.createQuery(queryString);
	}

	public SQLQuery createSQLQuery(String queryString) throws HibernateException {
		return delegate.createSQLQuery(queryString);
	}

	public Query createFilter(Object collection, String queryString) throws HibernateException {
		return delegate.createFilter(collection, queryString);
	}

	public Query getNamedQuery(String queryName) throws HibernateException {
		return delegate.getNamedQuery(queryName);
	}

	/**
	 * Clears only the delegate's persistence context; registered before-commit actions stay.
	 */
	public void clear() {
		delegate.clear();
	}

	public Object get(Class clazz, Serializable id) throws HibernateException {
		return delegate.get(clazz, id);
	}

	public Object get(Class clazz, Serializable id, LockMode lockMode) throws HibernateException {
		return delegate.get(clazz, id, lockMode);
	}

	public Object get(String entityName, Serializable id) throws HibernateException {
		return delegate.get(entityName, id);
	}

	public Object get(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return delegate.get(entityName, id, lockMode);
	}

	public String getEntityName(Object object) throws HibernateException {
		return delegate.getEntityName(object);
	}

	public Filter enableFilter(String filterName) {
		return delegate.enableFilter(filterName);
	}

	public Filter getEnabledFilter(String filterName) {
		return delegate.getEnabledFilter(filterName);
	}

	public void disableFilter(String filterName) {
		delegate.disableFilter(filterName);
	}

	public SessionStatistics getStatistics() {
		return delegate.getStatistics();
	}

	public void setReadOnly(Object entity, boolean readOnly) {
		delegate.setReadOnly(entity, readOnly);
	}

	public void doWork(Work work) throws HibernateException {
		delegate.doWork(work);
	}

	/**
	 * Disconnecting and reconnecting act on the delegate alone; the name, start time and actions
	 * stay unchanged.
	 */
	public Connection disconnect() throws HibernateException {
		return delegate.disconnect();
	}

	public void reconnect() throws HibernateException {
		delegate.reconnect();
	}

	public void reconnect(Connection connection) throws HibernateException {
		delegate.reconnect(connection);
	}

	@Override
	public String toString() {
		// Shows only the name, not the delegate's state.
		return "MgSession " + name;
	}
}
