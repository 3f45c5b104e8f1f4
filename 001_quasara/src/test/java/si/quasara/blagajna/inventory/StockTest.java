package si.quasara.blagajna.inventory;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.integration.ServerIntegration;

/**
 * The stock of a product, as the inventory reports it, from the documents that the database's
 * inventory triggers turn into inventory events: a purchase receipt puts goods in, a sale's
 * dispatch takes them out.
 */
public class StockTest {

	private static Session session;

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_inventory_" + System.currentTimeMillis());
		ProgramDatabase.onEventThread(() -> {
			session = Globals.getInstance().getSession();
			ProgramDatabase.logInNewUser(session, "Ana", "secret");
		});
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void receiptAddsToStockAndSaleTakesFromIt() throws Exception {
		ProgramDatabase.onEventThread(this::receiptAddsToStockAndSaleTakesFromIt0);
	}

	private void receiptAddsToStockAndSaleTakesFromIt0() {
		Transaction tx = session.beginTransaction();
		ProductType juice = new ProductType(ProductTypeType.PRODUCT, false, "", "Juice", "");
		juice.setMetric(MetricDAO.getInstance(session).findKOS());
		juice.save(session);
		TaxType taxType = TaxTypeDAO.getInstance(session).findAll().get(0);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		CatalogProduct product = new CatalogProduct(juice, "", "Juice");
		product.setTaxType(taxType);
		product.getPriceHistory().add(new CatalogProductPrice(product, new Money(new BigDecimal("2.00")), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(product);
		catalog.save(session);

		// The purchase order's receipt document puts ten in.
		PurchaseOrder purchase = new PurchaseOrder(PurchaseOrderType.PURCHASE);
		OrderLine received = new OrderLine(juice, new BigDecimal("10"), new Money(new BigDecimal("1.22")), taxType);
		purchase.getOrderLines().add(received);
		purchase.receive(new Date(System.currentTimeMillis() - 60000), Collections.singleton(received));
		purchase.save(session);
		tx.commit();
		session.refresh(product);

		// A sale of three, dispatched as ServerIntegration does when it issues the receipt.
		tx = session.beginTransaction();
		SalesOrder sale = ServerIntegration.createSalesOrder(session, null);
		sale.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), new BigDecimal("3")));
		sale.dispatch();
		sale.save(session);
		tx.commit();

		assertEquals(received.getInventory().getId(), sale.getOrderLines().get(0).getInventory().getId());
		assertEquals(0, new BigDecimal("7").compareTo(received.getInventory().getAmountAvailable(juice, null)));
	}
}
