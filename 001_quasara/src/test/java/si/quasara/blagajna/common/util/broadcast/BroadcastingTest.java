/*
 * Uses one database for two workstations. The program starts as the default workstation, and this
 * thread then acts as a second one through a thread-local Globals. The first test saves an order
 * as the second workstation and waits for the default workstation's listener to receive it. The
 * second test checks that a listener which throws neither stops the next listener from getting an
 * event nor makes the event come back. Each test starts a database of its own, and it is dropped
 * after the test.
 */
package si.quasara.blagajna.common.util.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * Two workstations on one database: the program started as the "default" workstation listens, and
 * a second workstation, working with a Globals of its own as the program's other threads do, saves
 * an order.
 */
public class BroadcastingTest {

	@After
	public void dropDatabase() throws Exception {
		// Each test starts its own database, so it is dropped after every test, not once per
		// class.
		ProgramDatabase.drop();
	}

	@Test
	public void anOrderSavedOnOneWorkstationReachesTheOthersListener() throws Exception {
		ProgramDatabase.start("t_broadcast_" + System.currentTimeMillis());
		BlockingQueue<BroadcastEvent> received = new LinkedBlockingQueue<BroadcastEvent>();
		// As the open orders do, on the event thread: only the other workstations' events.
		BroadcastingSystem.getInstance().addListener(event -> {
			// isMine filters out the default workstation's own events; only those saved as another
			// workstation are queued.
			if (!event.isMine()) {
				received.add(event);
			}
		});

		Session session = HibernateUtils.createSession();
		Transaction tx = session.beginTransaction();
		// The second workstation shares the organization unit and default inventory of the current
		// one. It is saved in one transaction together with a coffee product priced at 2.40 in the
		// catalog's default price list.
		Workstation barWorkstation = new Workstation("bar", "Bar",
				HibernateUtils.loadInSession(session, Workstation.currentWorkstation().getOrganizationUnit()));
		barWorkstation.setDefaultInventory(Workstation.currentWorkstation().getDefaultInventory(session));
		barWorkstation.save(session);
		ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Coffee", "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.save(session);
		Catalog catalog = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
		CatalogProduct coffee = new CatalogProduct(productType, "", "Coffee");
		// The first tax type found is taken; the test does not depend on which one it is.
		coffee.setTaxType(TaxTypeDAO.getInstance(session).findAll().get(0));
		coffee.getPriceHistory().add(new CatalogProductPrice(coffee, new Money(new BigDecimal("2.40")), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(coffee);
		catalog.save(session);
		tx.commit();
		// From here until clearThreadLocalInstance in finally, this thread works with the bar
		// workstation and the session given here, while the program's main Globals stays the
		// default workstation.
		Globals bar = Globals.getThreadLocalInstance();
		try {
			bar.setSession(session, false);
			bar.setWorkstation(barWorkstation);
			// A user is logged in under the bar workstation before the order is built.
			ProgramDatabase.logInNewUser(session, "Ana", "secret");
			// The order is saved in a transaction of its own; committing it is what the listener
			// has to learn about.
			tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), BigDecimal.ONE));
			order.save(session);
			tx.commit();

			// The wait allows up to 20 seconds for the polling system to pick up the event.
			BroadcastEvent event = received.poll(20, TimeUnit.SECONDS);
			assertNotNull("No event of the bar reached the default workstation", event);
			assertEquals(BroadcastEventType.ORDER_CHANGED, event.getType());
			// The event carries the saved order's id as its data, and the sending workstation's
			// code as "bar".
			assertEquals(order.getId(), event.getData());
			assertEquals("bar", event.getWorkstation().getCode());
		} finally {
			Globals.clearThreadLocalInstance();
			session.close();
		}
	}

	@Test
	public void aFailingListenerDoesNotBringTheEventBackToTheOthers() throws Exception {
		ProgramDatabase.start("t_broadcast_" + System.currentTimeMillis());
		BlockingQueue<BroadcastEvent> received = new LinkedBlockingQueue<BroadcastEvent>();
		BroadcastListener failing = event -> {
			throw new IllegalStateException("listener fails");
		};
		// The failing listener is added first, so it runs ahead of the queue listener if listeners
		// are called in the order they were added.
		BroadcastingSystem.getInstance().addListener(failing);
		BroadcastingSystem.getInstance().addListener(received::add);
		try {
			BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.COMMENT_UPDATED, null);

			assertNotNull("The event was not delivered", received.poll(20, TimeUnit.SECONDS));
			// the system polls every two seconds
			assertNull("The event was delivered again", received.poll(7, TimeUnit.SECONDS));
		} finally {
			// Only the failing listener is removed from the shared instance in finally.
			BroadcastingSystem.getInstance().removeListener(failing);
		}
	}
}
