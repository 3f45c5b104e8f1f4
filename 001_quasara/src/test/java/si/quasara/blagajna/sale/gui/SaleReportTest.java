/*
 * Fills several sales and purchase reports with JasperReports and checks their printed text. The
 * data is set up first through the program's own APIs: products, receipts, purchases or order
 * events. printedText flattens every text element into one string, each text followed by " | ", so
 * a row of cells reads as "| a | b |", and the assertions look for such runs. The selling tests'
 * setup starts one database for the whole class, and it is dropped after all tests. Each test
 * therefore names its products differently and takes its time window from a Date taken just before
 * its own data.
 */
package si.quasara.blagajna.sale.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.SellingTest;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * The sale report of Sales > Reports > Sale, filled from its template on two receipts of two
 * products, as the report form's preview does.
 */
public class SaleReportTest {

	/**
	 * The program's main session. It is set at the start of each test body and used by product and
	 * issueReceipt, so those must only be called after it is set.
	 */
	private Session session;

	/** The shop of the selling tests: its tax rates, fiscal data and the tax authority's stand-in. */
	@BeforeClass
	public static void startProgram() throws Exception {
		SellingTest.startProgram();
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		SellingTest.dropDatabase();
	}

	@Test
	public void saleReportShowsTheReceiptsTotalsByProductsServicesAndPayments() throws Exception {
		// Passes a method reference so that the test body can throw checked exceptions through
		// ProgramDatabase's Work interface.
		ProgramDatabase.onEventThread(this::saleReportShowsTheReceiptsTotalsByProductsServicesAndPayments0);
	}

	private void saleReportShowsTheReceiptsTotalsByProductsServicesAndPayments0() throws Exception {
		session = Globals.getInstance().getSession();
		// The products are committed and refreshed before anything is sold, so the order lines are
		// created from products as stored in the database.
		Transaction tx = session.beginTransaction();
		CatalogProduct espresso = product("Espresso", ProductTypeType.SERVICE, "22", "2.40");
		CatalogProduct tea = product("Tea", ProductTypeType.PRODUCT, "9.5", "1.50");
		tx.commit();
		session.refresh(espresso);
		session.refresh(tea);
		// from is taken after the products are saved and before the receipts. The report interval
		// from..now therefore holds only these two receipts, not the receipts of earlier tests in
		// the shared database.
		Date from = new Date();
		// Receipt one sells 2 espresso at 2.40 and 1 tea at 1.50; receipt two sells 1 of each.
		// Espresso totals 3 × 2.40 = 7.20 and tea 2 × 1.50 = 3.00, which make 10.20 together.
		issueReceipt(espresso, "2", tea, "1");
		issueReceipt(espresso, "1", tea, "1");

		// Reports the current unit's invoices issued between from and now.
		SaleReport report = new SaleReport(new DateTimeInterval(from, new Date()), Collections.singleton(Party.currentOrganizationUnit()),
				EnumSet.of(DocumentType.INVOICE), false, false, false, false, false, true, false, true, ReportDateType.ISSUED_DATE, false, "Sale");
		String printed;
		// The report is closed in finally, even when filling it fails.
		try {
			printed = printedText(JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource()));
		} finally {
			report.close();
		}
		// Products 3,00 (tea) and services 7,20 (espresso) make 10,20, paid in cash, with the VAT of each rate.
		assertTrue(printed, printed.contains("| 3,00 € | 7,20 € | 8,64 € | 10,20 € |"));
		// The payment row's label is read from the default payment method rather than fixed here.
		String cash = GlobalSettings.getInstance().getDefaultPaymentMethod().getName();
		assertTrue(printed, printed.contains("| " + cash + " | 10,20 € |"));
		// Each rate's gross is split into net and VAT. Tea 3,00 at 9.5% gives 3,00 / 1.095 ≈ 2,74
		// net and 0,26 VAT. Espresso 7,20 at 22% gives 7,20 / 1.22 ≈ 5,90 net and 1,30 VAT. The
		// 8,64 in the totals row is 2,74 + 5,90.
		assertTrue(printed, printed.contains("| 9.5% | 2,74 € | 0,26 € | 3,00 € | 22% | 5,90 € | 1,30 € | 7,20 € |"));
	}

	/** The Tips report over receipts paid in cash, while the card terminal that takes tips is not in use. */
	@Test
	public void tipsReportFillsWhenTheTipTakingPluginHasNoPaymentMethod() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			CatalogProduct juice = product("Juice", ProductTypeType.PRODUCT, "9.5", "2.00");
			tx.commit();
			session.refresh(juice);
			Date from = new Date();
			// One receipt with juice on two lines, 1 and 2 pieces, paid in cash.
			issueReceipt(juice, "1", juice, "2");
			TipsReport report = new TipsReport(Collections.singleton(Party.currentOrganizationUnit()), new DateTimeInterval(from, new Date()));
			try {
				// No tips were given, so the form answers that the report is empty.
				assertTrue(JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource()).getPages().isEmpty());
			} finally {
				// Closed in finally, so a failed fill still releases the report.
				report.close();
			}
		});
	}

	/** Purchase by Products for the organization unit, its units not shown: no purchaser heading. */
	@Test
	public void purchaseByProductsWithoutOrgUnitsPrintsNoPurchaserHeading() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			CatalogProduct flour = product("Flour", ProductTypeType.PRODUCT, "9.5", "1.00");
			PurchaseOrder purchase = new PurchaseOrder(PurchaseOrderType.PURCHASE);
			purchase.setPurchaser(PartySummary.create(Party.currentOrganizationUnit()));
			OrderLine received = new OrderLine(flour.getProductType(), new BigDecimal("4"), new Money(new BigDecimal("0.80")), flour.getTaxType());
			purchase.getOrderLines().add(received);
			// from is a minute back, so the receipt date given to receive lies inside the report
			// interval. That interval ends at a Date taken after the commit.
			Date from = new Date(System.currentTimeMillis() - 60000);
			// Marks the single order line as received at from.
			purchase.receive(from, Collections.singleton(received));
			purchase.save(session);
			tx.commit();

			// The current unit is both the purchaser and the reported unit, every flag is false
			// and only PURCHASE orders are taken.
			ProductTypePurchaseReport report = new ProductTypePurchaseReport(Collections.singleton(Party.currentOrganizationUnit()),
					new DateTimeInterval(from, new Date()), false, false, false, false, false, false, false,
					EnumSet.of(PurchaseOrderType.PURCHASE), false, null, Collections.emptySet());
			String printed = printedText(JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource()));
			// Flour must stand as a cell of its own, and the heading "Kupec:" must not be printed
			// anywhere.
			assertTrue(printed, printed.contains("| Flour |") && !printed.contains("Kupec:"));
		});
	}

	/** The book of received invoices gives each invoice its gross total. */
	@Test
	public void bookOfReceivedInvoicesShowsTheInvoicesGrossTotal() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			CatalogProduct oil = product("Oil", ProductTypeType.PRODUCT, "9.5", "1.00");
			// A VAT-liable vendor, committed in its own transaction before the purchase that
			// refers to it is saved.
			Organization vendor = new Organization("OIL", "Oil d.o.o.", "", VatLiableType.YES, "SI22222222");
			vendor.save(session);
			tx.commit();
			tx = session.beginTransaction();
			PurchaseOrder purchase = new PurchaseOrder(PurchaseOrderType.PURCHASE);
			purchase.setVendor(PartySummary.create(vendor));
			// One line of 4 at 0,80, so the invoice's gross total is 4 × 0,80 = 3,20.
			purchase.getOrderLines().add(new OrderLine(oil.getProductType(), new BigDecimal("4"), new Money(new BigDecimal("0.80")), oil.getTaxType()));
			Date today = new Date();
			// Invoice R-1, with every date argument set to today.
			purchase.createInvoice(null, today, today, "R-1", today, today, null, null);
			purchase.save(session);
			tx.commit();

			// The interval runs from DateUtils.today() to a minute after the invoice's date, so it
			// holds today's invoice.
			BookOfReceivedInvoicesReport report = new BookOfReceivedInvoicesReport(
					new DateTimeInterval(DateUtils.today(), new Date(today.getTime() + 60000)), Collections.singletonList(Party.currentOrganizationUnit()));
			String printed = printedText(JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource()));
			assertTrue(printed, printed.contains("| Oil d.o.o. |") && printed.contains("| 3,20 € |"));
		});
	}

	/** Amend order lines report without split events, over a deleted line whose event has no stored reason. */
	@Test
	public void amendOrderLinesReportListsADeletedLineWithNoStoredReason() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			CatalogProduct soup = product("Soup", ProductTypeType.SERVICE, "9.5", "3.00");
			tx.commit();
			session.refresh(soup);
			// from is a minute back, so the order's creation and its later amendment both fall
			// inside the report interval.
			Date from = new Date(System.currentTimeMillis() - 60000);
			tx = session.beginTransaction();
			// Two soup lines, 1 and 2, saved in one transaction. The second is removed and saved
			// in another transaction, which leaves an amendment for the deleted line.
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, soup.getId(), BigDecimal.ONE));
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, soup.getId(), new BigDecimal("2")));
			order.save(session);
			tx.commit();
			tx = session.beginTransaction();
			// Index 1 is the line of 2 soups.
			order.getOrderLines().remove(order.getOrderLines().get(1));
			order.save(session);
			tx.commit();
			// The reason column allows null: the event is stored without one.
			ProgramDatabase.execute("UPDATE order_events SET reason = NULL WHERE original_line_id IS NOT NULL");

			AmendOrderLinesReport report = new AmendOrderLinesReport(new DateTimeInterval(from, new Date()),
					Collections.singleton(Party.currentOrganizationUnit()), null, false);
			String printed;
			try {
				printed = printedText(JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource()));
			} finally {
				report.close();
			}
			// Both the product and the deletion text must print, even though the stored reason is
			// null.
			assertTrue(printed, printed.contains("| Soup |") && printed.contains("Order line deleted"));
		});
	}

	/** Sale by date intervals with day sums, for two units that sold on the same day: each counts that day once. */
	@Test
	public void saleByDateIntervalsDaySumsCountTheDayForEachUnit() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			CatalogProduct bread = product("Bread", ProductTypeType.PRODUCT, "9.5", "1.00");
			// A second organization unit. It takes the second receipt by SQL below, so that two
			// units sell on the same day.
			Organization branch = new Organization("BRANCH", "Branch", "", VatLiableType.YES, "SI33333333");
			branch.save(session);
			tx.commit();
			session.refresh(bread);
			Date from = new Date();
			issueReceipt(bread, "1", bread, "1");
			SalesOrder branchOrder = issueReceipt(bread, "2", bread, "1");
			// Moves the second receipt's order to the branch by setting its vendor party in the
			// table directly. Each unit is then left with one receipt on today's date.
			ProgramDatabase.execute("UPDATE orders SET vendor_party_id = " + branch.getId() + " WHERE id = " + branchOrder.getId());

			SaleByDateIntervalsReport report = new SaleByDateIntervalsReport(new DateTimeInterval(from, new Date()),
					new HashSet<>(Arrays.asList(Party.currentOrganizationUnit(), branch)), false, false,
					SaleByDateIntervalsReportInterval.BY_HOUR, false, true, true);
			String printed = printedText(JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource()));
			// The start of a day-sum row: today's localized day name followed by two cells of 1.
			String today = "| " + DateUtils.getDayOfWeek(from).toLocalizedString() + " | 1 | 1 | ";
			// split with limit -1 keeps trailing empty parts, so the number of parts minus one is
			// the number of times the row occurs. For example, two occurrences give three parts,
			// and 3 - 1 = 2, one row per unit. Pattern.quote makes the '|' characters literal
			// instead of regex alternation.
			assertEquals(printed, 2, printed.split(Pattern.quote(today), -1).length - 1);
		});
	}

	/** Sale by date intervals by order-line time, over one receipt whose two lines were created a moment apart: one invoice. */
	@Test
	public void saleByDateIntervalsByOrderLineTimeCountsAnInvoiceOnce() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			CatalogProduct cake = product("Cake", ProductTypeType.PRODUCT, "9.5", "1.00");
			tx.commit();
			session.refresh(cake);
			Date from = new Date();
			// One receipt with 1 cake on each of its two lines.
			SalesOrder order = issueReceipt(cake, "1", cake, "1");
			// Moves the order's last line (the highest id) one millisecond later, so the two lines
			// have different created times within the same receipt.
			ProgramDatabase.execute("UPDATE order_lines SET created_timestamp = created_timestamp + interval '1 millisecond'"
					+ " WHERE id = (SELECT max(id) FROM order_lines WHERE order_id = " + order.getId() + ")");

			SaleByDateIntervalsReport report = new SaleByDateIntervalsReport(new DateTimeInterval(from, new Date()),
					Collections.singleton(Party.currentOrganizationUnit()), false, false,
					SaleByDateIntervalsReportInterval.BY_HOUR, false, true, false);
			String printed = printedText(JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource()));
			// Two cakes at 1,00 make 2,00 in one row counted as 1, so the two line times do not
			// split the receipt into two invoices.
			assertTrue(printed, printed.contains("|  |  | 1 | 2,00 | 2,00 | EUR |"));
			// The day row also counts 1 and 1 with 2,00.
			assertTrue(printed, printed.contains("| " + DateUtils.getDayOfWeek(from).toLocalizedString() + " | 1 | 1 | 2,00 | "));
		});
	}

	/**
	 * Saves a product type of the given kind with the KOS metric, and a catalog product in the
	 * root category of the unit's catalog, priced on the default price list. It runs inside the
	 * caller's transaction and saves only; it does not commit. The tax type is the basic VAT whose
	 * percentage equals vatPercentage. If none matches, no tax type is set; if several match, the
	 * last one found wins.
	 */
	private CatalogProduct product(String name, ProductTypeType type, String vatPercentage, String price) {
		ProductType productType = new ProductType(type, false, "", name, "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.save(session);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		CatalogProduct product = new CatalogProduct(productType, "", name);
		for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
			// compareTo ignores scale, so "9.5" matches a stored 9.50.
			if (taxType.isVat() && taxType.isBasic() && taxType.getPercentage().compareTo(new BigDecimal(vatPercentage)) == 0) {
				product.setTaxType(taxType);
			}
		}
		product.getPriceHistory().add(new CatalogProductPrice(product, new Money(new BigDecimal(price)), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(product);
		catalog.save(session);
		return product;
	}

	/** A receipt of the two products, paid in cash, as the POS's IssueReceiptProcess issues it. */
	private SalesOrder issueReceipt(CatalogProduct first, String firstQuantity, CatalogProduct second, String secondQuantity) {
		// The order is saved and committed first, because issueCashReceipt opens its own
		// transaction and finds the order by its id.
		Transaction tx = session.beginTransaction();
		SalesOrder order = ServerIntegration.createSalesOrder(session, null);
		order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, first.getId(), new BigDecimal(firstQuantity)));
		order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, second.getId(), new BigDecimal(secondQuantity)));
		order.save(session);
		tx.commit();
		ProgramDatabase.issueCashReceipt(session, order, User.currentUser());
		// The order is returned so that tests can change its rows by SQL.
		return order;
	}

	/**
	 * Starts with "| " and appends each page's top-level text elements in order, each followed by
	 * " | ", so every cell is bounded on both sides. For example, cells Tea and 3,00 give "| Tea |
	 * 3,00 | ". Only the page's own elements are read, and elements that are not texts are
	 * skipped.
	 */
	private static String printedText(JasperPrint print) {
		StringBuilder text = new StringBuilder("| ");
		for (Object page : print.getPages()) {
			for (Object element : ((JRPrintPage) page).getElements()) {
				if (element instanceof JRPrintText) {
					text.append(((JRPrintText) element).getText()).append(" | ");
				}
			}
		}
		return text.toString();
	}
}
