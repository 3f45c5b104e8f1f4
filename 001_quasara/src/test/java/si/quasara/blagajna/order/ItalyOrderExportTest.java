/*
 * Exports one saved purchase order with ItalyOrderExport and checks the year fields of the written
 * XML. The class starts its own program database under a timestamped name and drops it afterwards.
 * On the event thread, the test makes a product with the KOS metric and a purchase order from the
 * current organization unit at a fixed address. The order has one line of 4 at 0.80 with the first
 * tax type found; the test commits it and exports it to a temporary file. The file is then parsed
 * outside the event thread.
 */
package si.quasara.blagajna.order;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The Purchase orders list's export to the Italian order file, of an order made this year.
 */
public class ItalyOrderExportTest {

	@BeforeClass
	public static void start() throws Exception {
		// The timestamp in the name gives each run a database of its own.
		ProgramDatabase.start("t_italyexport_" + System.currentTimeMillis());
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void theOrdersLineCarriesTheYearOfItsHeader() throws Exception {
		// Created before the event-thread block so it can be parsed once that block returns; the
		// JVM deletes it on exit.
		File file = File.createTempFile("order", ".xml");
		file.deleteOnExit();
		ProgramDatabase.onEventThread(() -> {
			ProgramDatabase.logInAdmin();
			Session session = Globals.getInstance().getSession();
			Transaction tx = session.beginTransaction();
			ProductType flour = new ProductType(ProductTypeType.PRODUCT, false, "FL1", "Flour", "");
			flour.setMetric(MetricDAO.getInstance(session).findKOS());
			flour.save(session);
			PurchaseOrder purchase = new PurchaseOrder(PurchaseOrderType.PURCHASE);
			purchase.setPurchaser(PartySummary.create(Party.currentOrganizationUnit(), new GeographicAddressFields("Glavna cesta 5", "1000", "Ljubljana")));
			purchase.getOrderLines().add(new OrderLine(flour, new BigDecimal("4"), new Money(new BigDecimal("0.80")), TaxTypeDAO.getInstance(session).findAll().get(0)));
			purchase.save(session);
			// The order is committed before the export, so it has been saved when ItalyOrderExport
			// reads it.
			tx.commit();
			new ItalyOrderExport().export(purchase, file);
		});
		// The header's year comes first, then the one of the line nested in it.
		NodeList years = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("ANNORD");
		// The expected year is compared as text, as getTextContent returns it; item 0 is the
		// header's ANNORD, item 1 the line's, and both must equal it.
		String thisYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertEquals(thisYear, years.item(0).getTextContent());
		assertEquals(thisYear, years.item(1).getTextContent());
	}
}
