package si.quasara.blagajna.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Files;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcessFactory;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.testsupport.FiscalCertificate;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.testsupport.TaxAuthorityStandIn;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.SlovenianJul2013VatChanger;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.slo.QrCodeValueDecoder;
import si.quasara.fiscalisation.slo.SloFiscalisationManager;
import si.quasara.integration.ServerIntegration;

/**
 * Logging in and the selling jobs under the touch-screen forms, with a started program, its
 * database and fiscal data, and the tax authority's stand-in: the order and its lines, the
 * fiscalised receipt that ServerIntegration issues as the forms' IssueReceiptProcess does, and the
 * void that VoidOrderProcessFactory picks.
 */
public class SellingTest {

	private static TaxAuthorityStandIn taxAuthority;
	private static Session session;
	private static User user;
	private static CatalogProduct coffee;

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_selling_" + System.currentTimeMillis());
		ProgramDatabase.onEventThread(SellingTest::setUpShop);
	}

	private static void setUpShop() throws Exception {
		// The program's main session, which the forms work in.
		session = Globals.getInstance().getSession();
		user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
		// The first data holds the tax rates before the change of July 2013; the main window has
		// them changed on entry, as here, by the user that the changer looks for.
		ProgramDatabase.logInNewUser(session, "mgprok", "");
		new SlovenianJul2013VatChanger().applyChange();
		Globals.getInstance().setUser(user);
		// The fiscal data that the fiscalisation settings wizard asks for: the owner's certificate,
		// its tax number, and the cashier's.
		CertData certData = new CertData(null, null);
		certData.setCert(Files.readAllBytes(FiscalCertificate.create(SloFiscalisationManager.MG_TEST_TAX_NUMBER).toPath()));
		certData.setPassword(FiscalCertificate.PASSWORD);
		GlobalSettings.saveFiscalisationCertData(certData);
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
			if (taxType.getPercentage().compareTo(new BigDecimal("22")) == 0) {
				coffee.setTaxType(taxType);
			}
		}
		coffee.getPriceHistory().add(new CatalogProductPrice(coffee, new Money(new BigDecimal("2.40")), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(coffee);
		catalog.save(session);
		tx.commit();
		// The current prices are read from the database.
		session.refresh(coffee);

		// The wizard then registers the business premises with the tax authority.
		Session settingsSession = HibernateUtils.createSession();
		tx = settingsSession.beginTransaction();
		OrganizationUnitSettings settings = HibernateUtils.loadInSession(settingsSession, OrganizationUnitSettings.getInstance());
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
			assertEquals(user.getId(), users.find("ana", "secret", true, false).getId());
			assertNull(users.find("ana", "Secret", true, false));
			assertNull(users.find("nobody", "secret", true, false));
		});
	}

	@Test
	public void salesIntervalIsBegunAndFinishedOnceEach() {
		// PosForm's BeginSales and FinishSales.
		SalesIntervalManager.startSelling();
		assertTrue(SalesIntervalManager.isSellingInProgress(session));
		try {
			SalesIntervalManager.startSelling();
			fail("Selling began twice");
		} catch (UserException expected) {
		}

		Transaction tx = session.beginTransaction();
		SalesInterval interval = SalesIntervalManager.stopSelling(session);
		tx.commit();
		assertNotNull(interval.getFinishTimestamp());
		assertEquals(user.getId(), interval.getFinishedByUser().getId());
		assertFalse(SalesIntervalManager.isSellingInProgress(session));
		// The database moved the manager's pointer; a later finish, in a session of its own, reads it afresh.
		Session later = HibernateUtils.createSession();
		try {
			SalesIntervalManager.stopSelling(later);
			fail("Selling finished twice");
		} catch (UserException expected) {
		} finally {
			later.close();
		}
	}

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

	@Test
	public void orderLinesMakeTheOrdersTotals() throws Exception {
		ProgramDatabase.onEventThread(this::orderLinesMakeTheOrdersTotals0);
	}

	private void orderLinesMakeTheOrdersTotals0() {
		SalesOrder order = orderOfThreeCoffeesLessTenPercent();
		assertEquals(0, new BigDecimal("2.40").compareTo(order.getOrderLines().get(0).getGrossUnitPrice().getAmount()));
		assertEquals(0, new BigDecimal("6.48").compareTo(order.getGrossTotal().getAmount()));
		assertEquals(0, new BigDecimal("6.48").compareTo(order.getGrossTotalWithBothDiscounts().getAmount()));
	}

	@Test
	public void receiptIsFiscalisedAndPaidAndItsVoidIsAFiscalisedCreditNote() throws Exception {
		ProgramDatabase.onEventThread(this::receiptIsFiscalisedAndPaidAndItsVoidIsAFiscalisedCreditNote0);
	}

	private void receiptIsFiscalisedAndPaidAndItsVoidIsAFiscalisedCreditNote0() throws Exception {
		SalesOrder order = orderOfThreeCoffeesLessTenPercent();
		session.beginTransaction();
		Invoice invoice = ServerIntegration.createReceipt(session, order.getId(), user, (message, cause) -> {
			throw new AssertionError(message, cause);
		}, null, ServerIntegration.DEFAULT_AFTER_INVOICE_ISSUED_EXECUTOR);
		session.getTransaction().commit();

		assertNotNull(invoice.getNumber());
		// Fiscalised: the ZOI that its QR code carries, sent with the invoice, and the EOR answered.
		assertEquals(invoice.getProtectedTaxReference(),
				new QrCodeValueDecoder(FiscalisationManagerFactory.getInstance().getQrCode(invoice).getValue()).getZoi());
		assertNotNull(invoice.getTaxReference());
		assertEquals(invoice.getProtectedTaxReference(), taxAuthority.getLastRequest().path("InvoiceRequest").path("Invoice").path("ProtectedID").asText());
		assertEquals(invoice.getId(), order.getValidInvoice().getId());
		assertEquals(1, order.getPayments().size());
		assertEquals(0, new BigDecimal("6.48").compareTo(order.getPayments().iterator().next().getMoneyPaidInOrderCurrency().getAmount()));

		// The void issues a credit note on a new order, fiscalised with a reference to the invoice.
		Transaction tx = session.beginTransaction();
		VoidOrderProcessFactory.createVoidOrderProcess(order, null, null).voidOrder("wrong table", session, false, false);
		tx.commit();
		Invoice creditNote = order.getReplacedByOrder().getValidInvoice();
		assertEquals(0, new BigDecimal("-6.48").compareTo(creditNote.getGrossTotal().getAmount()));
		assertNotNull(creditNote.getTaxReference());
		JsonNode sent = taxAuthority.getLastRequest().path("InvoiceRequest").path("Invoice");
		assertEquals(creditNote.getProtectedTaxReference(), sent.path("ProtectedID").asText());
		assertEquals(String.valueOf(invoice.getNumber().getNumber()),
				sent.path("ReferenceInvoice").path(0).path("ReferenceInvoiceIdentifier").path("InvoiceNumber").asText());
	}
}
