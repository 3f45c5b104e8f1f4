package si.quasara.blagajna.common.message;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Test;

import si.quasara.android.actions.AddMessageAction;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The POS that runs the handhelds' Android service, and a message that a handheld sends it, as
 * the service runs the handheld's request under a Globals of its own.
 */
public class MessageManagerTest {

	@After
	public void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void aHandheldsMessageReachesThePosThatRunsTheAndroidService() throws Exception {
		// The message went out under the handheld's workstation and the POS kept only its own.
		ProgramDatabase.start("t_messages_" + System.currentTimeMillis());
		Workstation.currentWorkstation().setAndroidServiceUrl("http://127.0.0.1:13599/android");
		BlockingQueue<Boolean> statuses = new LinkedBlockingQueue<Boolean>();
		MessageManager.getInstance().addListener(statuses::add);

		Session session = HibernateUtils.createSession();
		Transaction tx = session.beginTransaction();
		Workstation handheld = new Workstation("hh1", "Handheld 1",
				HibernateUtils.loadInSession(session, Workstation.currentWorkstation().getOrganizationUnit()));
		handheld.setWorkstationType(WorkstationType.ANDROID);
		handheld.setDefaultInventory(Workstation.currentWorkstation().getDefaultInventory(session));
		handheld.save(session);
		tx.commit();
		Globals globals = Globals.getThreadLocalInstance();
		try {
			globals.setSession(session, false);
			globals.setWorkstation(handheld);
			new AddMessageAction("<csv>\nMiza 5 prosi za račun\n</csv>").execute();
		} finally {
			Globals.clearThreadLocalInstance();
			session.close();
		}

		assertEquals(Boolean.TRUE, statuses.poll(20, TimeUnit.SECONDS));
		// The poll that delivered the message closes its session after it; the database is dropped
		// once the polling thread waits for its next poll.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			while ("BroadcastingSystem.PollingThread".equals(thread.getName()) && thread.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(10);
			}
		}
	}
}
