/*
 * Checks that RemoveDuplicatePartySummaries merges a copied party summary back into the original.
 * setUpShop-style start-up creates one sales order on a database opened with a display. The test
 * then uses SQL to make a copy of the sales agent's summary, points the order's purchaser and an
 * amend event at the copy, and runs the fix. Afterwards both must refer to the original again, and
 * the copy must be gone.
 */
package si.quasara.blagajna.common.util.dbfixes;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.integration.ServerIntegration;

/**
 * An order whose purchaser and amended party are a copy of its sales agent's party summary. The
 * command shows its progress in a window (as under Xvfb); where there is no display, the test does
 * not run.
 */
public class RemoveDuplicatePartySummariesTest {

	/**
	 * Set by startProgram and used by the test to find the order.
	 */
	private static Long orderId;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Opens the database with a display, because the fix's progress window needs one.
		ProgramDatabase.startWithDisplay("t_summaries_" + System.currentTimeMillis());
		ProgramDatabase.onEventThread(() -> {
			Session session = Globals.getInstance().getSession();
			ProgramDatabase.logInNewUser(session, "Ana", "secret");
			Transaction tx = session.beginTransaction();
			// Any tax type will do here, so the first one found is used.
			CatalogProduct product = ProgramDatabase.createStockedProduct(session, "Juice",
					TaxTypeDAO.getInstance(session).findAll().get(0), "2.00");
			tx.commit();
			session.refresh(product);
			tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), BigDecimal.ONE));
			order.save(session);
			tx.commit();
			orderId = order.getId();
		});
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.dropWithDisplay();
	}

	@Test
	public void copiesOfAPartySummaryAreMergedIntoTheFirst() throws Exception {
		// A subquery for the order's sales agent summary, reused in the SQL below.
		String agent = "(SELECT sales_agent_id FROM orders WHERE id = " + orderId + ")";
		String columns = "version, name, comment, additional_address_line, address_line, country, municipality, city, zip_code, "
				+ "state, vat_liable, vat_number, party_id";
		// Copies the agent's summary under id + 500, sets the order's purchaser to the copy, and
		// adds an amend event 900000 that points at the copy. The event's user is the
		// lowest-numbered User role.
		ProgramDatabase.execute("INSERT INTO party_summaries (id, guid, " + columns + ") SELECT id + 500, get_next_guid(), "
				+ columns + " FROM party_summaries WHERE id = " + agent + ";"
				+ "UPDATE orders SET purchaser_id = sales_agent_id + 500 WHERE id = " + orderId + ";"
				+ "INSERT INTO order_events (discriminator, id, guid, version, timestamp, order_id, user_id, original_party_summary_id) "
				+ "SELECT 'AmendPartySummaryEvent', 900000, get_next_guid(), 0, now(), " + orderId + ", min(id), " + agent
				+ " + 500 FROM party_roles WHERE discriminator = 'User'");

		new RemoveDuplicatePartySummaries().run(null);

		// PostgreSQL renders a true boolean as "t". Both the purchaser and the event must point
		// back to the agent's summary.
		assertEquals(List.of("t"), ProgramDatabase.query("SELECT o.purchaser_id = o.sales_agent_id "
				+ "AND e.original_party_summary_id = o.sales_agent_id FROM orders o JOIN order_events e ON e.id = 900000 "
				+ "WHERE o.id = " + orderId));
		// The copy at id + 500 must have been deleted.
		assertEquals(List.of("0"), ProgramDatabase.query("SELECT count(*) FROM party_summaries WHERE id = " + agent + " + 500"));
	}
}
