/*
 * Runs the maintenance fixes against one database set up by setUpShop. The data was built through
 * the program's own classes, and each test then breaks it with SQL in the way its fix expects. The
 * static ids that setUpShop records let the tests find the sale, its invoice and the product. Some
 * tests change the shared data for good, while others roll back their transaction so the shop
 * stays as built. Command-line fixes are run directly, and form-driven fixes are given their
 * inputs by hand.
 */
package si.quasara.blagajna.common.util.dbfixes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.QuasaraCustomerDatabaseManager;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.CatalogCopier;
import si.quasara.blagajna.common.util.DatabaseOptimizer;
import si.quasara.blagajna.common.util.export.ProtelToVascoExporter;
import si.quasara.blagajna.common.util.removetestdata.gui.TestDataRemover;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogComment;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.DummyProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * The maintenance commands (README), each on a database of the program holding the fault it
 * repairs: a stock of ten at 1,00 and five at 2,00, three of them moved to a bar, and a sale of
 * two lines whose invoice was paid with nothing.
 */
public class MaintenanceToolsTest {

	/**
	 * The user, sale, product and invoice ids are written once by setUpShop and read by the tests.
	 */
	private static User user;
	private static Long saleId;
	private static Long productId;
	private static Long invoiceId;

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_tools_" + System.currentTimeMillis());
		// The shop is built on the event thread through the global session, as the running program
		// would build it.
		ProgramDatabase.onEventThread(MaintenanceToolsTest::setUpShop);
		// The invoice's protected code, as the tax authority's confirmation leaves it.
		ProgramDatabase.execute("UPDATE invoices SET protected_tax_reference = 'a1b2' WHERE id = " + invoiceId);
	}

	private static void setUpShop() {
		Session session = Globals.getInstance().getSession();
		user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
		Transaction tx = session.beginTransaction();
		TaxType noTax = null;
		// Picks a tax type with a zero percentage, taking the last one if there are several. If
		// there is none, noTax stays null.
		for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
			if (taxType.getPercentage().signum() == 0) {
				noTax = taxType;
			}
		}
		CatalogProduct product = ProgramDatabase.createStockedProduct(session, "Juice", noTax, "3.00");
		ProductType juice = product.getProductType();
		// Ten units at 1.00 are received three hours back and five at 2.00 two hours back. This
		// order gives the valuation its sequence.
		Inventory inventory = receive(session, juice, noTax, "10", "1.00", 3).getInventory();
		receive(session, juice, noTax, "5", "2.00", 2);
		// The bar is in the same group as the stock, so moving goods to it does not change the
		// group's total value.
		Inventory bar = new Inventory("Bar", InventoryType.GOODS, inventory.getGroup());
		bar.save(session);
		InventoryTransfer transfer = new InventoryTransfer(inventory, bar);
		// The transfer is dated an hour back, after both receipts, so it moves juice that is
		// already in stock.
		transfer.setTimestamp(minutesAgo(60));
		transfer.getTransferLines().add(new InventoryTransferLine(juice, new BigDecimal("3")));
		transfer.save(session);
		tx.commit();
		// Reloads the product so that its state and id reflect what was committed.
		session.refresh(product);
		productId = product.getId();

		tx = session.beginTransaction();
		SalesOrder sale = ServerIntegration.createSalesOrder(session, null);
		sale.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), new BigDecimal("1")));
		// The two lines of 1 and 2 units at 3.00 give the sale an invoice total of 9.00.
		sale.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), new BigDecimal("2")));
		Invoice invoice = sale.issueInvoice();
		Money nothing = new Money(BigDecimal.ZERO);
		// The payment records zero money against the invoice. This is the fault that
		// aPaymentOfNothingIsRaisedToTheInvoicesTotal repairs.
		sale.replacePayment(null, new AcceptedPayment(sale, user, invoice, GlobalSettings.getInstance().getDefaultPaymentMethod(),
				nothing, null, nothing, Workstation.currentWorkstation()), session);
		sale.save(session);
		tx.commit();
		saleId = sale.getId();
		invoiceId = invoice.getId();
	}

	private static OrderLine receive(Session session, ProductType productType, TaxType taxType, String amount, String price,
			int hoursAgo) {
		PurchaseOrder purchase = new PurchaseOrder(PurchaseOrderType.PURCHASE);
		OrderLine received = new OrderLine(productType, new BigDecimal(amount), new Money(new BigDecimal(price)), taxType);
		purchase.getOrderLines().add(received);
		// The multiplier is a long, so hoursAgo * 3600000 is computed in long arithmetic.
		purchase.receive(new Date(System.currentTimeMillis() - hoursAgo * 3600000L), Collections.singleton(received));
		purchase.save(session);
		return received;
	}

	private static Date minutesAgo(int minutes) {
		return new Date(System.currentTimeMillis() - minutes * 60000L);
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void fullStockRestoreRebuildsTransfersAndValuesPurchasesAtTheirAveragePrice() throws Exception {
		// Removes only the transfer's stock events, leaving the purchase events in place for the
		// restore to revalue.
		ProgramDatabase.execute("DELETE FROM inventory_events WHERE inventory_transfer_id IS NOT NULL");

		// As its command-line start runs it, with no progress to show.
		new FullInventoryRestore().run(null);

		// The rebuilt transfer gives two events: 3 units out of the shop and 3 units into the bar.
		assertEquals(List.of("-3.00000000", "3.00000000"),
				ProgramDatabase.query("SELECT amount FROM inventory_events WHERE inventory_transfer_id IS NOT NULL ORDER BY amount"));
		// Ten at 1,00, then five at 2,00: the transfer stays in the group, so fifteen are worth 20,00.
		assertEquals(List.of("1.00000000|10.00000000", "1.33333333|20.00000000"),
				ProgramDatabase.query("SELECT round(unit_value_amount, 8) || '|' || round(total_inventory_value_amount, 8) "
						+ "FROM inventory_events WHERE actual_price_amount IS NOT NULL ORDER BY timestamp"));
	}

	@Test
	public void voidedInvoiceLinesAreNumberedFromZero() throws Exception {
		ProgramDatabase.execute("INSERT INTO voided_invoice_order_lines "
				+ "SELECT invoice_id, id, 3 + 4 * invoice_line_number FROM order_lines WHERE invoice_id = " + invoiceId);

		new FixVoidedInvoiceLinesIndex().run(null);

		assertEquals(List.of("0", "1"), ProgramDatabase.query(
				"SELECT line_number FROM voided_invoice_order_lines WHERE invoice_id = " + invoiceId + " ORDER BY line_number"));
	}

	@Test
	public void orderLinesAreNumberedFromZeroPerOrder() throws Exception {
		ProgramDatabase.execute("UPDATE order_lines SET line_number = 2 * line_number + 5 WHERE order_id = " + saleId);

		new FixOrderLinesIndex().run(null);

		// Sorting by id checks that the order of the lines is kept as well as their numbering.
		assertEquals(List.of("0", "1"),
				ProgramDatabase.query("SELECT line_number FROM order_lines WHERE order_id = " + saleId + " ORDER BY id"));
	}

	@Test
	public void anOrderEventWithoutAUserGetsTheSalesAgentsUserFromTheCommandLine() throws Exception {
		// Order events of older databases could be saved without a user.
		ProgramDatabase.execute("ALTER TABLE order_events ALTER user_id DROP NOT NULL;"
				+ "UPDATE order_events SET user_id = NULL WHERE order_id = " + saleId);
		// A command-line start begins with the program not yet running.
		Application.setRunning(false);
		// The finally block restores the running flag even when the fix throws, so later tests
		// still see the program running.
		try {
			FixOrderEventUsers.main(new String[0]);
		} finally {
			Application.setRunning(true);
		}

		// Every event of the sale must get the same user back, and that user is the one setUpShop
		// logged in.
		assertEquals(List.of(user.getId().toString()),
				ProgramDatabase.query("SELECT DISTINCT user_id FROM order_events WHERE order_id = " + saleId));
	}

	@Test
	public void aPaymentOfNothingIsRaisedToTheInvoicesTotal() throws Exception {
		// The interval runs from ten hours back to ten minutes ahead, so it covers the sale made
		// at start-up.
		new FixAcceptedPayments(new DateTimeInterval(minutesAgo(600), new Date(System.currentTimeMillis() + 600000)), true)
				.run(new DummyProgressCallBack());

		// The repaired payments must add up to the invoice total, 1 × 3.00 + 2 × 3.00 = 9.00.
		assertEquals(List.of("9.00000000"),
				ProgramDatabase.query("SELECT sum(money_paid_in_order_currency_amount) FROM payments WHERE order_id = " + saleId));
	}

	@Test
	public void anInvoiceWithNoPaymentAtAllIsPaidByTheDefaultMethodFromTheCommandLine() throws Exception {
		// An array is used so the lambda can hand the new order's id back to the test.
		Long[] orderId = new Long[1];
		ProgramDatabase.onEventThread(() -> {
			Session session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			SalesOrder sale = ServerIntegration.createSalesOrder(session, null);
			sale.getOrderLines().add(ServerIntegration.createNewOrderLine(session, productId, new BigDecimal("1")));
			sale.issueInvoice();
			sale.save(session);
			tx.commit();
			orderId[0] = sale.getId();
		});
		// Gives this invoice a protected code, as was done at start-up for the first invoice.
		ProgramDatabase.execute("UPDATE invoices SET protected_tax_reference = 'c3d4' WHERE order_id = " + orderId[0]);

		// As its main builds it, with no payment method chosen in a form.
		new FixAcceptedPayments(new DateTimeInterval(minutesAgo(600), new Date(System.currentTimeMillis() + 600000)), true)
				.run(new DummyProgressCallBack());

		// One juice at 3.00 gives a single payment of 3.00, made by the default payment method.
		assertEquals(List.of("3.00000000|" + GlobalSettings.getInstance().getDefaultPaymentMethod().getId()), ProgramDatabase.query(
				"SELECT money_paid_in_order_currency_amount || '|' || payment_method_id FROM payments WHERE order_id = " + orderId[0]));
	}

	@Test
	public void fixingSequencesMakesNoNumberingForDocumentsWithoutANumber() throws Exception {
		// Tools > Fix sequences, in a transaction rolled back here; the sale's order events carry no consignment number.
		try (Connection conn = ProgramDatabase.connect()) {
			conn.setAutoCommit(false);
			// Runs inside the open transaction, so the rollback below undoes every numbering row
			// it writes.
			new FixSequences().fixSequencesInExistingTransaction(conn, null);
			// A numbering name ending in "null" would come from a document with no number. There
			// must be no such row.
			ResultSet names = conn.createStatement().executeQuery("SELECT name FROM document_numbering_values WHERE name LIKE '%null'");
			assertFalse(names.next());
			conn.rollback();
		}
	}

	@Test
	public void customerDatabasesAreListedFromTheDatabaseTheSettingNames() throws Exception {
		// Adds an organisation, a customer role on it and one workstation whose service address
		// the manager should report.
		ProgramDatabase.execute("INSERT INTO parties (discriminator, id, guid, version, name, description, deleted, foreign_operator, "
				+ "is_operating, use_full_name_at_register_updates) VALUES ('O', 90000, get_next_guid(), 0, 'Shop', '', false, false, true, false);"
				+ "INSERT INTO party_roles (discriminator, id, guid, version, deleted, party_id, type_id) "
				+ "VALUES ('QuasaraCustomer', 90000, get_next_guid(), 0, false, 90000, (SELECT min(id) FROM party_role_types));"
				+ "INSERT INTO customer_workstations (id, guid, version, name, deactivated, quasara_customer_id, service_ip_address) "
				+ "VALUES (90000, get_next_guid(), 0, 'Till', false, 90000, '127.0.0.1')");
		// Points the customer-database lookup at this test's own database.
		System.setProperty("quasara.customerDatabases.url", "jdbc:postgresql://127.0.0.1:5432/" + AdvantikDatabaseUtils.getDatabaseName());
		try {
			List<QuasaraCustomerDatabaseManager.CustomerDatabase> databases = QuasaraCustomerDatabaseManager.getAllDatabaseIps();
			assertEquals(1, databases.size());
			assertEquals("127.0.0.1", databases.get(0).getIp());
		} finally {
			// Clearing the property stops the setting from reaching other tests in the same JVM.
			System.clearProperty("quasara.customerDatabases.url");
		}
	}

	@Test
	public void protelPostingsBecomeBalancedVascoRecords() throws Exception {
		File folder = Files.createTempDirectory("protel").toFile();
		File parties = new File(folder, "debter.csv");
		File postings = new File(folder, "postings.csv");
		File output = new File(folder, "export.xml");
		// A partner row with code G100 and a VAT number.
		Files.writeString(parties.toPath(), "x;x;G100;Janez;Novak;Slovenska 1;;1000;Ljubljana;Slovenija;;;;SI12345679\n");
		// A posting for G100 with amount 122.00 between accounts 120000 and 760000.
		Files.writeString(postings.toPath(), "x;20260301;R-1;120000;760000;Room;122.00;S1;;;;;;;;20260315;;EUR;0.00;;;;;REF1;;;;G100\n");

		new ProtelToVascoExporter(parties, postings, output).export();

		String xml = Files.readString(output.toPath());
		// (?s) lets "." cross line breaks. The export must put the amount as a debit on account
		// 120000, with partner G100, and the same amount as a credit on account 760000.
		assertTrue(xml, xml.matches("(?s).*<Konto>120000</Konto><Partner><Sifra>G100</Sifra></Partner><Sm>S1</Sm>"
				+ "<Debet>\\s*122.00</Debet>.*<Konto>760000</Konto>.*<Kredit>\\s*122.00</Kredit>.*"));
		// Deletes the three files before the directory, since a directory is removed only when it
		// is empty.
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}

	@Test
	public void deletingAllSalesEmptiesTheSalesAndKeepsTheProducts() throws Exception {
		// Tools > Delete all sales, 'Delete everything': rolled back here, so that the shop stays for the other tests.
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			// Uses its own session and rolls back, so the orders, the stock and the product are
			// still there for the other tests.
			TestDataRemover.removeTestData(session);
			assertEquals(0, ((Number) session.createSQLQuery("SELECT count(*) FROM orders").uniqueResult()).intValue());
			assertEquals(0, ((Number) session.createSQLQuery("SELECT count(*) FROM inventory_events").uniqueResult()).intValue());
			// Products must survive, so the count is only required to be above zero.
			assertTrue(((Number) session.createSQLQuery("SELECT count(*) FROM catalog_products").uniqueResult()).intValue() > 0);
			tx.rollback();
		} finally {
			session.close();
		}
	}

	@Test
	public void aClonedCatalogHoldsTheProductsOfItsRootCategory() throws Exception {
		// Tools > Batch product updates > Clone catalog, as CloneCatalogForm runs it; the juice stands in the root category.
		Session session = HibernateUtils.createSession();
		try {
			// The catalog is loaded into this session, so the copier can walk its lazy
			// collections.
			Catalog source = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
			Catalog copy = new CatalogCopier(source, "Poletje").makeCopy(session);
			// The copied root category must hold exactly the one product that setUpShop created.
			assertEquals(1, copy.getRootCatalogCategory().getProducts().size());
			assertEquals("Juice", copy.getRootCatalogCategory().getProducts().get(0).getName());
		} finally {
			session.close();
		}
	}

	@Test
	public void aClonedCatalogsSelectorPageShowsItsOwnCopyOfAComment() throws Exception {
		// A selector page's button for a comment of the root category, cloned as CloneCatalogForm runs it.
		Session session = HibernateUtils.createSession();
		try {
			Catalog source = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
			Transaction tx = session.beginTransaction();
			CatalogComment comment = new CatalogComment("No ice", Color.WHITE);
			source.getRootCatalogCategory().getComments().add(comment);
			CatalogShortcutPage page = new CatalogShortcutPage("Drinks", new Dimension(2, 2));
			page.setShortcut(0, 0, new CatalogShortcut(comment));
			source.getProductSelectorPages().add(page);
			// The comment and the page are committed to the source catalog before it is cloned,
			// and they stay in the database afterwards.
			source.save(session);
			tx.commit();

			Catalog copy = new CatalogCopier(source, "Zima").makeCopy(session);
			// The copied shortcut must point to the copy's own comment, the first comment of the
			// copied root category.
			assertEquals(copy.getRootCatalogCategory().getComments().get(0),
					copy.getProductSelectorPages().get(0).getShortcut(0, 0).getCatalogEntry());
		} finally {
			session.close();
		}
	}

	@Test
	public void optimizingInventoryEventsKeepsTheLastStockCountOfEveryWarehouse() throws Exception {
		// Tools > Optimize database size, 'Inventory events', with two more warehouses counted an hour apart.
		Session session = HibernateUtils.createSession();
		// Declared outside the try block, so its id can be read after the session has closed.
		InventoryRevision cellarCount;
		try {
			Transaction tx = session.beginTransaction();
			Inventory shop = InventoryDAO.getInstance(session).findAll().get(0);
			Inventory cellar = new Inventory("Cellar", InventoryType.GOODS, shop.getGroup());
			cellar.save(session);
			Inventory kitchen = new Inventory("Kitchen", InventoryType.GOODS, shop.getGroup());
			kitchen.save(session);
			// The cellar is counted two hours back and the kitchen one hour back, so each
			// warehouse's last count falls at a different time.
			cellarCount = new InventoryRevision(cellar, minutesAgo(120));
			cellarCount.close(session, InventoryRevisionCloseType.AS_DIFFERENCE);
			cellarCount.save(session);
			InventoryRevision kitchenCount = new InventoryRevision(kitchen, minutesAgo(60));
			kitchenCount.close(session, InventoryRevisionCloseType.AS_DIFFERENCE);
			kitchenCount.save(session);
			tx.commit();
		} finally {
			session.close();
		}

		// A no-op listener takes the status updates.
		DatabaseOptimizer.wipeInventoryEvents(status -> { });

		// The cellar's count must still exist after wiping, even though the kitchen was counted
		// later.
		assertEquals(List.of(cellarCount.getId().toString()),
				ProgramDatabase.query("SELECT id FROM inventory_revisions WHERE id = " + cellarCount.getId()));
	}

	@Test
	public void preparationNamesTakeTheProductNames() throws Exception {
		// Every product gets a preparation name that differs from its product name.
		ProgramDatabase.execute("UPDATE catalog_products SET preparation_name = 'x'");
		UpdateProductPreparationNames fix = new UpdateProductPreparationNames();
		// Various database fixes, with product names chosen in the fix's form, which needs a display.
		Field choice = UpdateProductPreparationNames.class.getDeclaredField("productNameCheckBox");
		choice.setAccessible(true);
		MgRadioButton productName = new MgRadioButton("");
		productName.setSelected(true);
		choice.set(fix, productName);

		fix.run(null);

		// After the fix, every product's preparation name must be "Juice".
		assertEquals(List.of("Juice"), ProgramDatabase.query("SELECT DISTINCT preparation_name FROM catalog_products"));
	}
}
