package si.quasara.common.hibernate;

import org.hibernate.Session;
import org.hibernate.Transaction;

public abstract class TransactionSafeOperation<RESULT> {

	/**
	 * <code>true</code> will commit transaction even in case it was already started <br> <code>false</code> will only
	 * commit transactions that weren't already active
	 */
	private boolean alwaysCommit = false;

	public TransactionSafeOperation() {
		this(false);
	}

	public TransactionSafeOperation(boolean alwaysCommit) {
		this.alwaysCommit = alwaysCommit;
	}

	public RESULT execute(final Session session) {
		return new SessionSafeOperation<RESULT>() {
			@Override
			protected RESULT performOperation(Session session) {
				Transaction transaction = session.getTransaction();

				boolean isTransactionActive = transaction.isActive();
				if (!isTransactionActive) {
					System.out.println("STARTING TRANSACTION ON SESSION " + session);
					session.beginTransaction();
				}

				// If this throws, nothing is committed and a transaction begun here is rolled back.
				RESULT result;
				try {
					result = TransactionSafeOperation.this.performOperation(session);
				} catch (RuntimeException e) {
					if (!isTransactionActive && session.getTransaction().isActive()) {
						session.getTransaction().rollback();
					}
					throw e;
				}

				// With alwaysCommit, a transaction the caller already had is committed too. A
				// fresh one is then begun, so the caller still finds an active transaction.
				if (alwaysCommit || !isTransactionActive) {
					System.out.println("COMMITING TRANSACTION ON SESSION " + session);
					session.getTransaction().commit();

					if (isTransactionActive) {
						session.beginTransaction();
					}
				}

				return result;
			}
		}.execute(session);
	}

	protected abstract RESULT performOperation(Session session);
}
