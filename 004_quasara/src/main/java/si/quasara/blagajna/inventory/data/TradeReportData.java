/*
 * Builds the trade report for one inventory over a date interval, valuing every stock movement at
 * the catalog sale price from one price list, gross or net. All the work happens in the
 * constructor. It values the opening stock and derives price change records from catalog prices.
 * It then gathers sale, discount, daily POS, price change, purchase, transfer and
 * revision-difference lines. Finally it merges the lines by document, sorts them and chains the
 * stock values from line to line. The PriceChangeResolver built in the constructor is shared
 * state: the purchase, transfer and difference finders ask it for prices, so they must run after
 * it exists.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.DateUtils;

/**
 * Data about the inventory, including daily inventory value change, reasons for changes and daily inventory values.
 * This data is intended for trade report.
 * <p>
 * In order to perform data extraction, initial stock value must be determined first, after which reports are created
 * one after another.<br>
 * Report must process value-changing events such as sales orders, purchases, inventory revisions and price changes.
 * These must be listed in order.</p>
 * Stock value for a certain date is a sum of stock values of all products.
 * Products stock values are multiplications of their sales price and availability.
 */
public class TradeReportData {

	/**
	 * Bounds every query; its from date is also the date of the opening valuation.
	 */
	private DateTimeInterval dateInterval;
	private Inventory inventory;
	private PriceList priceList;
	private Money initialStockValue;
	/**
	 * Replaced by the merged list before sorting, so callers of getReportLines get the merged,
	 * sorted and chained lines.
	 */
	private List<TradeReportLine> reportLines = new ArrayList<>();
	/**
	 * Null until the constructor sets it, which it does before calling findPurchaseLines,
	 * findInventoryTransfers and findInventoryDifferences, since all three call getPrice on it.
	 */
	private PriceChangeResolver priceChangeResolver;
	/**
	 * When true, gross prices and gross order totals are used throughout; otherwise net ones.
	 */
	private boolean includeTax;
	private Session session;

	/**
	 * Prepare Trade Report Data.
	 */
	public TradeReportData(Session session, DateTimeInterval dateInterval, Inventory inventory, PriceList priceList, boolean includeTax) {
		this.dateInterval = dateInterval;
		this.session = session;
		this.includeTax = includeTax;

		// Both entities are rebound to the given session; these instances are then passed as query
		// parameters and used for amount lookups.
		this.inventory = HibernateUtils.loadInSession(session, inventory);
		this.priceList = HibernateUtils.loadInSession(session, priceList);

		// Must run before createPriceChangeRecords, which takes each product type's opening price
		// from this map.
		Map<ProductType, Pair<Money, BigDecimal>> initialStockValues = getInitialStockValues();

		initialStockValue = summariseInitialValues(initialStockValues);
		// The opening line carries the stock value directly; the running-sum loop below requires
		// it to be the only INITIAL_VALUE line and the first line after sorting.
		TradeReportLine initialRecord = new TradeReportLine(TradeReportLineType.INITIAL_VALUE, dateInterval.getFromDate(), null);
		initialRecord.setStockValue(initialStockValue);
		reportLines.add(initialRecord);

		List<PriceChangeRecord> priceChangeRecords = createPriceChangeRecords(session, dateInterval, priceList, initialStockValues);
		priceChangeResolver = new PriceChangeResolver(initialStockValues, dateInterval.getFromDate(), priceChangeRecords, this);

		// sale lines
		List<TradeReportSaleLine> saleOrderLines = findSaleLines();
		Map<Date, TradeReportLine> POSDailyLines = new HashMap<>();
		// Tracks, per (order id, product type), the stock left before each line of the same order.
		// Example: available amount 10 at the line's timestamp and two lines of 2 and 3 in one
		// order give 10 - 2 = 8, then 8 - 3 = 5. This depends on findSaleLines returning lines in
		// timestamp order.
		Map<Pair<Long, ProductType>, BigDecimal> temporaryOrderStockValues = new HashMap<>();
		for (TradeReportSaleLine saleLine : saleOrderLines) {
			ProductType productType = saleLine.getProductType();
			BigDecimal amountOnLine = saleLine.getAmount();

			// Calculate orderStockAmount before each sale order line (adds information about stock values before sale)
			Pair<Long, ProductType> keyForTemporaryOrderStockValue = new Pair(saleLine.getOrderId(), productType);
			if (!temporaryOrderStockValues.containsKey(keyForTemporaryOrderStockValue)) {
				// stock available value before the order - initial at first
				temporaryOrderStockValues.put(keyForTemporaryOrderStockValue,
						this.inventory.getAmountAvailable(productType, saleLine.getTimestamp()).subtract(amountOnLine));
			} else {
				// stock available value before this order - previous order at following
				temporaryOrderStockValues.put(keyForTemporaryOrderStockValue,
						temporaryOrderStockValues.get(keyForTemporaryOrderStockValue).subtract(amountOnLine));
			}


			// Add price change records (if required)
			// Urejanje cenovnih zapisov glede na ciljno ceno (para)
			Pair<PriceChangeRecord, PriceChangeRecord> priceChangeRecordsPair = priceChangeResolver.resolvePrice(
					productType, saleLine.getNetPrice(), saleLine.getTimestamp(), temporaryOrderStockValues.get(keyForTemporaryOrderStockValue),
					amountOnLine);
			// resolvePrice returns null when no extra records are needed; otherwise both records
			// of the pair are appended, so they also become PRICE_CHANGE lines below.
			if (priceChangeRecordsPair != null) {
				priceChangeRecords.add(priceChangeRecordsPair.getFirst());
				priceChangeRecords.add(priceChangeRecordsPair.getSecond());
			}

			Money discountAmount = saleLine.getDiscountAmount();
			// Discount is the undiscounted total minus the discounted total, so lines sold at full
			// price add no DISCOUNT line.
			if (discountAmount.getAmount().compareTo(new BigDecimal(0)) != 0) {
				// add discount lines
				reportLines.add(new TradeReportLine(TradeReportLineType.DISCOUNT, saleLine.getTimestamp(),
						saleLine.getOrderNumber(), saleLine.getOrderId(), discountAmount, saleLine.getPurchaser()));
			}

			// Sales without a purchaser (the query's outer join leaves it null) are treated as POS
			// sales.
			if (saleLine.getPurchaser() == null) {
				// POS sale - POS sales are merged into daily lines containing sum of that days sales)
				Date date = DateUtils.getEndOfTheDay(saleLine.getTimestamp());
				if (POSDailyLines.containsKey(date)) {
					// same date, add to change amount
					POSDailyLines.get(date).addToChangeAmount(saleLine.getTotalDiscountedPrice());
				} else {
					// create new sales element for this date
					POSDailyLines.put(date, new TradeReportLine(TradeReportLineType.POS_SALE, date, saleLine.getTotalDiscountedPrice()));
				}
			} else {
				// sale lines are analyzed individually
				reportLines.add(new TradeReportLine(TradeReportLineType.SALE, saleLine.getTimestamp(),
						saleLine.getOrderNumber(), saleLine.getOrderId(), saleLine.getTotalDiscountedPrice(), saleLine.getPurchaser()));
			}
		}

		// Daily POS lines can only be added once all sales have been summed into them.
		reportLines.addAll(POSDailyLines.values());

		// price change report lines
		for (PriceChangeRecord priceChangeRecord : priceChangeRecords) {
			// Covers both the records built from catalog prices and those added by the resolver
			// during the sale loop.
			TradeReportLine line = new TradeReportLine(TradeReportLineType.PRICE_CHANGE, priceChangeRecord.getDate(), priceChangeRecord.getInvetoryValueChange());
			line.setPriceChangeRecord(priceChangeRecord);
			reportLines.add(line);
		}

		// purchase lines
		reportLines.addAll(findPurchaseLines());

		// inventory transfers and inventory revision differences
		reportLines.addAll(findInventoryTransfers());
		reportLines.addAll(findInventoryDifferences());


		// merging by documents and sorting
		reportLines = TradeReportLinesMerger.mergeByDocuments(reportLines);
		Collections.sort(reportLines);

		// creating running sum for stock values
		TradeReportLine previousLine = null;
		// Each line's opening stock value is the previous line's new stock value, starting from
		// the INITIAL_VALUE line.
		for (TradeReportLine line : reportLines) {
			if (previousLine == null) {
				if (line.getType() == TradeReportLineType.INITIAL_VALUE) {
					previousLine = line;
				} else {
					// A missing opening line, or any line that sorts before it, stops the report.
					throw new IllegalStateException("Trade report lines are not sorted correctly or there is no initial stock value!");
				}

			} else if (line.getType() == TradeReportLineType.INITIAL_VALUE) {
				throw new IllegalStateException("More than one initial stock value!");
			} else {
				line.setStockValue(previousLine.getNewStockValue());
				previousLine = line;
			}
		}
	}

	/**
	 * Get stock amounts as of dateFrom.<br>
	 * For each product type, a sum of InventoryEvents with a date lower than dateFrom, since the last
	 * InventoryRevision before dateFrom, is calculated.
	 *
	 * @return Prices and amounts per product type as of dateFrom
	 */
	private Map<ProductType, Pair<Money, BigDecimal>> getInitialStockValues() {
		// Key is the product type; value pairs the opening unit price with the opening quantity.
		Map<ProductType, Pair<Money, BigDecimal>> map = new HashMap<>();
		Date date = dateInterval.getFromDate();

		// Sums each product type's events before the date, counting only those after the latest
		// revision event before the date. Revision events are shifted by one microsecond, so the
		// revision itself passes the strict comparison while other events at the same instant do
		// not. Example: a revision of 50 followed by events of -5 and +10 gives 55. With no
		// revision, COALESCE lets every earlier event count.
		Query quantitiesQuery = session.createQuery("SELECT ie.productType.id, SUM(ie.amount) \n"
				+ "FROM InventoryEvent ie \n"
				+ "WHERE ie.inventory.id = :inventoryId \n"
				+ "AND ie.timestamp < :date \n"
				+ "AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n"
				+ "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01') \n"
				+ "    FROM InventoryEventTable ie1 "
				+ "    WHERE ie1.inventory.id = ie.inventory.id "
				+ "    AND ie1.productType.id = ie.productType.id \n"
				+ "    AND ie1.timestamp < :date \n"
				+ "    AND ie1.inventoryRevision.id IS NOT NULL) \n"
				+ "GROUP BY ie.productType.id");
		quantitiesQuery.setParameter("inventoryId", inventory.getId());
		quantitiesQuery.setParameter("date", date);

		Map<Long, BigDecimal> quantities = new HashMap<>();
		for (Object o : quantitiesQuery.list()) {
			Object[] row = (Object[]) o;
			quantities.put((Long) row[0], (BigDecimal) row[1]);
		}


		// Only product types that had events before the date are loaded.
		Query productsQuery = session.createQuery("SELECT pt FROM ProductType pt WHERE pt.id IN " + HqlUtils.buildInClause(quantities.keySet()));
		for (Object o : productsQuery.list()) {
			ProductType productType = (ProductType) o;

			Money productPrice = getProductPrice(productType, date);
			// A product without a price is valued at zero, but it is kept so that its quantity
			// stays known.
			map.put(productType, new Pair<>(productPrice == null ? new Money(BigDecimal.ZERO) : productPrice,
					quantities.get(productType.getId())));
		}

		return map;
	}

	/**
	 * Looks up the price of the product type's first catalog product, valid at the date in this
	 * price list. Returns null if there is no catalog product or no price, and gross or net
	 * according to includeTax.
	 */
	public Money getProductPrice(ProductType productType, Date date) {
		CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
		if (catalogProduct == null) {
			return null;
		}

		CatalogProductPrice catalogProductPrice = catalogProduct.getPrice(priceList, date);
		if (catalogProductPrice == null) {
			return null;
		}
		return includeTax ? catalogProductPrice.getGrossPrice() : catalogProductPrice.getNetPrice();
	}

	/**
	 * Sums price times quantity over all product types. Example: 2.50 × 4 + 1.00 × 3 = 13.00.
	 */
	private Money summariseInitialValues(Map<ProductType, Pair<Money, BigDecimal>> initialValues) {
		Money sum = new Money(BigDecimal.ZERO);
		for (Pair<Money, BigDecimal> value : initialValues.values()) {
			if (value.getFirst() != null) {
				sum = sum.add(value.getFirst().multiply(value.getSecond()));
			}
		}
		return sum;
	}

	/**
	 * Find purchases and the data for them.
	 */
	private List<TradeReportLine> findPurchaseLines() {
		// Receipts into this inventory within the interval, limited to products whose stock is
		// kept by product type. Rows are product type, quantity, order number, document timestamp
		// and order id.
		Query query = session.createQuery(
				"SELECT pt, ol.quantity.amount, o.number, rd.documentTimestamp, o.id \n"
						+ "FROM ReceiptEvent re \n"
						+ "JOIN re.receiptDocument rd \n"
						+ "JOIN re.orderLines ol \n"
						+ "JOIN ol.productType pt \n"
						+ "JOIN ol.order o \n"
						+ "WHERE ol.inventory = :inventory \n"
						+ "AND pt.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' \n" +
						DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "rd.documentTimestamp") +
						" \n" +

						"ORDER BY rd.documentTimestamp");
		query.setParameter("inventory", inventory);
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

		ArrayList<TradeReportLine> list = new ArrayList<>();

		//noinspection unchecked
		Iterator itt = query.iterate();
		while (itt.hasNext()) {
			Object[] row = (Object[]) itt.next();

			// get products from purchase lines
			ProductType productType = (ProductType) row[0];
			Date dateReceived = (Date) row[3];

			// find product price on that date
			Money salePrice = priceChangeResolver.getPrice(productType, dateReceived);
			if (salePrice == null) {
				salePrice = new Money(new BigDecimal(0));
			}

			list.add(new TradeReportLine(TradeReportLineType.PURCHASE, dateReceived,
					(DocumentNumber) row[2], (Long) row[4], salePrice.multiply((BigDecimal) row[1])));
		}

		return list;
	}

	/**
	 * Find sale lines.
	 */
	private List<TradeReportSaleLine> findSaleLines() {
		// With the arguments in this order, column 2 is the discounted total and column 3 the
		// undiscounted total. Cancelled orders are left out. The outer join keeps sales without a
		// purchaser, which the constructor treats as POS sales.
		Query saleLinesQuery = session.createQuery("SELECT pt, so.number, \n"
				+ (includeTax ? OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") : OrderLine.Hql.netTotalWithBothDiscounts("o", "ol"))
				+ ", \n"
				+ (includeTax ? OrderLine.Hql.grossTotalWithoutDiscounts("o", "ol") : OrderLine.Hql.netTotalWithoutDiscounts("o", "ol"))
				+ ", \n"
				+ "de.timestamp, ol.quantity.amount, so.id, p \n"
				+ "FROM DispatchEvent de, SalesOrder so \n"
				+ "JOIN de.orderLines ol \n"
				+ "JOIN ol.order o \n"
				+ "JOIN ol.productType pt \n"
				+ "LEFT OUTER JOIN so.purchaser p \n"
				+ "WHERE ol.inventory = :inventory \n"
				+ "AND o.status <> 'CANCELLED' \n"
				+ "AND o = so \n"
				+ "AND pt.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' \n"
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "de.timestamp") + " \n"

				+ "ORDER BY de.timestamp"
		);
		saleLinesQuery.setParameter("inventory", inventory);
		DateTimeInterval.Hql.setQueryParameters(saleLinesQuery, dateInterval);

		List<TradeReportSaleLine> list = new ArrayList<>();
		//noinspection unchecked
		Iterator itt = saleLinesQuery.iterate();
		while (itt.hasNext()) {
			Object[] row = (Object[]) itt.next();
			// Column 3 becomes totalPrice and column 2 becomes totalDiscountedPrice, matching the
			// constructor's parameter order.
			list.add(new TradeReportSaleLine((DocumentNumber) row[1],
					(ProductType) row[0], (BigDecimal) row[5],
					new Money((BigDecimal) row[3]), new Money((BigDecimal) row[2]), (Date) row[4],
					(Long) row[6], (PartySummary) row[7]));
		}
		return list;
	}


	/**
	 * Find inventory discrepancies (between real situation and data).
	 */
	private List<TradeReportLine> findInventoryDifferences() {
		/* Query returns inventory revision events with the inventory amount recorded before them.
		 * Value differences with the same timestamp are summed into one line.
		 */
		Query query = session.createQuery("SELECT pt, ie.amount, SUM(get_inventory_amount(pt.id, date_add(ie.timestamp, '-1 microsecond'), ie.inventory.id)), ie.timestamp \n"
				+ "FROM InventoryEvent ie \n"
				+ "JOIN ie.inventoryRevision ir \n"
				+ "JOIN ie.productType pt \n"
				+ "WHERE ie.inventory = :inventory \n"
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "ie.timestamp")
				+ "AND ie.inventoryRevision IS NOT NULL \n"
				+ "AND size(ir.consumptionOrders) = 0 \n"
				+ "GROUP BY pt, ie.amount, ie.timestamp"
		);
		query.setParameter("inventory", inventory);
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

		Iterator itt = query.iterate();
		Map<Date, TradeReportLine> map = new HashMap<>();
		while (itt.hasNext()) {
			Object[] row = (Object[]) itt.next();
			ProductType productType = (ProductType) row[0];
			Date date = (Date) row[3];
			Money salePrice = priceChangeResolver.getPrice(productType, date);
			// Difference is the counted amount minus the prior amount. Example: counted 48 against
			// 50 at price 3.00 gives -2 × 3.00 = -6.00. Zero differences and products without a
			// resolved price add nothing.
			BigDecimal changeAmount = ((BigDecimal) row[1]).subtract((BigDecimal) row[2]);
			if (changeAmount.compareTo(new BigDecimal(0)) != 0 && salePrice != null) {
				Money changeValue = salePrice.multiply(changeAmount);

				// Differences with the same timestamp are summed into one line, whatever the
				// product.
				if (map.containsKey(date)) {
					map.get(date).addToChangeAmount(changeValue);
				} else {
					map.put(date, new TradeReportLine(TradeReportLineType.INVETORY_DIFFERENCE, date, changeValue));
				}
			}
		}

		return new ArrayList<>(map.values());
	}



	/**
	 * Find inventory transfers into or out of the inventory.
	 */
	private List<TradeReportLine> findInventoryTransfers() {

		// One row per transfer, product type and destination, covering transfers in either
		// direction that touch this inventory.
		Query query = session.createQuery("SELECT it.timestamp, pt, toi, \n"
				+ "SUM(itl.amount), it.id \n"
				+ "FROM InventoryTransferLine itl \n"
				+ "JOIN itl.productType pt \n"
				+ "JOIN itl.inventoryTransfer it \n"
				+ "JOIN it.to toi \n"
				+ "JOIN it.from fromi \n"
				+ "WHERE (toi = :inventory OR fromi = :inventory) \n"
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "it.timestamp") + " \n"
				+ "GROUP BY it.timestamp, pt, toi, it.id \n"
				+ "ORDER BY it.timestamp");
		query.setParameter("inventory", inventory);
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

		Map<Long, TradeReportLine> map = new HashMap<>();

		Iterator itt = query.iterate();
		while (itt.hasNext()) {
			Object[] row = (Object[]) itt.next();

			// transfers out of this inventory lower its value
			BigDecimal amount = (BigDecimal) row[3];
			// If the destination is another inventory, the goods left this one, so the amount is
			// negated. Example: 5 units out at 2.00 give -10.00.
			if (!row[2].equals(inventory)) {
				amount = amount.negate();
			}

			ProductType productType = (ProductType) row[1];
			Date date = (Date) row[0];
			Long inventoryTransferId = (Long) row[4];

			// Find product price on that date
			Money salePrice = priceChangeResolver.getPrice(productType, date);
			if (salePrice == null) {
				salePrice = new Money(new BigDecimal(0));
			}

			Money changeAmount = salePrice.multiply(amount);
			// All products of one transfer are summed into one INVENTORY_TRANSFER line; a missing
			// price counts as zero.
			if (map.containsKey(inventoryTransferId)) {
				// if the same transfer already exists, add to change amount
				map.get(inventoryTransferId).addToChangeAmount(changeAmount);

			} else {
				map.put(inventoryTransferId, new TradeReportLine(TradeReportLineType.INVENTORY_TRANSFER, date, changeAmount));
			}
		}


		return new ArrayList<>(map.values());
	}

	/**
	 * Create price changes and merge prices into stock value changes.
	 */
	private List<PriceChangeRecord> createPriceChangeRecords(Session session, DateTimeInterval dateInterval, PriceList priceList,
			Map<ProductType, Pair<Money, BigDecimal>> initialStockValues) {
		// Walks the interval's catalog prices, grouped by product type and in validFrom order, and
		// emits a record whenever the price differs from the previous one.
		List<PriceChangeRecord> list = new ArrayList<>();

		ProductType curentProductType = null;
		Money curentPrice = null;
		for (Object[] row : findPrices(session, dateInterval, priceList)) {
			ProductType productType = (ProductType) row[0];
			CatalogProductPrice catalogPrice = ((CatalogProductPrice) row[1]);
			Money price = includeTax ? catalogPrice.getGrossPrice() : catalogPrice.getNetPrice();
			// The product ordering of findPrices is what makes this check a reliable signal that a
			// new product type has started.
			if (curentProductType == null || !curentProductType.equals(productType)) {
				// next product type: determine its price at the start of the interval
				curentProductType = productType;

				// The starting price comes from the opening stock map if possible. Otherwise it is
				// the last price before the interval. Failing both, it is the first price inside
				// the interval, which then yields no record for that row.
				Pair<Money, BigDecimal> priceAmountPair = initialStockValues.get(curentProductType);
				if (priceAmountPair != null) {
					curentPrice = priceAmountPair.getFirst();
				} else {
					// get current price on the start of report date interval
					CatalogProductPrice productPrice = findPrice(session, dateInterval.getFromDate(), priceList, curentProductType);
					if (productPrice != null) {
						curentPrice = includeTax ? productPrice.getGrossPrice() : productPrice.getNetPrice();
					} else {
						curentPrice = price;
					}
				}
			}

			if (curentPrice != null) {
				if (!curentPrice.equals(price)) {
					if (price == null) {
						// A new price that resolves to null is recorded as zero.
						price = new Money(new BigDecimal(0));
					}
					// Records the validity date, old and new price, product type and amount
					// available at that date. Example: start 2.00 with rows 2.00 and 2.50 give one
					// record from 2.00 to 2.50.
					list.add(new PriceChangeRecord(catalogPrice.getValidFrom(),
							curentPrice, price, curentProductType,
							inventory.getAmountAvailable(productType, catalogPrice.getValidFrom())));
					curentPrice = price;
				}
			}
		}

		return list;
	}

	/**
	 * Find last valid catalog price before date.
	 *
	 * @return Found catalog price or null
	 */
	private CatalogProductPrice findPrice(Session session, Date beforeDate, PriceList priceList, ProductType productType) {
		// Orders descending by validFrom and takes the first result, i.e. the latest price valid
		// strictly before the date, or null if none exists.
		Query catalogPriceChangesQuery = session
				.createQuery("SELECT cpp\n"
						+ "FROM CatalogProductPrice cpp \n"
						+ "JOIN cpp.catalogProduct cp \n"
						+ "JOIN cp.productType pt \n"
						+ "WHERE cpp.priceList = :priceList \n"
						+ "AND pt.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' \n"
						+ "AND cpp.validFrom < :date \n"
						+ "AND pt = :productType \n"
						+ "ORDER BY cpp.validFrom DESC");
		catalogPriceChangesQuery.setParameter("priceList", priceList);
		catalogPriceChangesQuery.setParameter("date", beforeDate);
		catalogPriceChangesQuery.setParameter("productType", productType);
		List results = catalogPriceChangesQuery.list();
		return results.isEmpty() ? null : (CatalogProductPrice) results.get(0);
	}

	/**
	 * Find prices that changed in an interval
	 */
	private List<Object[]> findPrices(Session session, DateTimeInterval dateInterval, PriceList priceList) {
		// Orders by product id and then validFrom, which createPriceChangeRecords relies on. The
		// product type filter applies through the bills of material join.
		Query catalogPriceChangesQuery = session
				.createQuery("SELECT pt, cpp\n"
						+ "FROM CatalogProductPrice cpp \n"
						+ "JOIN cpp.catalogProduct cp \n"
						+ "JOIN cp.productType pt \n"
						+ "JOIN pt.billsOfMaterial bom "
						+ "WHERE cpp.priceList = :priceList \n"
						+ "AND bom.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' \n"
						+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "cpp.validFrom") + " \n"
						+ "ORDER BY pt.id, cpp.validFrom");
		catalogPriceChangesQuery.setParameter("priceList", priceList);
		DateTimeInterval.Hql.setQueryParameters(catalogPriceChangesQuery, dateInterval);
		//noinspection unchecked
		return catalogPriceChangesQuery.list();
	}

	/**
	 * Only meaningful after construction, which builds the whole list.
	 */
	public List<TradeReportLine> getReportLines() {
		return reportLines;
	}

	/**
	 * One dispatched order line with its undiscounted and discounted totals, used only inside the
	 * constructor's sale loop.
	 */
	private class TradeReportSaleLine {

		private DocumentNumber orderNumber;
		private Long orderId;
		private ProductType productType;
		private BigDecimal amount;
		private Money totalPrice;
		private Money totalDiscountedPrice;
		private Date timestamp;
		private PartySummary purchaser;

		private TradeReportSaleLine(DocumentNumber orderNumber, ProductType productType, BigDecimal amount,
				Money totalPrice, Money totalDiscountedPrice, Date timestamp, Long orderId, PartySummary purchaser) {
			this.productType = productType;
			this.amount = amount;
			this.totalPrice = totalPrice;
			this.totalDiscountedPrice = totalDiscountedPrice;
			this.timestamp = timestamp;
			this.orderNumber = orderNumber;
			this.orderId = orderId;
			this.purchaser = purchaser;
		}

		public DocumentNumber getOrderNumber() {
			return orderNumber;
		}

		public Long getOrderId() {
			return orderId;
		}

		public ProductType getProductType() {
			return productType;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public Money getTotalPrice() {
			return totalPrice;
		}

		public Money getTotalDiscountedPrice() {
			return totalDiscountedPrice;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		/**
		 * Undiscounted minus discounted total. Example: 12.00 - 10.80 = 1.20.
		 */
		public Money getDiscountAmount() {
			return totalPrice.subtract(totalDiscountedPrice);
		}

		/**
		 * Unit price before discount, the undiscounted total divided by the quantity, which is
		 * gross when includeTax is set. Example: 12.00 / 4 = 3.00. Returns null for a null or zero
		 * quantity or a null total.
		 */
		public Money getNetPrice() {
			if (amount != null && amount.compareTo(new BigDecimal(0)) != 0 && totalPrice != null) {
				return totalPrice.divide(amount);
			}
			return null;
		}

		public PartySummary getPurchaser() {
			return purchaser;
		}
	}
}
