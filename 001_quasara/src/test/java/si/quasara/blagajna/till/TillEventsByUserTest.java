/*
 * Checks that a till acquired by the logged-in user appears among the active user assignment
 * events. Class setup creates a fresh database and logs in the admin, and teardown drops it. The
 * test uses one Hibernate session throughout: in a single transaction it saves the event and marks
 * the user's acquisition, then queries the active event ids in that same session.
 */
package si.quasara.blagajna.till;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.till.data.event.UserAssignmentEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Money > Till events by users: a till that a user holds may not be deleted from the list.
 */
public class TillEventsByUserTest {

	@BeforeClass
	public static void start() throws Exception {
		// The millisecond suffix gives each run its own database name.
		ProgramDatabase.start("t_till_events_" + System.currentTimeMillis());
		ProgramDatabase.logInAdmin();
	}

	@AfterClass
	public static void drop() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void acquiredTillIsActive() throws Exception {
		Session session = HibernateUtils.createSession();
		try {
			// What TillUtils.acquireTill does when its form is confirmed.
			Transaction tx = session.beginTransaction();
			UserAssignmentEvent acquired = new UserAssignmentEvent(new Money(new BigDecimal("200")));
			acquired.save(session);
			// The current user is loaded into this session before acquireSpareChange, so the
			// change goes through the same session and transaction as the saved event.
			HibernateUtils.loadInSession(session, User.currentUser()).acquireSpareChange(session, Party.currentOrganizationUnit());
			tx.commit();

			// Exactly one id, the saved event's, is expected; any extra id or a different id fails
			// the test.
			assertEquals(Collections.singleton(acquired.getId()), TillUtils.selectActiveUserAssignmentEventIds(session));
		} finally {
			session.close();
		}
	}
}
