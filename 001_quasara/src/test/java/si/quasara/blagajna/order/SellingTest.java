/*
 * Drives selling through the program's own classes on the Swing event thread, against a database
 * made for this class. startProgram creates the database, then setUpShop logs in Ana and stores
 * fiscal certificate data and VAT numbers. It also adds a coffee at 2.40 with the 22 % tax, sets
 * receipt and Z-report settings, and registers the business unit with the tax authority held in
 * taxAuthority. The static session, user and coffee are shared by every test, so the tests add to
 * the same data. Most of them build three coffees less ten percent and issue the receipt through
 * issueReceipt. Printed output is caught by printedOnDraftPrinter, and what was sent to the tax
 * authority is read back through taxAuthority.getLastRequest.
 */
package si.quasara.blagajna.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.proxy.HibernateProxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.csvreader.CsvWriter;
import com.fasterxml.jackson.databind.JsonNode;

import si.quasara.android.actions.GetLastInvoiceAction;
import si.quasara.android.actions.IssueRepresentationAction;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.posdisplay.DummyPosDisplay;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.AmendServicePointEvent;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcess;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcessFactory;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.blagajna.order.invoice.ReceiptMasterReport;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.printer.data.OrderPreparationPrinter;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.gui.PaymentsFilterForm;
import si.quasara.blagajna.sale.gui.PaymentsSummary;
import si.quasara.blagajna.sale.report.ZInvoicesData;
import si.quasara.blagajna.sale.report.ZPaymentsData;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.sale.report.ZReportPrintOptions;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.till.TillReturnReportData;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.till.data.event.UserAssignmentEvent;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.SlovenianJul2013VatChanger;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.FiscalisationStatusChecker;
import si.quasara.fiscalisation.slo.QrCodeValueDecoder;
import si.quasara.fiscalisation.slo.SloFiscalisationManager;
import si.quasara.fiscalisation.slo.gui.FiscalisationStatusForm;
import si.quasara.fiscalisation.slo.standin.FiscalCertificate;
import si.quasara.fiscalisation.slo.standin.TaxAuthorityStandIn;
import si.quasara.integration.ServerIntegration;

/**
 * Logging in and selling under the touch-screen forms, with a started program, its
 * database and fiscal data, and the tax authority's stand-in: the order and its lines, the
 * fiscalised receipt that ServerIntegration issues as the forms' IssueReceiptProcess does, and the
 * void that VoidOrderProcessFactory picks.
 */
public class SellingTest {

	/**
	 * Started in setUpShop and stopped after the database is dropped; tests read the last
	 * fiscalisation request it received.
	 */
	private static TaxAuthorityStandIn taxAuthority;
	/**
	 * Set in setUpShop and used by the tests on the event thread; tests that need data read afresh
	 * open a session of their own instead.
	 */
	private static Session session;
	private static User user;
	/**
	 * The coffee: 2.40 on the default price list, with the tax type whose percentage compares
	 * equal to 22; if several match, the loop keeps the last.
	 */
	private static CatalogProduct coffee;

	@BeforeClass
	public static void startProgram() throws Exception {
		// The timestamped name gives each run a database of its own.
		ProgramDatabase.start("t_selling_" + System.currentTimeMillis());
		ProgramDatabase.onEventThread(SellingTest::setUpShop);
	}

	private static void setUpShop() throws Exception {
		// The program's main session, which the forms work in.
		session = Globals.getInstance().getSession();
		user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
		// The first data holds the tax rates before the change of July 2013; the main window has
		// them changed on entry, as here.
		new SlovenianJul2013VatChanger().applyChange();
		// The current user set here is the one stopSelling is later expected to record as
		// finisher.
		Globals.getInstance().setUser(user);
		// The fiscal data that the fiscalisation settings wizard asks for: the owner's certificate,
		// its tax number, and the cashier's.
		CertData certData = new CertData(null, null);
		// The certificate is generated for MG_TEST_TAX_NUMBER, which the shop's VAT number below
		// also carries, and is stored as bytes together with its password.
		certData.setCert(Files.readAllBytes(FiscalCertificate.create(SloFiscalisationManager.MG_TEST_TAX_NUMBER).toPath()));
		certData.setPassword(FiscalCertificate.PASSWORD);
		GlobalSettings.saveFiscalisationCertData(certData);
		// One transaction stores the shop's and the cashier's VAT numbers and the coffee product.
		Transaction tx = session.beginTransaction();
		Party.defaultParty().setVatNumber("SI" + SloFiscalisationManager.MG_TEST_TAX_NUMBER);
		Party.defaultParty().save(session);
		user.getParty().setVatNumber("12345679");
		user.getParty().save(session);

		ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Coffee", "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.save(session);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		coffee = new CatalogProduct(productType, "", "Coffee");
		coffee.setVisibleOnReceipt(true);
		for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
			// compareTo rather than equals, so 22 matches whatever the scale of the stored
			// percentage.
			if (taxType.getPercentage().compareTo(new BigDecimal("22")) == 0) {
				coffee.setTaxType(taxType);
			}
		}
		// Most totals tested later follow from this price: 3 × 2.40 = 7.20, less 10 % = 6.48.
		coffee.getPriceHistory().add(new CatalogProductPrice(coffee, new Money(new BigDecimal("2.40")), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(coffee);
		catalog.save(session);
		tx.commit();
		// The current prices are read from the database.
		session.refresh(coffee);

		// The wizard then registers the business premises with the tax authority.
		Session settingsSession = HibernateUtils.createSession();
		tx = settingsSession.beginTransaction();
		// Loaded into settingsSession so the change is saved and committed there;
		// refreshOrganizationUnitSettings and refreshWorkstation below then make the globals pick
		// up the committed values.
		OrganizationUnitSettings settings = HibernateUtils.loadInSession(settingsSession, OrganizationUnitSettings.getInstance());
		// The shop's receipt header, and its Z report with the revenue.
		settings.setReceiptHeader("#Shop");
		settings.setShowRevenueOnZReport(true);
		settings.setFiscalizationBusinessUnitCode("PP1");
		settings.setFiscalizationBusinessUnitType("C");
		settings.save(settingsSession);
		Workstation workstation = HibernateUtils.loadInSession(settingsSession, Workstation.currentWorkstation());
		workstation.setNumberPrefix(1);
		workstation.save(settingsSession);
		tx.commit();
		settingsSession.close();
		Globals.getInstance().refreshOrganizationUnitSettings();
		Globals.getInstance().refreshWorkstation();
		// The tax authority must be listening before registerOrganisationUnitIfNeeded, which must
		// leave the unit registered.
		taxAuthority = new TaxAuthorityStandIn();
		FiscalisationManagerFactory.getInstance().registerOrganisationUnitIfNeeded();
		assertTrue(OrganizationUnitSettings.getInstance().isRegisteredToFurs());
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
		taxAuthority.stop();
	}

	@Test
	public void loginAcceptsOnlyTheUsersPassword() throws Exception {
		// LoginForm.handleLogin authenticates through UserDAO.find.
		ProgramDatabase.onEventThread(() -> {
			UserDAO users = UserDAO.getInstance(session);
			// The login name "ana" finds the user created as Ana, while a password differing only
			// in case and an unknown name both give null.
			assertEquals(user.getId(), users.find("ana", "secret", true, false).getId());
			assertNull(users.find("ana", "Secret", true, false));
			assertNull(users.find("nobody", "secret", true, false));
		});
	}

	@Test
	public void salesIntervalIsBegunAndFinishedOnceEach() throws Exception {
		ProgramDatabase.onEventThread(this::salesIntervalIsBegunAndFinishedOnceEach0);
	}

	private void salesIntervalIsBegunAndFinishedOnceEach0() {
		// PosForm's BeginSales and FinishSales, on the event thread, where the main session's
		// broadcast refreshes run.
		SalesIntervalManager.startSelling();
		assertTrue(SalesIntervalManager.isSellingInProgress(session));
		try {
			// A second start while selling is in progress must throw UserException.
			SalesIntervalManager.startSelling();
			fail("Selling began twice");
		} catch (UserException expected) {
		}

		Transaction tx = session.beginTransaction();
		// Run inside a transaction so the finished interval is committed; it must carry a finish
		// time and Ana as the finisher.
		SalesInterval interval = SalesIntervalManager.stopSelling(session);
		tx.commit();
		assertNotNull(interval.getFinishTimestamp());
		assertEquals(user.getId(), interval.getFinishedByUser().getId());
		assertFalse(SalesIntervalManager.isSellingInProgress(session));
		// The database moved the manager's pointer; a later finish, in a session of its own, reads it afresh.
		Session later = HibernateUtils.createSession();
		try {
			// With no interval open, a second stop throws UserException; the extra session is
			// closed either way.
			SalesIntervalManager.stopSelling(later);
			fail("Selling finished twice");
		} catch (UserException expected) {
		} finally {
			later.close();
		}
	}

	/**
	 * Builds and commits three coffees at 2.40 with a 10 % line discount: 7.20 less 0.72 gives
	 * 6.48, the total most tests assert.
	 */
	private SalesOrder orderOfThreeCoffeesLessTenPercent() {
		Transaction tx = session.beginTransaction();
		SalesOrder order = ServerIntegration.createSalesOrder(session, null);
		OrderLine line = ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("3"));
		line.setDiscount(new Discount(new BigDecimal("10")));
		order.getOrderLines().add(line);
		order.save(session);
		tx.commit();
		return order;
	}

	/** Issues the order's receipt, paid in cash, as the forms' IssueReceiptProcess does. */
	private Invoice issueReceipt(SalesOrder order) {
		return ProgramDatabase.issueCashReceipt(session, order, user);
	}

	@Test
	public void fiscalisationStatusRefreshesItsLabelsOnTheEventThread() throws Exception {
		// The status bar's fiscalisation button shows this form, which refreshes itself every ten seconds.
		FiscalisationStatusForm[] form = new FiscalisationStatusForm[1];
		ProgramDatabase.onEventThread(() -> form[0] = new FiscalisationStatusForm(FiscalisationStatusChecker.getInstance()));
		boolean[] onEventThread = new boolean[1];
		CountDownLatch refreshed = new CountDownLatch(1);
		// The listener records whether it fires on the event dispatch thread and releases the
		// latch at the first refresh.
		form[0].addActionListener(e -> {
			onEventThread[0] = EventQueue.isDispatchThread();
			refreshed.countDown();
		});
		try {
			// Waits up to 30 seconds, enough for a ten-second refresh; the timer is cancelled
			// either way so it does not keep firing after the test.
			assertTrue(refreshed.await(30, TimeUnit.SECONDS));
		} finally {
			form[0].cancelRefreshTimer();
		}
		assertTrue(onEventThread[0]);
	}

	@Test
	public void fiscalisationStatusRefreshesOnWhenTheCertificateCannotBeRead() throws Exception {
		FiscalisationStatusForm[] form = new FiscalisationStatusForm[1];
		ProgramDatabase.onEventThread(() -> form[0] = new FiscalisationStatusForm(FiscalisationStatusChecker.getInstance()));
		// The stored certificate data, written back in the finally block so later tests fiscalise
		// with it.
		CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
		CountDownLatch refreshed = new CountDownLatch(1);
		form[0].addActionListener(e -> refreshed.countDown());
		try {
			// The stored certificate cannot be read before the timed refresh.
			CertData unreadable = new CertData(certData.toCompactString());
			unreadable.setCert("not a certificate".getBytes());
			GlobalSettings.saveFiscalisationCertData(unreadable);
			// The form must still fire its refresh event within 30 seconds although the
			// certificate cannot be read.
			assertTrue(refreshed.await(30, TimeUnit.SECONDS));
		} finally {
			form[0].cancelRefreshTimer();
			GlobalSettings.saveFiscalisationCertData(certData);
		}
	}

	@Test
	public void orderLinesMakeTheOrdersTotals() throws Exception {
		ProgramDatabase.onEventThread(this::orderLinesMakeTheOrdersTotals0);
	}

	private void orderLinesMakeTheOrdersTotals0() {
		SalesOrder order = orderOfThreeCoffeesLessTenPercent();
		// Amounts are compared with compareTo, so scale does not matter: unit 2.40, gross total
		// 6.48, and the same with both discounts since only the line has one.
		assertEquals(0, new BigDecimal("2.40").compareTo(order.getOrderLines().get(0).getGrossUnitPrice().getAmount()));
		assertEquals(0, new BigDecimal("6.48").compareTo(order.getGrossTotal().getAmount()));
		assertEquals(0, new BigDecimal("6.48").compareTo(order.getGrossTotalWithBothDiscounts().getAmount()));
	}

	@Test
	public void aScaleBarcodeEndingInTheWeightGivesThatQuantity() {
		// The quantity that scanning a weighed product's barcode puts on its order line.
		ProductType cheese = new ProductType(ProductTypeType.PRODUCT, false, "", "Cheese", "", "21123QQQQQ");
		// assertEquals uses BigDecimal.equals, so scale counts too: the digits 01250 in the QQQQQ
		// places must come out as exactly 1.25.
		assertEquals(new BigDecimal("1.25"), cheese.extractQuantityAmountFromEanCode("2112301250"));
	}

	@Test
	public void receiptIsFiscalisedAndPaidAndItsVoidIsAFiscalisedCreditNote() throws Exception {
		ProgramDatabase.onEventThread(this::receiptIsFiscalisedAndPaidAndItsVoidIsAFiscalisedCreditNote0);
	}

	private void receiptIsFiscalisedAndPaidAndItsVoidIsAFiscalisedCreditNote0() throws Exception {
		SalesOrder order = orderOfThreeCoffeesLessTenPercent();
		Invoice invoice = issueReceipt(order);

		// The invoice has a number, and the ZOI decoded from its QR code must equal its protected
		// tax reference.
		assertNotNull(invoice.getNumber());
		// Fiscalised: the ZOI that its QR code carries, sent with the invoice, and the EOR answered.
		assertEquals(invoice.getProtectedTaxReference(),
				new QrCodeValueDecoder(FiscalisationManagerFactory.getInstance().getQrCode(invoice).getValue()).getZoi());
		// A tax reference is present, and the ProtectedID of the request last sent is the same
		// ZOI.
		assertNotNull(invoice.getTaxReference());
		assertEquals(invoice.getProtectedTaxReference(), taxAuthority.getLastRequest().path("InvoiceRequest").path("Invoice").path("ProtectedID").asText());
		// The order's valid invoice is this one, paid by a single payment of 6.48.
		assertEquals(invoice.getId(), order.getValidInvoice().getId());
		assertEquals(1, order.getPayments().size());
		assertEquals(0, new BigDecimal("6.48").compareTo(order.getPayments().iterator().next().getMoneyPaidInOrderCurrency().getAmount()));

		// The void issues a credit note on a new order, fiscalised with a reference to the invoice.
		Transaction tx = session.beginTransaction();
		// The factory, given nulls for the other arguments, picks the void process; voidOrder runs
		// in the main session's transaction, and the order is replaced by a new order holding the
		// credit note.
		VoidOrderProcessFactory.createVoidOrderProcess(order, null, null).voidOrder("wrong table", session, false, false);
		tx.commit();
		Invoice creditNote = order.getReplacedByOrder().getValidInvoice();
		// The credit note negates the invoice: -6.48, and it too got a tax reference.
		assertEquals(0, new BigDecimal("-6.48").compareTo(creditNote.getGrossTotal().getAmount()));
		assertNotNull(creditNote.getTaxReference());
		JsonNode sent = taxAuthority.getLastRequest().path("InvoiceRequest").path("Invoice");
		assertEquals(creditNote.getProtectedTaxReference(), sent.path("ProtectedID").asText());
		// The credit note's request refers to the voided invoice by its number in its first
		// ReferenceInvoice entry.
		assertEquals(String.valueOf(invoice.getNumber().getNumber()),
				sent.path("ReferenceInvoice").path(0).path("ReferenceInvoiceIdentifier").path("InvoiceNumber").asText());
	}

	@Test
	public void creditNoteReportsItsNonTaxablePart() throws Exception {
		ProgramDatabase.onEventThread(this::creditNoteReportsItsNonTaxablePart0);
	}

	private void creditNoteReportsItsNonTaxablePart0() throws Exception {
		// A VAT liable shop sells a coffee and a voucher without VAT, then voids the receipt.
		Organization shop = (Organization) ((HibernateProxy) HibernateUtils.loadInSession(session, Party.currentOrganizationUnit())).getHibernateLazyInitializer().getImplementation();
		shop.setVatLiableType(VatLiableType.YES);
		// The shop is set back to not VAT liable in finally, so later tests see the setting as
		// before.
		try {
			creditNoteReportsItsNonTaxablePart1();
		} finally {
			shop.setVatLiableType(VatLiableType.NO);
		}
	}

	private void creditNoteReportsItsNonTaxablePart1() throws Exception {
		Transaction tx = session.beginTransaction();
		// A zero-percent VAT tax type under code NV, used only by the voucher.
		TaxType noVat = new TaxType(TaxTypeGroup.VAT, "NV", "No VAT", "", BigDecimal.ZERO, true, false);
		noVat.save(session);
		ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Voucher", "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.save(session);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		CatalogProduct voucher = new CatalogProduct(productType, "", "Voucher");
		voucher.setVisibleOnReceipt(true);
		voucher.setTaxType(noVat);
		voucher.getPriceHistory().add(new CatalogProductPrice(voucher, new Money(new BigDecimal("5.00")), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(voucher);
		catalog.save(session);
		tx.commit();
		session.refresh(voucher);
		tx = session.beginTransaction();
		SalesOrder order = ServerIntegration.createSalesOrder(session, null);
		order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), BigDecimal.ONE));
		order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, voucher.getId(), BigDecimal.ONE));
		order.save(session);
		tx.commit();

		issueReceipt(order);
		// The first TaxesPerSeller entry of the receipt's request must carry the voucher's 5.00 as
		// non-taxable; on failure the message shows that JSON.
		JsonNode taxes = taxAuthority.getLastRequest().path("InvoiceRequest").path("Invoice").path("TaxesPerSeller").path(0);
		assertEquals(taxes.toString(), 0, new BigDecimal("5.00").compareTo(taxes.path("NonTaxableAmount").decimalValue()));
		// The void commits and prints its credit note itself, as from the open orders form.
		printedOnDraftPrinter(() -> VoidOrderProcessFactory.createVoidOrderProcess(order, null, null).voidOrder("wrong item", session, false, false));
		taxes = taxAuthority.getLastRequest().path("InvoiceRequest").path("Invoice").path("TaxesPerSeller").path(0);
		// The credit note's request, now the last one sent, must carry the negated -5.00.
		assertEquals(taxes.toString(), 0, new BigDecimal("-5.00").compareTo(taxes.path("NonTaxableAmount").decimalValue()));
	}

	@Test
	public void receiptLoadedAnewIsVoidedByACreditNoteThatReturnsItsPayment() throws Exception {
		ProgramDatabase.onEventThread(this::receiptLoadedAnewIsVoidedByACreditNoteThatReturnsItsPayment0);
	}

	private void receiptLoadedAnewIsVoidedByACreditNoteThatReturnsItsPayment0() throws Exception {
		// Only the id is kept; the order is fetched again with session.get before it is issued.
		Long orderId = orderOfThreeCoffeesLessTenPercent().getId();
		issueReceipt((SalesOrder) session.get(SalesOrder.class, orderId));

		// As the issued documents list does: the order is read anew and shows its payment, whose
		// invoice is then a lazy proxy.
		Session listSession = HibernateUtils.createSession();
		try {
			SalesOrder order = (SalesOrder) listSession.get(SalesOrder.class, orderId);
			assertEquals(1, order.getPayments().size());
			Transaction tx = listSession.beginTransaction();
			// The void runs in listSession's own transaction; the credit note must total -6.48 and
			// accept one payment of -6.48, which returns the cash.
			VoidOrderProcessFactory.createVoidOrderProcess(order, null, null).voidOrder("wrong table", listSession, false, false);
			tx.commit();
			Invoice creditNote = order.getReplacedByOrder().getValidInvoice();
			assertEquals(0, new BigDecimal("-6.48").compareTo(creditNote.getGrossTotal().getAmount()));
			assertEquals(1, creditNote.getAcceptedPayments().size());
			assertEquals(0, new BigDecimal("-6.48").compareTo(creditNote.getAcceptedPayments().iterator().next().getMoneyPaidInOrderCurrency().getAmount()));
		} finally {
			listSession.close();
		}
	}

	@Test
	public void paymentsListLeavesOutThePaymentOfAnOrderVoidedWithoutFiscalisation() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			SalesOrder order = orderOfThreeCoffeesLessTenPercent();
			issueReceipt(order);
			// The void that VoidOrderProcessFactory picks where no fiscalisation is needed: the
			// order is cancelled and keeps its payment.
			new VoidOrderProcess(order, null, ExternalInvoicingPluginFactory.getRoomTransferPlugin(), null).voidOrder("wrong table", session, false, false);
			assertEquals(OrderStatus.CANCELLED, order.getStatus());
			// Money > Payments, today's payments.
			var payments = new PaymentsFilterForm() {
				Collection<? extends PaymentsSummary> todaysPayments() {
					return getList(session, null);
				}
			}.todaysPayments();
			// The list must not be empty, so the check below cannot pass vacuously, and none of
			// its payments may belong to the cancelled order.
			assertFalse(payments.isEmpty());
			assertTrue(payments.stream().noneMatch(payment -> order.getId().equals(payment.getOrderId())));
		});
	}

	@Test
	public void receiptAgainOnAnOrderWithoutServicePointsRecordsNoServicePointChange() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			SalesOrder order = orderOfThreeCoffeesLessTenPercent();
			issueReceipt(order);
			// The order form hands its (empty) service points back to the order on each Receipt press.
			order.changeServicePoints(Collections.emptySet());
			assertTrue(order.getEvents().stream().noneMatch(event -> event instanceof AmendServicePointEvent));
		});
	}

	@Test
	public void receiptOfALineWithoutACatalogProductIsPaid() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			// A line of the product type alone, without a catalog product.
			Transaction tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			// The line is built from the product type, quantity, unit price and tax type alone; 2
			// × 2.40 = 4.80 must be paid.
			order.getOrderLines().add(new OrderLine(coffee.getProductType(), new BigDecimal("2"), new Money(new BigDecimal("2.40")), coffee.getTaxType()));
			order.save(session);
			tx.commit();
			issueReceipt(order);
			assertEquals(1, order.getPayments().size());
			assertEquals(0, new BigDecimal("4.80").compareTo(order.getPayments().iterator().next().getMoneyPaidInOrderCurrency().getAmount()));
		});
	}

	/** Runs the work with the workstation's POS printer set to a draft printer that writes to a file, and returns what it printed. */
	private String printedOnDraftPrinter(ProgramDatabase.Work work) throws Exception {
		File printed = File.createTempFile("draftprinter", ".txt");
		printed.deleteOnExit();
		Workstation workstation = Workstation.currentWorkstation();
		String posPrinter = workstation.getPosPrinter();
		// The ":ascii" suffix after the file path selects the draft printer; the earlier value is
		// put back in finally even if the work throws.
		workstation.setPosPrinter(printed.getPath() + ":ascii");
		try {
			work.run();
		} finally {
			workstation.setPosPrinter(posPrinter);
		}
		// Read back as Cp852 text; printed amounts use a decimal comma, as in 6,48.
		return new String(Files.readAllBytes(printed.toPath()), "Cp852");
	}

	@Test
	public void zReportShowsTheIntervalsTurnoverByPaymentMethod() throws Exception {
		ProgramDatabase.onEventThread(this::zReportShowsTheIntervalsTurnoverByPaymentMethod0);
	}

	private void zReportShowsTheIntervalsTurnoverByPaymentMethod0() throws Exception {
		// The statistics form's "Print Z/X report" and the finish of sales print these data of the interval's ZReport.
		Date from = new Date();
		issueReceipt(orderOfThreeCoffeesLessTenPercent());
		SalesInterval interval = new SalesInterval(new DateTimeInterval(from, new Date()));
		Session reportSession = HibernateUtils.createSession();
		try {
			// The interval's payment lines: exactly one, for the default method, of 6.48, and the
			// invoices' gross total agrees.
			List<ZPaymentsData.PaymentLine> lines = new ZPaymentsData(reportSession, interval, false).getLines();
			assertEquals(1, lines.size());
			assertEquals(GlobalSettings.getInstance().getDefaultPaymentMethod().getId(), lines.get(0).getPaymentMethodId());
			assertEquals(0, new BigDecimal("6.48").compareTo(lines.get(0).getPaidAmount().getAmount()));
			assertEquals(0, new BigDecimal("6.48").compareTo(new ZInvoicesData(reportSession, interval, true).getGrossTotals().getTotal().getAmount()));
		} finally {
			reportSession.close();
		}
		// ZReport.print goes to the workstation's POS printer, which is the temporary file here.
		String printed = printedOnDraftPrinter(() -> ZReport.print(interval));
		String cash = GlobalSettings.getInstance().getDefaultPaymentMethod().getName();
		// The cash method's name, then whitespace and 6,48 with a decimal comma.
		assertTrue(printed, printed.matches("(?s).*" + cash + ":\\s+6,48 .*"));
	}

	@Test
	public void fullZReportSplitsThePaymentsTotalIntoVatLiableAndNot() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			// Receipts to a VAT-liable company and to nobody: the payments total splits as the cash method's line does.
			Date from = new Date();
			Transaction tx = session.beginTransaction();
			// A VAT-liable company with a VAT number, made the purchaser of the first of the two
			// orders.
			Organization company = new Organization("ZC", "Z Company d.o.o.", "", VatLiableType.YES, "SI33333333");
			company.save(session);
			tx.commit();
			SalesOrder order = orderOfThreeCoffeesLessTenPercent();
			tx = session.beginTransaction();
			order.setPurchaser(PartySummary.create(company));
			order.save(session);
			tx.commit();
			issueReceipt(order);
			issueReceipt(orderOfThreeCoffeesLessTenPercent());
			SalesInterval interval = new SalesInterval(new DateTimeInterval(from, new Date()));
			// The full report is asked for with these options; the expected text shows the two
			// receipts' 12,96 total and the 6,48 of the VAT-liable purchaser.
			String printed = printedOnDraftPrinter(() -> ZReport.print(interval, false,
					new ZReportPrintOptions(true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true)));
			assertTrue(printed, printed.matches("(?s).*Payments total:\\s+12,96 EUR\\s+VAT liable:\\s+6,48 EUR\\s.*"));
		});
	}

	@Test
	public void issuedReceiptPrintsItsLinesPaymentAndFiscalData() throws Exception {
		ProgramDatabase.onEventThread(this::issuedReceiptPrintsItsLinesPaymentAndFiscalData0);
	}

	private void issuedReceiptPrintsItsLinesPaymentAndFiscalData0() throws Exception {
		// After issuing, IssueReceiptProcess queues the receipt and the queue prints it in POS mode.
		Invoice invoice = issueReceipt(orderOfThreeCoffeesLessTenPercent());
		// Printed in POS mode with a null first argument; the pattern expects the line as 3 x 2,40
		// (-10%) 6,48 and the cash payment as EUR 6,48.
		String printed = printedOnDraftPrinter(() -> OrderPrintUtils.printDocumentInPOSMode(null, invoice));
		String cash = GlobalSettings.getInstance().getDefaultPaymentMethod().getName();
		assertTrue(printed, printed.matches("(?s).*Coffee\\s+3 x 2,40 \\(-10%\\)\\s+6,48\\s.*" + cash + ":\\s+EUR 6,48\\s.*"));
		// The receipt carries its fiscal data: the ZOI that was sent and the EOR that was answered.
		assertTrue(printed, printed.contains("ZOI: " + invoice.getProtectedTaxReference()) && printed.contains("EOR: " + invoice.getTaxReference()));
	}

	@Test
	public void receiptOnAWorkstationWithoutPosPrinterEndsInAMessageNotAFailure() throws Exception {
		// The issue-receipt process prints after its commit; a missing POS printer is told, and the
		// process goes on to hand the form its ReceiptIssued event.
		Invoice[] invoice = new Invoice[1];
		ProgramDatabase.onEventThread(() -> invoice[0] = issueReceipt(orderOfThreeCoffeesLessTenPercent()));
		// The workstation has no POS printer at this point, and printing must return without
		// throwing.
		assertNull(Workstation.currentWorkstation().getPosPrinter());
		OrderPrintUtils.printDocumentInPOSMode(null, invoice[0]);
	}

	@Test
	public void returnedTillShowsTheDifferenceOfTheCountedCash() throws Exception {
		ProgramDatabase.onEventThread(this::returnedTillShowsTheDifferenceOfTheCountedCash0);
	}

	private void returnedTillShowsTheDifferenceOfTheCountedCash0() throws Exception {
		// What TillUtils.acquireTill and returnTill do when their forms are confirmed.
		Transaction tx = session.beginTransaction();
		// A till handover of 50 is recorded before the receipt; its timestamp starts the interval
		// whose payments are summed.
		UserAssignmentEvent acquired = new UserAssignmentEvent(new Money(new BigDecimal("50")));
		acquired.save(session);
		user.acquireSpareChange(session, Party.currentOrganizationUnit());
		tx.commit();
		issueReceipt(orderOfThreeCoffeesLessTenPercent());
		DateTimeInterval sinceAcquire = new DateTimeInterval(acquired.getTimestamp(), new Date());
		Map<PaymentMethod, Money> taken = TillUtils.getSumOfPaymentsInDateInterval(user, sinceAcquire, session);
		PaymentMethod cash = GlobalSettings.getInstance().getDefaultPaymentMethod();
		// The payments taken since then are the one receipt: 6.48 in cash.
		assertEquals(0, new BigDecimal("6.48").compareTo(taken.get(cash).getAmount()));

		Map<PaymentMethod, Money> counted = new HashMap<>();
		// Counted 6.00 against 6.48 taken gives the difference of -0.48 asserted below.
		counted.put(cash, new Money(new BigDecimal("6.00")));
		// The organization unit's setting that puts the revenue and the difference on the report.
		OrganizationUnitSettings.getInstance().setShowBalanceOnTillReturnReport(true);
		TillReturnReportData report;
		try {
			report = new TillReturnReportData(new Money(new BigDecimal("50")), taken, counted, user, sinceAcquire);
		} finally {
			// The setting is on only while the report data is built, and is switched off again
			// even on failure so that later tests see it off.
			OrganizationUnitSettings.getInstance().setShowBalanceOnTillReturnReport(false);
		}
		assertEquals(0, new BigDecimal("-0.48").compareTo(((Money) report.getParameters().get("totalDifference")).getAmount()));
		// Printed to the POS printer that printedOnDraftPrinter has just set to the file; the
		// difference shows as -0,48.
		String printed = printedOnDraftPrinter(() -> report.printReport(Workstation.currentWorkstation().getPosPrinter()));
		assertTrue(printed, printed.contains("-0,48"));
	}

	@Test
	public void preparedOrderLinePrintsAPreparationTicket() throws Exception {
		ProgramDatabase.onEventThread(this::preparedOrderLinePrintsAPreparationTicket0);
	}

	private void preparedOrderLinePrintsAPreparationTicket0() throws Exception {
		// A product of the kitchen, whose printer on this workstation is a draft printer writing to a file.
		Transaction tx = session.beginTransaction();
		// An enabled preparation point of the current organization unit, attached to the soup
		// product below.
		OrderPreparationPoint kitchen = new OrderPreparationPoint("Kitchen", "", Party.currentOrganizationUnit());
		kitchen.setEnabled(true);
		kitchen.save(session);
		ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Soup", "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.save(session);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		CatalogProduct soup = new CatalogProduct(productType, "", "Soup");
		soup.setTaxType(coffee.getTaxType());
		soup.getPriceHistory().add(new CatalogProductPrice(soup, new Money(new BigDecimal("3.50")), catalog.getDefaultPriceList()));
		soup.getOrderPreparationPoints().add(kitchen);
		catalog.getRootCatalogCategory().getProducts().add(soup);
		catalog.save(session);
		tx.commit();
		session.refresh(soup);
		File ticket = File.createTempFile("kitchen", ".txt");
		ticket.deleteOnExit();
		// Maps the point to a draft printer writing to the ticket file on this workstation; the
		// mapping is removed in finally.
		Workstation.currentWorkstation().getOrderPreparationPoints().put(kitchen, new OrderPreparationPrinter(ticket.getPath() + ":ascii", false));
		try {
			// TouchScreenSalesOrderForm's saveOrder: the order is prepared and saved, then its preparation printed.
			tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, soup.getId(), new BigDecimal("2")));
			// prepare comes before save, as in the form, and leaves one pending preparation event,
			// which printing must then clear.
			order.prepare(session);
			order.save(session);
			tx.commit();
			assertEquals(1, order.getPendingPreparationEvents().size());
			OrderPreparationPrintUtils.printPreparationEvents(order);
			assertTrue(order.getPendingPreparationEvents().isEmpty());
		} finally {
			Workstation.currentWorkstation().getOrderPreparationPoints().remove(kitchen);
		}
		// The ticket must name both the product and the preparation point.
		String printed = new String(Files.readAllBytes(ticket.toPath()), "Cp852");
		assertTrue(printed, printed.contains("Soup") && printed.contains("Kitchen"));
	}

	@Test
	public void aLineRemovedFromTheLastOrderNoLongerCountsAsStockForTheNext() throws Exception {
		ProgramDatabase.onEventThread(this::aLineRemovedFromTheLastOrderNoLongerCountsAsStockForTheNext0);
	}

	private void aLineRemovedFromTheLastOrderNoLongerCountsAsStockForTheNext0() throws Exception {
		Transaction tx = session.beginTransaction();
		// Made by ProgramDatabase.createStockedProduct inside the open transaction, priced 1.80
		// with the coffee's tax type.
		CatalogProduct juice = ProgramDatabase.createStockedProduct(session, "Juice", coffee.getTaxType(), "1.80");
		SalesOrder order = ServerIntegration.createSalesOrder(session, null);
		order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, juice.getId(), new BigDecimal("2")));
		order.save(session);
		tx.commit();
		// The order form's table, on a workstation without a customer display: a saved line of the
		// order is removed, then the form goes on to a new order.
		PosDisplay.setInstance(new DummyPosDisplay());
		// The table is loaded with the saved order's lines, loses its first line, and is then
		// loaded with an empty list, as for a new order.
		OrderLinesTable table = new OrderLinesTable(CardPluginFactory.getCardPlugin(), null, false);
		table.updateForm(order.getOrderLines());
		table.removeOrderLine(table.getOrderLines().get(0));
		table.updateForm(new ArrayList<OrderLine>());
		ProductType productType = juice.getProductType();
		// The 2 removed from the earlier order add nothing to what the new order may sell.
		assertEquals(table.getProductQuantityOnStock(productType, true), table.getProductQuantityOnStock(productType));
	}

	@Test
	public void aHandheldIsAnsweredWithTheDocumentsTaxesAndRefusals() throws Exception {
		ProgramDatabase.onEventThread(this::aHandheldIsAnsweredWithTheDocumentsTaxesAndRefusals0);
	}

	private void aHandheldIsAnsweredWithTheDocumentsTaxesAndRefusals0() throws Exception {
		// The Android service's actions, in the sales interval of the documents.
		SalesIntervalManager.startSelling();
		try {
			Map<String, String> attributes = new HashMap<>();
			// An order without a purchaser is refused: the action reports through the attributes
			// map rather than by throwing.
			new IssueRepresentationAction(new CsvWriter(new StringWriter(), ','), attributes,
					orderOfThreeCoffeesLessTenPercent().getId(), user).execute();
			assertEquals("Purchaser not selected", attributes.get("error"));

			issueReceipt(orderOfThreeCoffeesLessTenPercent());
			StringWriter records = new StringWriter();
			CsvWriter csv = new CsvWriter(records, ',');
			// Writes the last invoice's record into the CSV; flush pushes it into the StringWriter
			// before it is read.
			new GetLastInvoiceAction(csv, new HashMap<>(), user).execute();
			csv.flush();
			// Name, amount, total gross, unit gross, total net, tax: 6,48 with 22 % VAT holds 1,17.
			String[] line = records.toString().split(",");
			// 6.48 × 22 / 122 = 1.168…, rounded to 1.17, must be the sixth field, at index 5.
			assertEquals(records.toString(), 0, new BigDecimal("1.17").compareTo(new BigDecimal(line[5])));
		} finally {
			Transaction tx = session.beginTransaction();
			SalesIntervalManager.stopSelling(session);
			tx.commit();
		}
	}

	@Test
	public void a4InvoiceShowsItsLinesAndPaymentAndExportsToPdf() throws Exception {
		ProgramDatabase.onEventThread(this::a4InvoiceShowsItsLinesAndPaymentAndExportsToPdf0);
	}

	private void a4InvoiceShowsItsLinesAndPaymentAndExportsToPdf0() throws Exception {
		// The documents form's print and export: the A4 master report with its sub-reports.
		Invoice invoice = issueReceipt(orderOfThreeCoffeesLessTenPercent());
		// Built with a null first argument and false; the report is closed in finally.
		ReceiptMasterReport<?> report = ReceiptMasterReportFactory.createReceiptMasterReport(null, invoice, false);
		try {
			// Filled from the report's own template, parameters and data source; the texts of
			// every page are gathered with a "|" after each.
			JasperPrint print = JasperFillManager.fillReport(report.getReport(), report.getParameters(), report.getDataSource());
			StringBuilder texts = new StringBuilder();
			for (Object page : print.getPages()) {
				appendTexts(((JRPrintPage) page).getElements(), texts);
			}
			String cash = GlobalSettings.getInstance().getDefaultPaymentMethod().getName();
			// The number, the line, and the payments sub-report's cash payment.
			assertTrue(texts.toString(), texts.toString().matches("(?s).*\\|" + invoice.getNumber().getFullNumber() + "\\|.*\\|Coffee\\|3\\|.*\\|6,48\\|.*\\|"
					+ cash + ":\\|6,48 .*"));
			File pdf = File.createTempFile("invoice", ".pdf");
			pdf.deleteOnExit();
			JasperExportManager.exportReportToPdfFile(print, pdf.getPath());
			// Read as ISO-8859-1 so that every byte maps to a char; the file must begin with the
			// %PDF header.
			assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
		} finally {
			report.close();
		}
	}

	/**
	 * Appends each text element followed by "|" and descends into frames, so texts laid out inside
	 * frames are gathered too; other element kinds are skipped.
	 */
	private static void appendTexts(List<?> elements, StringBuilder texts) {
		for (Object element : elements) {
			if (element instanceof JRPrintText) {
				texts.append(((JRPrintText) element).getText()).append('|');
			} else if (element instanceof JRPrintFrame) {
				appendTexts(((JRPrintFrame) element).getElements(), texts);
			}
		}
	}
}
