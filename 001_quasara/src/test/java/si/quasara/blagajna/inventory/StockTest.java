/*
 * Exercises stock keeping end to end against a database that the class starts once. Helpers create
 * product types with a gross catalog price, receive them through purchase orders and sell them
 * through sales orders, each in its own committed transaction. The tests then read the results
 * back through the trade report, the inventory report, the stock export, the stock count sheet,
 * form listings and direct queries. All work runs on the Swing event thread and shares one static
 * session and one logged-in user. Data from one test therefore stays in place for the tests after
 * it.
 */
package si.quasara.blagajna.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static si.quasara.blagajna.testsupport.ProgramDatabase.find;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Timer;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.util.export.ExportStockDataSource;
import si.quasara.blagajna.common.util.export.ExportStockSummary;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.inventory.data.TradeReportData;
import si.quasara.blagajna.inventory.data.TradeReportLine;
import si.quasara.blagajna.inventory.data.TradeReportLineType;
import si.quasara.blagajna.inventory.gui.AddPhysicalInventoryForm;
import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.inventory.gui.InventoryEntriesModel;
import si.quasara.blagajna.inventory.gui.InventoryEntrySearchData;
import si.quasara.blagajna.inventory.gui.CodeAndPriceListProductPrintingOptionsForm;
import si.quasara.blagajna.inventory.gui.InventoryReportFilterForm;
import si.quasara.blagajna.inventory.gui.InventoryReportRow;
import si.quasara.blagajna.inventory.gui.InventoryTransferLinesForm;
import si.quasara.blagajna.inventory.gui.TradeReportForm;
import si.quasara.blagajna.inventory.gui.TransientStockVisibilityMode;
import si.quasara.blagajna.inventory.report.PhysicalInventoryReport;
import si.quasara.blagajna.inventory.util.InventoryMode;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.gui.ProductOwnershipFilterType;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * The stock of a product, as the inventory reports it, from the documents that the database's
 * inventory triggers turn into inventory events: a purchase receipt puts goods in, a sale's
 * dispatch takes them out.
 */
public class StockTest {

	/**
	 * Set on the event thread in startProgram. Every test and helper uses it to begin its own
	 * transactions.
	 */
	private static Session session;

	/** The printing forms need a display (as under Xvfb); asked before the start-up sets the program headless. */
	private static final boolean DISPLAY = !GraphicsEnvironment.isHeadless();

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_inventory_" + System.currentTimeMillis());
		// The session is taken and the user logged in on the event thread, where every test body
		// later runs too.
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
		// Built by hand, unlike createProductKeptByItsType, so this type gets no bill of material.
		ProductType juice = new ProductType(ProductTypeType.PRODUCT, false, "", "Juice", "");
		juice.setMetric(MetricDAO.getInstance(session).findKOS());
		juice.save(session);
		TaxType taxType = TaxTypeDAO.getInstance(session).findAll().get(0);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		CatalogProduct product = new CatalogProduct(juice, "", "Juice");
		product.setTaxType(taxType);
		// A gross price of 2.00 in the default price list. The sale below goes through this
		// catalog product.
		product.getPriceHistory().add(new CatalogProductPrice(product, new Money(new BigDecimal("2.00")), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(product);
		catalog.save(session);

		// The purchase order's receipt document puts ten in.
		PurchaseOrder purchase = new PurchaseOrder(PurchaseOrderType.PURCHASE);
		OrderLine received = new OrderLine(juice, new BigDecimal("10"), new Money(new BigDecimal("1.22")), taxType);
		purchase.getOrderLines().add(received);
		// Received a minute ago, so the receipt comes before the sale made now.
		purchase.receive(new Date(System.currentTimeMillis() - 60000), Collections.singleton(received));
		purchase.save(session);
		tx.commit();
		// The product is reloaded after the commit, before its id is used for the sale.
		session.refresh(product);

		SalesOrder sale = sellThree(product, null);

		// The sale has to take from the same inventory the receipt went into.
		assertEquals(received.getInventory().getId(), sale.getOrderLines().get(0).getInventory().getId());
		// 10 received less 3 sold leaves 7. compareTo ignores scale.
		assertEquals(0, new BigDecimal("7").compareTo(received.getInventory().getAmountAvailable(juice, null)));
	}

	@Test
	public void tradeReportValuesAPurchaseAtTheCatalogPrice() throws Exception {
		ProgramDatabase.onEventThread(this::tradeReportValuesAPurchaseAtTheCatalogPrice0);
	}

	private void tradeReportValuesAPurchaseAtTheCatalogPrice0() {
		// Five are received at 1.00 gross but valued in the trade report at the 3.00 catalog
		// price: 5 × 3.00 = 15.
		Inventory inventory = receive(createProductKeptByItsType("Water", "3.00"), "5");
		boolean purchaseOf15 = false;
		for (TradeReportLine line : tradeReportLines(inventory, new Date())) {
			// Once a matching purchase line is seen, |= keeps the flag set.
			purchaseOf15 |= line.getType() == TradeReportLineType.PURCHASE && new BigDecimal("15").compareTo(line.getChangeAmount().getAmount()) == 0;
		}
		assertTrue(purchaseOf15);
	}

	/**
	 * Stock > Trade stock report's Print fills the report from the table's own columns: a sale's
	 * purchaser prints as the table shows it.
	 */
	@Test
	public void theTradeReportPrintsThePurchaserAsTheTableShowsIt() throws Exception {
		// Without a display the test is skipped, not failed.
		Assume.assumeTrue(DISPLAY);
		ProgramDatabase.onEventThread(() -> {
			ProductType tea = createProductKeptByItsType("Tea", "2.00");
			Inventory inventory = receive(tea, "5");
			Transaction tx = session.beginTransaction();
			Organization customer = new Organization("LIPA", "Gostilna Lipa d.o.o.", "", VatLiableType.YES, "SI33333333");
			customer.save(session);
			tx.commit();
			// The purchaser is built with an address, and its localized string is what the printed
			// texts must contain.
			PartySummary purchaser = PartySummary.create(customer, new GeographicAddressFields("Glavna cesta 5", "1000", "Ljubljana"));
			sellThree(tea.getFirstCatalogProduct(OrganizationUnitSettings.getInstance().getCatalog()), purchaser);
			List<TradeReportLine> lines = tradeReportLines(inventory, new Date());
			// The form's Print, with the report handed here instead of to the viewer.
			ReportData[] printed = new ReportData[1];
			// The instance initializer runs after TradeReportForm's constructor has finished, so
			// the table already exists when updateTable fills it and handlePrint is called.
			new TradeReportForm() {
				{
					updateTable(lines);
					handlePrint();
				}

				@Override
				protected void handlePrint(ReportData reportData) {
					printed[0] = reportData;
				}
			};
			// If handlePrint(ReportData) is never reached, printed[0] stays null and printedTexts
			// throws.
			List<String> texts = printedTexts(printed[0]);
			assertTrue(texts.toString(), texts.contains(purchaser.toLocalizedString()));
		});
	}

	/**
	 * Stock > Inventory Transfer Edit's Print asks for the price list whose net prices it prints;
	 * the user confirms the first one as the dialog offers it.
	 */
	@Test
	public void theTransferPrintShowsTheNetPricesOfTheChosenPriceList() throws Exception {
		Assume.assumeTrue(DISPLAY);
		ProgramDatabase.onEventThread(() -> {
			ProductType honey = createProductKeptByItsType("Honey", "2.44");
			Inventory inventory = receive(honey, "5");
			Transaction tx = session.beginTransaction();
			Inventory pantry = new Inventory("Pantry", InventoryType.GOODS, inventory.getGroup());
			pantry.save(session);
			tx.commit();
			Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
			// The rounded net price is the text the report must show. With two units, the line
			// total is twice that amount.
			Money netPrice = honey.getFirstCatalogProduct(catalog).getPrice(catalog.getDefaultPriceList()).getNetPrice().round();
			// Every 300 ms the timer looks for a showing window that holds the price list options
			// form and clicks its OK. This confirms the dialog that Print opens while handlePrint
			// waits for it.
			Timer user = new Timer(300, e -> {
				for (Window window : Window.getWindows()) {
					if (window.isShowing() && find(window, CodeAndPriceListProductPrintingOptionsForm.class::isInstance) != null) {
						((JOkCancel) find(window, JOkCancel.class::isInstance)).doOkClick();
					}
				}
			});
			user.start();
			ReportData[] printed = new ReportData[1];
			try {
				new InventoryTransferLinesForm() {
					{
						setFromInventory(inventory);
						setToInventory(pantry);
						setDate(new Date());
						updateTable(Collections.singletonList(new InventoryTransferLine(honey, new BigDecimal("2"))));
						handlePrint();
					}

					@Override
					protected void handlePrint(ReportData reportData) {
						printed[0] = reportData;
					}
				};
			} finally {
				// The timer is stopped even if printing throws, so it cannot click in later tests.
				user.stop();
			}
			List<String> texts = printedTexts(printed[0]);
			// Both the unit net price and the total for two units have to appear among the printed
			// texts.
			assertTrue(texts.toString(), texts.contains(netPrice.toString()) && texts.contains(netPrice.multiply(new BigDecimal("2")).toString()));
		});
	}

	@Test
	public void aStockCountIsTheDifferenceToItsWarehousesBookAndStockIsSummedOverWarehouses() throws Exception {
		ProgramDatabase.onEventThread(this::aStockCountIsTheDifferenceToItsWarehousesBookAndStockIsSummedOverWarehouses0);
	}

	private void aStockCountIsTheDifferenceToItsWarehousesBookAndStockIsSummedOverWarehouses0() {
		ProductType biscuits = createProductKeptByItsType("Biscuits", "0.65");
		// Ten biscuits at 0.65 are received into the workstation's inventory.
		Inventory inventory = receive(biscuits, "10");
		Date now = new Date();
		Transaction tx = session.beginTransaction();
		Inventory second = new Inventory("Second", InventoryType.GOODS, inventory.getGroup());
		second.save(session);
		InventoryTransfer transfer = new InventoryTransfer(inventory, second);
		// The transfer is dated 30 s ago and the count 10 s ago. When the count is made, the book
		// therefore shows 10 − 4 = 6 in the first warehouse.
		transfer.setTimestamp(new Date(now.getTime() - 30000));
		transfer.getTransferLines().add(new InventoryTransferLine(biscuits, new BigDecimal("4")));
		transfer.save(session);
		// The stock count finds 5 where the book says 6.
		InventoryRevision count = new InventoryRevision(inventory, new Date(now.getTime() - 10000));
		count.addEntry(new InventoryRevisionEntry(count, null, biscuits, new BigDecimal("5"), null, null, null, null));
		// Closing the count as a difference books only the gap between what was counted and what
		// the book holds.
		count.close(session, InventoryRevisionCloseType.AS_DIFFERENCE);
		count.save(session);
		tx.commit();

		DateTimeInterval interval = new DateTimeInterval(new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L));
		BigDecimal difference = null;
		for (TradeReportLine line : tradeReportLines(inventory, now)) {
			// The last difference line seen is kept. If none is found, difference stays null and
			// the comparison below throws.
			if (line.getType() == TradeReportLineType.INVETORY_DIFFERENCE) {
				difference = line.getChangeAmount().getAmount();
			}
		}
		// One biscuit missing at 0.65 gives a difference of -0.65 in value.
		assertEquals(0, new BigDecimal("-0.65").compareTo(difference));
		// The stock export's closing stock: 5 counted here and the 4 in the second warehouse.
		BigDecimal stock = null;
		for (ExportStockSummary summary : new ExportStockDataSource(session).list(interval, null, null)) {
			if (summary.getProductId().equals(biscuits.getId())) {
				stock = summary.getFinalQuantity();
			}
		}
		assertEquals(0, new BigDecimal("9").compareTo(stock));
	}

	@Test
	public void theTradeReportKeepsTwoEqualTransfersOfTheSameMoment() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			ProductType tea = createProductKeptByItsType("Tea", "1.50");
			Inventory inventory = receive(tea, "10");
			// Both transfers share this exact timestamp, product and amount, so nothing tells them
			// apart but their own records.
			Date moment = new Date(System.currentTimeMillis() - 20000);
			Transaction tx = session.beginTransaction();
			Inventory bar = new Inventory("Bar", InventoryType.GOODS, inventory.getGroup());
			bar.save(session);
			for (int i = 0; i < 2; i++) {
				InventoryTransfer transfer = new InventoryTransfer(inventory, bar);
				transfer.setTimestamp(moment);
				transfer.getTransferLines().add(new InventoryTransferLine(tea, new BigDecimal("2")));
				transfer.save(session);
			}
			tx.commit();
			int transfers = 0;
			// The report is of the receiving warehouse, where each transfer appears as an incoming
			// line.
			for (TradeReportLine line : tradeReportLines(bar, new Date())) {
				transfers += line.getType() == TradeReportLineType.INVENTORY_TRANSFER ? 1 : 0;
			}
			assertEquals(2, transfers);
		});
	}

	@Test
	public void belowCriticalQuantityWithZeroStockShownListsOnlyTheProductsBelowIt() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			ProductType rice = createProductKeptByItsType("Rice", "1.20");
			ProductType beans = createProductKeptByItsType("Beans", "1.10");
			ProductType lentils = createProductKeptByItsType("Lentils", "1.40");
			Transaction tx = session.beginTransaction();
			// All three products get a critical quantity of 5 in one transaction.
			rice.setCriticalQuantityAmount(new BigDecimal("5"));
			beans.setCriticalQuantityAmount(new BigDecimal("5"));
			lentils.setCriticalQuantityAmount(new BigDecimal("5"));
			tx.commit();
			// Rice gets 2, which is below 5; beans get 9, which is above it; lentils get nothing.
			Inventory inventory = receive(rice, "2");
			receive(beans, "9");
			// Stock > Inventory entries, with "only below critical quantity" and "show zero stock" ticked.
			List<String> listed = new ArrayList<String>();
			// The listing is limited to the inventory the receipts went into.
			for (InventoryEntriesForm.InventoryEntrySummary row : new InventoryEntriesModel(session, new InventoryEntrySearchData("", false,
					Collections.singleton(inventory), new Date(), true, true, Collections.emptyList(), ProductOwnershipFilterType.ALL, false,
					TransientStockVisibilityMode.INCLUDED), null).getList()) {
				listed.add(row.getProductType().getName());
			}
			// Lentils, never received, have none.
			assertTrue(listed.toString(), listed.contains("Rice") && listed.contains("Lentils") && !listed.contains("Beans"));
		});
	}

	@Test
	public void aProductInStockCannotBeGivenAConsigner() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			ProductType wine = createProductKeptByItsType("Wine", "8.00");
			receive(wine, "6");
			// Setting an owner on a product with stock has to throw BusinessException. Reaching
			// fail means it did not throw.
			try {
				wine.setOwner(Party.defaultParty());
				fail("a consigner was set on a product in stock");
			} catch (BusinessException expected) {
			}
		});
	}

	@Test
	public void aPackageIsCountedInStockAsTheProductsItHolds() throws Exception {
		ProgramDatabase.onEventThread(this::aPackageIsCountedInStockAsTheProductsItHolds0);
	}

	private void aPackageIsCountedInStockAsTheProductsItHolds0() {
		ProductType cola = createProductKeptByItsType("Cola", "1.50");
		Transaction tx = session.beginTransaction();
		ProductType sixPack = new ProductType(ProductTypeType.PRODUCT, false, "", "Cola 6-pack", "");
		sixPack.setMetric(MetricDAO.getInstance(session).findKOS());
		// The pack is kept by the types it includes, with six colas per pack.
		sixPack.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES).addLine(cola, new BigDecimal("6"));
		sixPack.save(session);
		tx.commit();

		// As the stock count's differences read a counted package: six of what it holds.
		List<?> mappings = session.createQuery("SELECT pth.inventoryEntryProductType.id, pth.quantity "
				+ "FROM PackageTypeToInventoryEntryProductTypeMapping pth WHERE pth.packageType = :packageType")
				.setParameter("packageType", sixPack).list();
		// Exactly one mapping row is expected: the cola, with quantity 6.
		assertEquals(1, mappings.size());
		assertEquals(cola.getId(), ((Object[]) mappings.get(0))[0]);
		assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) ((Object[]) mappings.get(0))[1]));
	}

	@Test
	public void receiptsValueTheStockAtTheAverageOfTheirPrices() throws Exception {
		ProgramDatabase.onEventThread(this::receiptsValueTheStockAtTheAverageOfTheirPrices0);
	}

	private void receiptsValueTheStockAtTheAverageOfTheirPrices0() {
		ProductType tea = createProductKeptByItsType("Tea", "4.00");
		Inventory inventory = receive(tea, "10");
		Transaction tx = session.beginTransaction();
		// The unit value is read only after recalculateInventory has run and been committed.
		InventoryUtils.recalculateInventory(session);
		tx.commit();
		Money firstPrice = inventory.getNullSafeGroup().getUnitValue(new Date(), tea);
		// The first value has to be positive, or the doubling check below would pass trivially at
		// zero.
		assertTrue(firstPrice.getAmount().signum() > 0);
		// The second receipt is 10 more at 3.00 gross, next to the first 10 at the default 1.00.
		receive(tea, "10", "3.00");
		tx = session.beginTransaction();
		InventoryUtils.recalculateInventory(session);
		tx.commit();

		// Ten at 1.00 and ten at 3.00 (gross): the unit value is their average, twice the first.
		Money unitValue = inventory.getNullSafeGroup().getUnitValue(new Date(), tea);
		assertEquals(0, firstPrice.getAmount().multiply(new BigDecimal("2")).compareTo(unitValue.getAmount()));
		// The inventory report asks for the stock and the value of the inventory group.
		Object[] row = (Object[]) session.createQuery("SELECT SUM(get_inventory_amount(:inventoryGroup, pt.id, :at)), "
				+ "SUM(get_inventory_amount(:inventoryGroup, pt.id, :at) * calculate_inventory_unit_value(pt.id, :inventoryGroup, :at, :currency)) "
				+ "FROM ProductType pt WHERE pt = :productType")
				.setParameter("inventoryGroup", inventory.getGroup().getId()).setTimestamp("at", new Date())
				.setParameter("currency", Money.getDefaultCurrency().getCode()).setParameter("productType", tea).uniqueResult();
		// 10 + 10 received gives a stock of 20 in the group.
		assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) row[0]));
		// The value is 20 × the averaged unit value read above.
		assertEquals(0, unitValue.getAmount().multiply(new BigDecimal("20")).compareTo((BigDecimal) row[1]));
	}

	@Test
	public void anInventoryWithoutAGroupIsValuedOverAllInventories() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			ProductType salt = createProductKeptByItsType("Salt", "2.00");
			receive(salt, "5");
			Transaction tx = session.beginTransaction();
			InventoryUtils.recalculateInventory(session);
			tx.commit();
			// Tools > Settings > Inventory takes the inventories out of their groups where values
			// are not kept per organization unit; the stock overview then asks without a group.
			assertTrue(InventoryGroup.NULL_GROUP.getUnitValue(new Date(), salt).getAmount().signum() > 0);
		});
	}

	@Test
	public void theInventoryReportGroupsByTheChosenGroupLevel() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			ProductType pepper = createProductKeptByItsType("Pepper", "3.00");
			Transaction tx = session.beginTransaction();
			ProductTypeGroup food = new ProductTypeGroup("F", "Food", "");
			session.save(food);
			ProductTypeGroup spices = new ProductTypeGroup("S", "Spices", "");
			// Spices sits under Food, so pepper is in a group of the second level.
			spices.setParentProductTypeGroup(food);
			session.save(spices);
			pepper.setProductTypeGroup(spices);
			tx.commit();
			receive(pepper, "4");

			// Inventory report over today, grouped by the product type groups of level 1, the top.
			InventoryReportFilterForm filter = new InventoryReportFilterForm();
			((JDateIntervalTimeHideableChooser) find(filter, JDateIntervalTimeHideableChooser.class::isInstance))
					.setDateTimeInterval(new DateTimeInterval(DateUtils.today(), new Date()));
			((MgCheckBox) find(filter, c -> c instanceof MgCheckBox
					&& "group by product type groups".equals(((MgCheckBox) c).getText()))).setSelected(true);
			((MgComboBox) find(filter, c -> c instanceof MgComboBox && ((MgComboBox) c).getItemCount() == 6)).setSelectedItem(1);
			List<String> groups = new ArrayList<>();
			// getSearchResult reads the settings made on the controls above. At level 1, the
			// pepper stock is reported under Food and not under Spices.
			for (InventoryReportRow row : filter.getSearchResult(session, null).getResults()) {
				groups.add(row.getName());
			}
			assertTrue(groups.toString(), groups.contains("Food") && !groups.contains("Spices"));
		});
	}

	@Test
	public void theInventoryReportOfOneInventoryCountsOnlyItsStock() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			ProductType cumin = createProductKeptByItsType("Cumin", "2.00");
			Inventory inventory = receive(cumin, "4");
			Transaction tx = session.beginTransaction();
			Inventory cellar = new Inventory("Cellar", InventoryType.GOODS, inventory.getGroup());
			cellar.save(session);
			InventoryTransfer transfer = new InventoryTransfer(inventory, cellar);
			// 4 are received and 1 is moved to the cellar, so 3 stay in this inventory.
			transfer.setTimestamp(new Date(System.currentTimeMillis() - 30000));
			transfer.getTransferLines().add(new InventoryTransferLine(cumin, new BigDecimal("1")));
			transfer.save(session);
			tx.commit();

			// Inventory report over today with no inventory group chosen: the workstation's inventory alone.
			InventoryReportFilterForm filter = new InventoryReportFilterForm();
			((JDateIntervalTimeHideableChooser) find(filter, JDateIntervalTimeHideableChooser.class::isInstance))
					.setDateTimeInterval(new DateTimeInterval(DateUtils.today(), new Date()));
			for (InventoryReportRow row : filter.getSearchResult(session, null).getResults()) {
				if ("Cumin".equals(row.getName())) {
					// Both the increase and the final quantity are the 4 received less the 1 moved
					// out.
					assertEquals(0, new BigDecimal("3").compareTo(row.getQuantityIncrease()));
					assertEquals(0, new BigDecimal("3").compareTo(row.getFinalQuantity()));
					// The test ends as soon as the Cumin row is checked. The fail below is reached
					// only if no such row exists.
					return;
				}
			}
			fail("no row for Cumin");
		});
	}

	@Test
	public void theStockCountSheetOfADayCountsThatDaysDocuments() throws Exception {
		ProgramDatabase.onEventThread(this::theStockCountSheetOfADayCountsThatDaysDocuments0);
	}

	private void theStockCountSheetOfADayCountsThatDaysDocuments0() throws JRException {
		ProductType flour = createProductKeptByItsType("Flour", "1.00");
		Transaction tx = session.beginTransaction();
		// Only products included in the count appear on the count sheet.
		flour.setIncludedInInventoryRevision(true);
		tx.commit();
		// A receipt document dated today, without a time of day, is stored at midnight.
		Inventory inventory = receive(flour, "8", "1.00", DateUtils.today());

		// Stock > Inventory Entries Report for today, as the menu hands the day over.
		JRDataSource rows = new PhysicalInventoryReport(inventory, DateUtils.today(), Collections.emptyList(), null,
				false, false, false, AddPhysicalInventoryForm.InventorySort.NAME, true).getDataSource();
		// The data source reads values by field name, so design fields that carry the report's
		// names fetch the values.
		JRDesignField name = new JRDesignField();
		name.setName("productTypeName");
		JRDesignField quantity = new JRDesignField();
		quantity.setName("quantityAmount");
		BigDecimal counted = null;
		// If Flour appears on more than one row, the last row wins.
		while (rows.next()) {
			if ("Flour".equals(rows.getFieldValue(name))) {
				counted = (BigDecimal) rows.getFieldValue(quantity);
			}
		}
		// 8 are counted: a receipt stored at midnight today belongs to the sheet for today.
		assertEquals(0, new BigDecimal("8").compareTo(counted));
	}

	@Test
	public void theStockCountSheetKeepsEachGroupTogether() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			ProductType apple = createProductKeptByItsType("Apple", "1.00");
			ProductType zebra = createProductKeptByItsType("Zebra", "1.00");
			ProductType apricot = createProductKeptByItsType("Apricot", "1.00");
			Transaction tx = session.beginTransaction();
			// "Tea" is the start of "Teax": read with the names as one text, "Teax" + "apricot"
			// comes between "Tea" + "apple" and "Tea" + "zebra".
			ProductTypeGroup tea = new ProductTypeGroup("T", "Tea", "");
			session.save(tea);
			ProductTypeGroup teax = new ProductTypeGroup("TX", "Teax", "");
			session.save(teax);
			apple.setProductTypeGroup(tea);
			zebra.setProductTypeGroup(tea);
			apricot.setProductTypeGroup(teax);
			for (ProductType productType : new ProductType[] {apple, zebra, apricot}) {
				productType.setIncludedInInventoryRevision(true);
			}
			tx.commit();
			// Only apple is received. Zebra and apricot appear on the sheet because they are
			// included in the count.
			Inventory inventory = receive(apple, "1");

			// The stock count sheet with the product groups shown, sorted by name.
			JRDataSource rows = new PhysicalInventoryReport(inventory, DateUtils.today(), Collections.emptyList(), null,
					false, true, true, AddPhysicalInventoryForm.InventorySort.NAME, true).getDataSource();
			JRDesignField group = new JRDesignField();
			group.setName("productTypeGroup");
			List<Object> groups = new ArrayList<>();
			while (rows.next()) {
				Object name = rows.getFieldValue(group);
				if ("Tea".equals(name) || "Teax".equals(name)) {
					groups.add(name);
				}
			}
			// Tea, Tea, Teax: both Tea rows come before Teax, even though apricot's name sorts
			// between apple and zebra.
			assertEquals(Arrays.asList("Tea", "Tea", "Teax"), groups);
		});
	}

	/**
	 * Stock kept per document, as the inventory settings switch to it (InventorySettingsForm's
	 * recreateInventoryTriggers): a sale in an open sales interval takes its goods out at once.
	 */
	@Test
	public void perDocumentStockTakesASaleInAnOpenSalesIntervalAtOnce() throws Exception {
		ProgramDatabase.onEventThread(this::perDocumentStockTakesASaleInAnOpenSalesIntervalAtOnce0);
	}

	private void perDocumentStockTakesASaleInAnOpenSalesIntervalAtOnce0() throws Exception {
		Transaction tx = session.beginTransaction();
		// The triggers are dropped and the per-document ones created in one transaction. The mode
		// check below confirms the switch took effect.
		HibernateUtils.executeSqlFile(session.connection(), "/sql/inventory/inventory_orders_drop_triggers.sql");
		HibernateUtils.executeSqlFile(session.connection(), "/sql/inventory/inventory_orders_without_sales_intervals_create_triggers.sql");
		tx.commit();
		assertEquals(InventoryMode.PER_DOCUMENT, InventoryUtils.getCurrentInventoryMode(session));

		ProductType bread = createProductKeptByItsType("Bread", "2.00");
		CatalogProduct product = bread.getFirstCatalogProduct(OrganizationUnitSettings.getInstance().getCatalog());
		// A sales interval is open when the sale is made.
		SalesIntervalManager.startSelling();
		sellThree(product, null);

		// Bread was never received, so the three sold give a sum of -3 over its inventory events.
		assertEquals(0, new BigDecimal("-3").compareTo((BigDecimal) session.createSQLQuery(
				"SELECT sum(amount) FROM inventory_events WHERE product_type_id = :productType")
				.setParameter("productType", bread.getId()).uniqueResult()));
	}

	/** Stock > Trade stock report of the inventory, from a day before the moment to a day after, in the default price list. */
	private List<TradeReportLine> tradeReportLines(Inventory inventory, Date now) {
		// The interval runs from a day before the moment to a day after it.
		return new TradeReportData(session, new DateTimeInterval(new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L)),
				inventory, OrganizationUnitSettings.getInstance().getCatalog().getDefaultPriceList(), true).getReportLines();
	}

	/** The texts of the report's first page, as it prints. */
	private static List<String> printedTexts(ReportData printed) throws JRException {
		List<String> texts = new ArrayList<String>();
		// Only the first page is read, and of its elements only the text ones.
		for (Object element : ((JRPrintPage) JasperFillManager.fillReport(printed.getReport(), printed.getParameters(),
				printed.getDataSource()).getPages().get(0)).getElements()) {
			if (element instanceof JRPrintText) {
				texts.add(((JRPrintText) element).getText());
			}
		}
		return texts;
	}

	/** A sale of three to the purchaser (or none), dispatched as ServerIntegration does when it issues the receipt. */
	private SalesOrder sellThree(CatalogProduct product, PartySummary purchaser) {
		Transaction tx = session.beginTransaction();
		SalesOrder sale = ServerIntegration.createSalesOrder(session, null);
		sale.setPurchaser(purchaser);
		sale.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), new BigDecimal("3")));
		// The order is dispatched before it is saved, inside the same transaction.
		sale.dispatch();
		sale.save(session);
		tx.commit();
		return sale;
	}

	private ProductType createProductKeptByItsType(String name, String grossPrice) {
		Transaction tx = session.beginTransaction();
		ProductType productType = new ProductType(ProductTypeType.PRODUCT, false, "", name, "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		// INVENTORY_BY_PRODUCT_TYPE keeps stock for the type itself. The package test uses the
		// method that keeps it by included types instead.
		productType.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
		productType.save(session);
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		CatalogProduct product = new CatalogProduct(productType, "", name);
		// Each product built here takes the first tax type found.
		product.setTaxType(TaxTypeDAO.getInstance(session).findAll().get(0));
		product.getPriceHistory().add(new CatalogProductPrice(product, new Money(new BigDecimal(grossPrice)), catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(product);
		catalog.save(session);
		tx.commit();
		return productType;
	}

	private Inventory receive(ProductType productType, String amount) {
		// The gross price defaults to 1.00.
		return receive(productType, amount, "1.00");
	}

	private Inventory receive(ProductType productType, String amount, String grossPrice) {
		// Receipts are dated a minute in the past, so they come before any sale or report moment
		// taken now.
		return receive(productType, amount, grossPrice, new Date(System.currentTimeMillis() - 60000));
	}

	private Inventory receive(ProductType productType, String amount, String grossPrice, Date timestamp) {
		Transaction tx = session.beginTransaction();
		PurchaseOrder purchase = new PurchaseOrder(PurchaseOrderType.PURCHASE);
		OrderLine received = new OrderLine(productType, new BigDecimal(amount), new Money(new BigDecimal(grossPrice)), TaxTypeDAO.getInstance(session).findAll().get(0));
		purchase.getOrderLines().add(received);
		purchase.receive(timestamp, Collections.singleton(received));
		purchase.save(session);
		tx.commit();
		// The inventory the line went into is read after the receipt is set up. Callers use it for
		// reports, transfers and new warehouses in its group.
		return received.getInventory();
	}
}
