/*
 * Wraps a Hibernate Transaction and passes each Transaction call to it unchanged, while also
 * holding the Session that the transaction belongs to. Subclasses override single calls, such as
 * commit, to add work around the delegated call, and they reach the session through the protected
 * field.
 */
package si.quasara.common.hibernate;

import javax.transaction.Synchronization;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DelegatingTransaction implements Transaction {
	/**
	 * Not read in this class; it is kept for subclasses that need the session around delegated
	 * calls.
	 */
	protected final Session session;
	protected final Transaction delegate;

	public DelegatingTransaction(Session session, Transaction delegate) {
		this.session = session;
		this.delegate = delegate;
	}

	public void begin() throws HibernateException {
		delegate.begin();
	}

	public void commit() throws HibernateException {
		delegate.commit();
	}

	public void rollback() throws HibernateException {
		delegate.rollback();
	}

	public boolean wasRolledBack() throws HibernateException {
		return delegate.wasRolledBack();
	}

	public boolean wasCommitted() throws HibernateException {
		return delegate.wasCommitted();
	}

	public boolean isActive() throws HibernateException {
		return delegate.isActive();
	}

	public void registerSynchronization(Synchronization synchronization) throws HibernateException {
		delegate.registerSynchronization(synchronization);
	}

	public void setTimeout(int seconds) {
		delegate.setTimeout(seconds);
	}
}
