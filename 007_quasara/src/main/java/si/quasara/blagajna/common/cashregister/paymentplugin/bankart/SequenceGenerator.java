/*
 * Hands out per-terminal sequence numbers from 0 to 9999. Each call opens its own Hibernate
 * session and transaction, draws the next value from a persistent counter named after the
 * terminal's TID, and commits. The singleton's synchronized method lets only one draw run at a
 * time within the process.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.bankart.terminal.Terminal;
import si.quasara.blagajna.common.data.NumberGenerator;
import si.quasara.common.hibernate.HibernateUtils;

public class SequenceGenerator {
	private static SequenceGenerator instance;

	public static SequenceGenerator getInstance() {
		if (instance == null) { instance = new SequenceGenerator(); }
		return instance;
	}

	public synchronized int getNextValue(Terminal terminal) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			int nextValue = generateNextValue(terminal, session);
			// A counter value that is a multiple of 10000 reduces to 0, so one more draw is taken:
			// 20000 gives 0, and the next draw, 20001, gives 1.
			if (nextValue == 0) {
				nextValue = generateNextValue(terminal, session);
			}
			tx.commit();
			return nextValue;
		} finally {
			// This runs after a commit too, but the rollback only acts when an exception left the
			// transaction active.
			Transaction tx = session.getTransaction();
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			session.close();
		}
	}

	private int generateNextValue(Terminal terminal, Session session) {
		return (int) (getNextNumber(terminal, session) % 10000);
	}

	private long getNextNumber(Terminal terminal, Session session) {
		return NumberGenerator.getInstance("BankartTerminal_" + terminal.getTid()).generateNextNumber(session.connection());
	}
}
