package si.quasara.fiscalisation.cro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.Municipality;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.CroatianJan2014VatChanger;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.BackgroundTaxReferenceAcquirerProvider;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.cro.standin.TaxAuthorityStandIn;
import si.quasara.fiscalisation.slo.standin.FiscalCertificate;
import si.quasara.integration.ServerIntegration;

/**
 * Croatian fiscalisation of a shop in Zagreb, against the tax authority's stand-in: the receipt
 * that ServerIntegration issues, as the forms' IssueReceiptProcess does, and its print; the
 * background acquirer for a receipt issued while the service was down.
 */
public class CroatianFiscalisationTest {

	private static TaxAuthorityStandIn taxAuthority;
	private static Session session;
	private static User user;
	private static CatalogProduct coffee;

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_crofiscal_" + System.currentTimeMillis());
		taxAuthority = new TaxAuthorityStandIn(0);
		ProgramDatabase.onEventThread(CroatianFiscalisationTest::setUpShop);
	}

	private static void setUpShop() throws Exception {
		session = Globals.getInstance().getSession();
		user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
		// What the service user's settings pages set: the module, the shop's Croatian address,
		// premise code, opening time and OIB, the cashier's OIB, the workstation's certificate.
		Transaction tx = session.beginTransaction();
		GlobalSettings.getInstance().getAdvantikModules().add(AdvantikModule.FISCALISATION_CRO);
		GlobalSettings.getInstance().save(session);
		Party shop = Party.defaultParty();
		GeographicAddress address = new GeographicAddress(GeographicAddressType.MAIN, "Ilica 1", "10000", "Zagreb", Country.CROATIA);
		address.setMunicipality(Municipality.getByCode("HR ZAGREB"));
		shop.setMainGeographicAddress(address);
		shop.setCode("PP1");
		shop.setDescription("8-20");
		shop.setVatNumber("12345678903");
		shop.save(session);
		user.getParty().setVatNumber("98765432106");
		user.getParty().save(session);
		tx.commit();
		// The main window has the country's tax rates changed on entry, as here.
		new CroatianJan2014VatChanger().applyChange();
		Globals.getInstance().setUser(user);
		tx = session.beginTransaction();
		Workstation workstation = Workstation.currentWorkstation();
		workstation.setFiscalCertificateFile(FiscalCertificate.create(12345678903L).getPath());
		workstation.setFiscalCertificatePassword(FiscalCertificate.PASSWORD);
		workstation.save(session);

		ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Kava", "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.save(session);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		coffee = new CatalogProduct(productType, "", "Kava");
		coffee.setTaxType(TaxTypeDAO.getInstance(session).findByPercentage(new BigDecimal("25"), TaxTypeGroup.VAT));
		coffee.getPriceHistory().add(new CatalogProductPrice(coffee, new Money(new BigDecimal("2.50")), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(coffee);
		catalog.save(session);
		tx.commit();
		session.refresh(coffee);
		ProgramDatabase.readDefaultPartysCountryAnew();
		// The business premise is registered with the tax authority before the first receipt.
		FiscalisationManagerFactory.getInstance().registerOrganisationUnitIfNeeded();
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
		taxAuthority.stop();
	}

	/** Issues a receipt of two coffees, paid in cash, as the forms' IssueReceiptProcess does. */
	private Invoice issueReceipt() {
		Transaction tx = session.beginTransaction();
		SalesOrder order = ServerIntegration.createSalesOrder(session, null);
		order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("2")));
		order.save(session);
		tx.commit();
		return ProgramDatabase.issueCashReceipt(session, order, user);
	}

	@Test
	public void receiptPrintsItsJirAndProtectedCode() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			Invoice invoice = issueReceipt();
			CroTaxReference reference = new CroTaxReference(invoice.getTaxReference());
			assertTrue(invoice.getTaxReference(), reference.hasJir());
			File printed = File.createTempFile("draftprinter", ".txt");
			printed.deleteOnExit();
			// The workstation's POS printer is a draft printer writing to a file.
			Workstation.currentWorkstation().setPosPrinter(printed.getPath() + ":ascii");
			try {
				OrderPrintUtils.printDocumentInPOSMode(null, invoice);
			} finally {
				Workstation.currentWorkstation().setPosPrinter(null);
			}
			String text = new String(Files.readAllBytes(printed.toPath()), "Cp852");
			assertTrue(text, text.contains("JIR: " + reference.getJir()) && text.contains("Zaš. kod: " + reference.getZascitniKod()));
		});
	}

	@Test
	public void aReceiptRefusedACancelStaysValid() throws Exception {
		// A receipt is voided here only by a credit note; cancelling it in place is refused.
		ProgramDatabase.onEventThread(() -> {
			Invoice invoice = issueReceipt();
			try {
				invoice.cancel("wrong table");
				fail("the receipt was cancelled");
			} catch (UserException e) {
				assertFalse(invoice.isCancelled());
			}
		});
	}

	@Test
	public void aWorkstationWithoutCertificateIsAskedForOne() throws Exception {
		// The receipt's initial checks build the manager of a workstation that has no certificate set.
		ProgramDatabase.onEventThread(() -> {
			try {
				new CroFiscalisationManager(new Workstation("second", "Second", Party.currentOrganizationUnit()));
				fail("the manager was built without a certificate");
			} catch (ValidationException e) {
				assertEquals("Please set certificate file in workstation settings.", e.getLocalizedMessage());
			}
		});
	}

	@Test
	public void backgroundAcquirerGetsTheJirOfAReceiptLeftWithoutOne() throws Exception {
		// A receipt issued while the service was down keeps only its protected code, as
		// CroFiscalisationManager.decorateInvoice leaves it; set so here, since the program tells
		// of the failure in a dialog, which a headless test cannot show.
		Invoice[] invoice = new Invoice[1];
		ProgramDatabase.onEventThread(() -> {
			invoice[0] = issueReceipt();
			Transaction tx = session.beginTransaction();
			invoice[0].setTaxReference(new CroTaxReference("", new CroTaxReference(invoice[0].getTaxReference()).getZascitniKod()).toTaxReference());
			invoice[0].save(session, true);
			tx.commit();
			// A receipt of the last minute is left to its own request.
			assertFalse(new BackgroundJirAcquirer().findPendingInvoices(session, 60, false).contains(invoice[0]));
			tx = session.beginTransaction();
			// Left a while ago instead, its protected code made for that time.
			invoice[0].setDocumentTimestamp(new Date(System.currentTimeMillis() - 2 * 60 * 1000L));
			invoice[0].setTaxReference(FiscalisationManagerFactory.getInstance().generateProtectedTaxReference(invoice[0]));
			invoice[0].save(session, true);
			tx.commit();
		});
		String offline = invoice[0].getTaxReference();

		// As the program's start does on the unit's acquirer workstation.
		BackgroundTaxReferenceAcquirerProvider.getInstance().start();
		String reference = offline;
		for (int i = 0; i < 60 && !new CroTaxReference(reference).hasJir(); i++) {
			Thread.sleep(500);
			Session later = HibernateUtils.createSession();
			try {
				reference = ((Invoice) later.get(Invoice.class, invoice[0].getId())).getTaxReference();
			} finally {
				later.close();
			}
		}
		assertTrue(reference, new CroTaxReference(reference).hasJir());
		assertEquals(new CroTaxReference(offline).getZascitniKod(), new CroTaxReference(reference).getZascitniKod());
	}
}
