/*
 * Builds a trade report for one inventory over a date interval. It values stock movements at
 * catalog prices from one price list, using net or gross prices as includeTax selects. The
 * constructor does all the work. It computes the opening stock value, derives price change records
 * and passes dispatched sale lines through a PriceChangeResolver. It then adds purchase, transfer
 * and inventory difference lines, merges and sorts them, and carries the running stock value from
 * line to line. The purchase, sale and catalog price queries only consider products whose bill of
 * material uses INVENTORY_BY_PRODUCT_TYPE.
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
 * All report lines are computed eagerly in the constructor, and getReportLines returns that same
 * list rather than a copy.
 */
public class TradeReportData {
	
	private DateTimeInterval dateInterval;
	private Inventory inventory;
	private PriceList priceList;
	/**
	 * The sum of price times quantity over all product types at the interval start; it becomes the
	 * stock value of the INITIAL_VALUE line.
	 */
	private Money initialStockValue;
	private List<TradeReportLine> reportLines = new ArrayList<TradeReportLine>();
	/**
	 * Created in the constructor after the price change records. The purchase, transfer and
	 * difference finders read prices through it, so they must not be called before it exists.
	 */
	private PriceChangeResolver priceChangeResolver;
	/**
	 * When true, catalog gross prices and gross order totals are used throughout; otherwise net
	 * ones are used.
	 */
	private boolean includeTax;
	/**
	 * Shared by all queries of this object; the inventory and price list are loaded into it before
	 * any query runs.
	 */
	private Session session;
		
	public TradeReportData(Session session,
			DateTimeInterval dateInterval,
			Inventory inventory,
			PriceList priceList,
			boolean includeTax) {
		
		this.dateInterval = dateInterval;
		this.session = session;
		this.includeTax = includeTax;
		
		// Loaded into the given session before the queries below, which bind these entities as
		// parameters.
		this.inventory = HibernateUtils.loadInSession(session, inventory);
	    this.priceList = HibernateUtils.loadInSession(session, priceList);
	    
	    // Order matters here: the initial values feed both the opening line and the starting
	    // prices in createPriceChangeRecords.
	    Map<ProductType, Pair<Money, BigDecimal>> initialStockValues = getInitialStockValues();
	    initialStockValue = summariseInitialValues(initialStockValues);
	    
	    // The opening line carries no change, only the stock value; the chaining loop below
	    // requires it to sort first.
	    TradeReportLine initialRecord = new TradeReportLine(TradeReportLineType.INITIAL_VALUE, dateInterval.getFromDate(), null);
	    initialRecord.setStockValue(initialStockValue);
	    reportLines.add(initialRecord);
	    
	    // The sale loop also extends this list whenever resolvePrice returns a pair, so it must
	    // stay mutable.
	    List<PriceChangeRecord> priceChangeRecords = createPriceChangeRecords(session, dateInterval, priceList, initialStockValues);
	    priceChangeResolver = new PriceChangeResolver(initialStockValues, dateInterval.getFromDate(), priceChangeRecords, this);
        
        // Sale lines come back ordered by dispatch timestamp, so the per-order running stock below
        // is reduced in dispatch order.
        List<TradeReportSaleLine> saleOrderLines = findSaleLines();
        Map<Date, TradeReportLine> POSDailyLines = new HashMap<Date, TradeReportLine>();
        // Remaining stock per order and product type after each of the order's lines is taken out
        Map<Pair<Long, ProductType>, BigDecimal> temporaryOrderStockValues = new HashMap<Pair<Long, ProductType>, BigDecimal>();
        for (TradeReportSaleLine saleLine : saleOrderLines){
            ProductType productType = saleLine.getProductType();
            BigDecimal amountOnLine = saleLine.getAmount();
            Pair<Long, ProductType> keyForTemporaryOrderStockValue = new Pair<Long, ProductType>(saleLine.getOrderId(), productType);
            
            // The first line of an order for a product type starts from the inventory's available
            // amount at that line's timestamp. Later lines of the same order subtract from that
            // running value. For example, with 10 available and two lines of 3 and 2 in one order,
            // the values passed on are 7 and then 5.
            if (!temporaryOrderStockValues.containsKey(keyForTemporaryOrderStockValue)){
                temporaryOrderStockValues.put(keyForTemporaryOrderStockValue, this.inventory.getAmountAvailable(productType, saleLine.getTimestamp()).subtract(amountOnLine));
            } else {
                temporaryOrderStockValues.put(keyForTemporaryOrderStockValue, temporaryOrderStockValues.get(keyForTemporaryOrderStockValue).subtract(amountOnLine));
            }   
             
            // The resolver receives the per-unit undiscounted price, the stock remaining after
            // this line, and the line's quantity. A non-null result is a pair of records, and both
            // become price change lines.
            Pair<PriceChangeRecord, PriceChangeRecord> priceChangeRecordsPair = priceChangeResolver.resolvePrice(productType, saleLine.getNetPrice(), saleLine.getTimestamp(), temporaryOrderStockValues.get(keyForTemporaryOrderStockValue), amountOnLine);
            if (priceChangeRecordsPair != null){
                priceChangeRecords.add(priceChangeRecordsPair.getFirst());
                priceChangeRecords.add(priceChangeRecordsPair.getSecond());
            }
            Money discountAmount = saleLine.getDiscountAmount();
            // A separate DISCOUNT line is added only when the undiscounted and discounted totals
            // differ; its value is their difference.
            if (discountAmount.getAmount().compareTo(new BigDecimal(0)) != 0) {
                reportLines.add(new TradeReportLine(TradeReportLineType.DISCOUNT, saleLine.getTimestamp(), saleLine.getOrderNumber(), saleLine.getOrderId(), discountAmount, saleLine.getPurchaser()));
            }
            
            // Sales without a purchaser are summed into one POS_SALE line per day, keyed and dated
            // by the end of that day. Sales to a known purchaser each get their own SALE line.
            if (saleLine.getPurchaser() == null) {
            	Date date = DateUtils.getEndOfTheDay(saleLine.getTimestamp());
            	if (POSDailyLines.containsKey(date)) {
            		POSDailyLines.get(date).addToChangeAmount(saleLine.getTotalDiscountedPrice());
            	} else {
                	POSDailyLines.put(date, new TradeReportLine(TradeReportLineType.POS_SALE, date, saleLine.getTotalDiscountedPrice()));
            	}
            } else {
                reportLines.add(new TradeReportLine(TradeReportLineType.SALE, saleLine.getTimestamp(), saleLine.getOrderNumber(), saleLine.getOrderId(), saleLine.getTotalDiscountedPrice(), saleLine.getPurchaser()));
            }
        }
        // Daily POS lines are added only after all sales are summed; HashMap order does not matter
        // because the list is sorted later.
        reportLines.addAll(POSDailyLines.values());
        
        // Each record, whether it came from the catalog or from the sale loop, becomes a
        // PRICE_CHANGE line whose change is the record's inventory value change.
        for (PriceChangeRecord priceChangeRecord : priceChangeRecords){
            TradeReportLine line = new TradeReportLine(TradeReportLineType.PRICE_CHANGE, priceChangeRecord.getDate(), priceChangeRecord.getInvetoryValueChange());
            line.setPriceChangeRecord(priceChangeRecord);
            reportLines.add(line);
        }
        // These three finders value quantities through priceChangeResolver, which is why they run
        // after it is built.
        reportLines.addAll(findPurchaseLines());
        reportLines.addAll(findInventoryTransfers());
        reportLines.addAll(findInventoryDifferences());

        // Merging happens before sorting, and the stock chain is computed on the merged, sorted
        // list.
        reportLines = TradeReportLinesMerger.mergeByDocuments(reportLines);
                
        // The chain below depends on the TradeReportLine ordering placing the single INITIAL_VALUE
        // line first.
        Collections.sort(reportLines);
        
        // Each line's stock value is set to the previous line's new stock value, carrying the
        // opening value through the sorted report. A list that does not start with the opening
        // line, or that has a second opening line, raises IllegalStateException.
        TradeReportLine previousLine = null;
        for (TradeReportLine line : reportLines){
            if (previousLine == null){
                if (line.getType() == TradeReportLineType.INITIAL_VALUE){
                    previousLine = line;
                    continue;
                }
                throw new IllegalStateException("Trade report lines are not sorted correctly or there is no initial stock value!");
            }
            if (line.getType() == TradeReportLineType.INITIAL_VALUE) throw new IllegalStateException("More than one initial stock value!");
            
            line.setStockValue(previousLine.getNewStockValue());
            previousLine = line;
        }
	}
	
	/**
	 * Determines initial stock values by product type of treated inventory.
	 */
	private Map<ProductType, Pair<Money, BigDecimal>> getInitialStockValues() {
		
		Map<ProductType, Pair<Money,BigDecimal>> map = new HashMap<ProductType, Pair<Money, BigDecimal>>();
		
		Date date = dateInterval.getFromDate();
		// Sums event amounts before the interval start per product type, counting only events
		// after that product's latest revision event before the start. If no revision event
		// exists, the 1900-01-01 default lets all earlier events count. Revision events are
		// shifted by one microsecond, so the latest revision event itself passes the strict
		// comparison while ordinary events at that same timestamp do not.
		Query quantitiesQuery = session.createQuery(
                "SELECT ie.productType.id, SUM(ie.amount) " +
                "FROM InventoryEvent ie " +
                "WHERE ie.inventory.id = :inventoryId " +
                "AND ie.timestamp < :date " + 
                "AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (" + 
                    "SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01') " +
                    "FROM InventoryEventTable ie1 " +
                    "WHERE ie1.inventory.id = ie.inventory.id " +
                    "AND ie1.productType.id = ie.productType.id " + 
                    "AND ie1.timestamp < :date " + 
                    "AND ie1.inventoryRevision.id IS NOT NULL) " +
                "GROUP BY ie.productType.id");
		
		quantitiesQuery.setParameter("inventoryId", inventory.getId());
		quantitiesQuery.setParameter("date", date);
		Map<Long, BigDecimal> quantities = new HashMap<Long, BigDecimal>();		
		// Each row is a product type id and its summed amount; a product with no qualifying events
		// has no row and therefore no entry in the result.
		for (Object o : quantitiesQuery.list()){				
			Object[] row = (Object[]) o;
			quantities.put((Long)row[0], (BigDecimal) row[1]);
		}
		// Product types for all ids found above are loaded in one query.
		Query productsQuery = session.createQuery("SELECT pt FROM ProductType pt WHERE pt.id IN " + HqlUtils.buildInClause(quantities.keySet()));
		for (Object o : productsQuery.list()){
			ProductType productType = (ProductType) o;
			Money productPrice = getProductPrice(productType, date);
			
			// A missing catalog price becomes zero, so every value in the map has a non-null
			// price.
			map.put(productType, new Pair<Money, BigDecimal>(productPrice == null ? new Money(BigDecimal.ZERO) : productPrice , quantities.get(productType.getId())));
			
		}
		
		return map;
	}
	
	/**
	 * Finds product price valid on the given date.
	 */
	public Money getProductPrice(ProductType productType, Date date) {
		// Only the first catalog product of the type is consulted. Null is returned when that
		// product is missing or has no price in priceList at the date.
		CatalogProduct catalogProduct = productType.getFirstCatalogProduct();
		if (catalogProduct == null) return null;
		CatalogProductPrice catalogProductPrice = catalogProduct.getPrice(priceList, date);
		if (catalogProductPrice == null) return null;
		return includeTax ? catalogProductPrice.getGrossPrice() : catalogProductPrice.getNetPrice();
	}
	
	/**
	 * Adds price times quantity over all product types. For example, price 2.50 with quantity 4
	 * plus price 1.00 with quantity 3 gives 13.00. An empty map gives zero.
	 */
	private Money summariseInitialValues(Map<ProductType, Pair<Money,BigDecimal>> initialValues) {
        Money sum = new Money(BigDecimal.ZERO);
	    for (Pair<Money,BigDecimal> value : initialValues.values()){
             if (value.getFirst() != null) sum = sum.add(value.getFirst().multiply(value.getSecond()));
	    }
	    return sum;
	}
	
	private List<TradeReportLine> findPurchaseLines(){
        // Returns one row per receipt order line in the interval, for this inventory and products
        // kept by product type, ordered by document timestamp.
        Query query = session.createQuery(
                "SELECT pt, ol.quantity.amount, o.number, rd.documentTimestamp, o.id " +
                "FROM ReceiptEvent re " +
                "JOIN re.receiptDocument rd " +
                "JOIN re.orderLines ol " +
                "JOIN ol.productType pt " +
                "JOIN pt.billsOfMaterial bom " +    
                "JOIN ol.order o " +
                "WHERE ol.inventory = :inventory " +
                "AND bom.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' " + 
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "rd.documentTimestamp") + 
                " ORDER BY rd.documentTimestamp");
        
        query.setParameter("inventory", inventory);
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        
        ArrayList<TradeReportLine> list = new ArrayList<TradeReportLine>();
        
        for (Iterator itt = query.iterate(); itt.hasNext();){
            Object[] row = (Object[]) itt.next();
            ProductType productType = (ProductType)row[0];
            Date dateReceived = (Date) row[3];
            
            // Received quantities are valued at the resolver's price on the receipt date, or zero
            // when it has none. For example, 4 units at 2.50 give a PURCHASE change of 10.00.
            Money salePrice = priceChangeResolver.getPrice(productType, dateReceived);
            if (salePrice == null) {salePrice = new Money(new BigDecimal(0));}
            
            // Row columns are: 0 product type, 1 quantity, 2 order number, 3 document timestamp, 4
            // order id.
            list.add(new TradeReportLine(TradeReportLineType.PURCHASE, dateReceived, (DocumentNumber) row[2], (Long) row[4], salePrice.multiply((BigDecimal)row[1])));
        }

		return list;
	}

	private List<TradeReportSaleLine> findSaleLines(){
		
		// Columns 2 and 3 are the line totals with both discounts and without discounts, gross or
		// net as includeTax selects. The LEFT OUTER JOIN keeps sales with no purchaser, which the
		// constructor treats as POS sales. Cancelled orders are excluded.
		Query saleLinesQuery = session.createQuery(
				"SELECT pt, so.number, " +
	            (includeTax ? OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") : OrderLine.Hql.netTotalWithBothDiscounts("o", "ol")) + ", " + 
	            (includeTax ? OrderLine.Hql.grossTotalWithoutDiscounts("o", "ol") : OrderLine.Hql.netTotalWithoutDiscounts("o", "ol")) + ", " + 
	    
		        "de.timestamp, ol.quantity.amount, so.id, p " + 
		        "FROM DispatchEvent de, SalesOrder so " +
		        "JOIN de.orderLines ol " +
		        "JOIN ol.order o " +
		        "JOIN ol.productType pt " +
		        "JOIN pt.billsOfMaterial bom " + 
		        "LEFT OUTER JOIN so.purchaser p " +
		        "WHERE ol.inventory = :inventory " +
		        "AND o.status <> 'CANCELLED' " +
		        "AND o = so " + 
		        "AND bom.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' " +
                    DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "de.timestamp") + 
                    " ORDER BY de.timestamp");
		
		saleLinesQuery.setParameter("inventory", inventory);
		DateTimeInterval.Hql.setQueryParameters(saleLinesQuery, dateInterval);
		
		List<TradeReportSaleLine> list = new ArrayList<TradeReportSaleLine>();
		
		for (Iterator itt = saleLinesQuery.iterate(); itt.hasNext();){
			Object[] row = (Object[]) itt.next();
			
			// Column 3, the undiscounted total, becomes totalPrice and column 2 becomes
			// totalDiscountedPrice; swapping them would flip the sign of every discount.
			list.add(new TradeReportSaleLine((DocumentNumber)row[1], (ProductType)row[0], (BigDecimal)row[5], new Money((BigDecimal)row[3]), new Money((BigDecimal)row[2]), (Date)row[4], (Long) row[6], (PartySummary)row[7]));
				
		}
		
		return list;
    }
	
	private List<TradeReportLine> findInventoryDifferences(){
	    
	    // Selects revision events in the interval whose revisions have no consumption orders. The
	    // third column sums get_inventory_amount for the product at the event time, grouped by
	    // product, event amount and timestamp.
	    Query query = session.createQuery(
	            "SELECT pt, ie.amount, SUM(get_inventory_amount(pt.id, ie.timestamp)), ie.timestamp " +
	            "FROM InventoryEvent ie JOIN ie.inventoryRevision ir " +
	            "JOIN ie.productType pt " +
	            "WHERE ie.inventory = :inventory " + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "ie.timestamp") + 
	            "AND ie.inventoryRevision IS NOT NULL " + 
	            "AND size(ir.consumptionOrders) = 0 " +
	            "GROUP BY pt, ie.amount, ie.timestamp");
	    
	    query.setParameter("inventory", inventory);
	    DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
	    
	    Iterator itt = query.iterate();
	    Map<Date, TradeReportLine> map = new HashMap<Date, TradeReportLine>();
	    while (itt.hasNext()) {
	        Object row[] = (Object[]) itt.next();
	        ProductType productType = (ProductType) row[0];
	        Date date = (Date) row[3];
	        Money salePrice = priceChangeResolver.getPrice(productType, date);
	        // The difference is the event amount minus that summed value. Zero differences and
	        // products without a resolver price are skipped, whereas purchases and transfers fall
	        // back to a zero price.
	        BigDecimal changeAmount = ((BigDecimal)row[1]).subtract((BigDecimal)row[2]);
	        if (changeAmount.compareTo(new BigDecimal(0)) != 0 && salePrice != null) {
	            Money changeValue = salePrice.multiply(changeAmount);
	            // All products counted at the same timestamp are summed into one
	            // INVETORY_DIFFERENCE line for that date.
	            if (map.containsKey(date)) {
	                map.get(date).addToChangeAmount(changeValue);
	            } else {
	                map.put(date, new TradeReportLine(TradeReportLineType.INVETORY_DIFFERENCE, date, changeValue));
	            }
	        }
	    }
	    return new ArrayList<TradeReportLine>(map.values());
	}
	
	private List<TradeReportLine> findInventoryTransfers(){
	    
	    // Sums transfer line amounts per transfer, product type and destination, for transfers
	    // into or out of this inventory within the interval.
	    Query query = session.createQuery(
	            "SELECT it.timestamp, pt, toi, " + 
	            "SUM(itl.amount), it.id " + 
	            "FROM InventoryTransferLine itl " +
	            "JOIN itl.productType pt " +
	            "JOIN itl.inventoryTransfer it " + 
	            "JOIN it.to toi " + 
	            "JOIN it.from fromi " +
	            "WHERE (toi = :inventory OR fromi = :inventory) " +
	            DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "it.timestamp") +  
	            " GROUP BY it.timestamp, pt, toi, it.id " + 
	            "ORDER BY it.timestamp");
	    
	    query.setParameter("inventory", inventory);
	    DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
	    
	    Map<Long, TradeReportLine> map = new HashMap<Long, TradeReportLine>();
	    
	    for (Iterator itt = query.iterate(); itt.hasNext();) {
	        Object[] row = (Object[]) itt.next(); 
	        BigDecimal amount = (BigDecimal) row[3];
	        // Amounts stay positive when this inventory is the destination and are negated
	        // otherwise. For example, 3 units sent out at price 2.00 give a change of -6.00.
	        if (!row[2].equals(inventory)) {
	            amount = amount.negate();
	        }
	        
	        ProductType productType = (ProductType) row[1];
	        Date date = (Date) row[0];
	        Long inventoryTransferId = (Long) row[4];
	        
	        Money salePrice = priceChangeResolver.getPrice(productType, date);
	        if (salePrice == null) {salePrice = new Money(new BigDecimal(0));}
	        
	        Money changeAmount = salePrice.multiply(amount);
	        
	        // Produces one INVENTORY_TRANSFER line per transfer id, summing the values of all its
	        // product types and dated by the transfer timestamp.
	        if (map.containsKey(inventoryTransferId)) {
	            map.get(inventoryTransferId).addToChangeAmount(changeAmount);
	        } else {
	            map.put(inventoryTransferId, new TradeReportLine(TradeReportLineType.INVENTORY_TRANSFER, date, changeAmount));
	        }
	    }
	    
	    return new ArrayList<TradeReportLine>(map.values());
	}
	
	private List<PriceChangeRecord> createPriceChangeRecords(Session session,DateTimeInterval dateInterval, PriceList priceList, Map<ProductType, Pair<Money, BigDecimal>> initialStockValues) {
		    
	    List<PriceChangeRecord> list = new ArrayList<PriceChangeRecord>();
	    ProductType curentProductType = null;
	    Money curentPrice = null;
	    
	    // Relies on findPrices ordering rows by product type id and then validFrom. A change of
	    // product type starts a new run, and within a run prices are compared in date order.
	    for (Object row[] : findPrices(session, dateInterval, priceList)) {
	        ProductType productType = (ProductType) row[0];
	        CatalogProductPrice catalogPrice = (CatalogProductPrice) row[1];
	        Money price = includeTax ? catalogPrice.getGrossPrice() : catalogPrice.getNetPrice();
	        	        
            // A product's starting price is its opening price from initialStockValues. Failing
            // that, it is the latest catalog price before the interval, and failing that, the
            // first price in the interval itself, which then produces no record for that first
            // price.
            if (curentProductType == null || !curentProductType.equals(productType)) {
                curentProductType = productType;
                Pair<Money, BigDecimal> priceAmountPair = initialStockValues.get(curentProductType);
                if (priceAmountPair != null) {
                    curentPrice = priceAmountPair.getFirst();
                } else {
                    CatalogProductPrice productPrice = findPrice(session, dateInterval.getFromDate(), priceList, curentProductType);
                    if (productPrice != null) {
                        curentPrice = includeTax ? productPrice.getGrossPrice() : productPrice.getNetPrice();
                    } else {
                        curentPrice = price;
                    }
                }
	        }
	        
	        // A record is written only when the price differs from the current one, and the
	        // current price then moves on. For example, a start of 5 followed by prices 5 and 6
	        // yields one record from 5 to 6 at the second price's validFrom. The record also
	        // stores the amount available at that moment.
	        if (curentPrice != null && !curentPrice.equals(price)) {
	            if (price == null) {price = new Money(new BigDecimal(0));}
	            list.add(new PriceChangeRecord(catalogPrice.getValidFrom(), curentPrice, price, curentProductType, inventory.getAmountAvailable(productType, catalogPrice.getValidFrom())));
	            curentPrice = price;
	        }	        
	    }
	    
	    return list;	    
	}
	
	/**
	 * Returns the newest price for the product in priceList that is valid strictly before
	 * beforeDate, or null when there is none.
	 */
	private CatalogProductPrice findPrice(Session session, Date beforeDate, PriceList priceList, ProductType productType) {
        Query catalogPriceChangesQuery = session.createQuery(
                "SELECT cpp " +
                "FROM CatalogProductPrice cpp " + 
                "JOIN cpp.catalogProduct cp " +
                "JOIN cp.productType pt " +
                "JOIN pt.billsOfMaterial bom " + 
                "WHERE cpp.priceList = :priceList " + 
                "AND bom.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' " +
                "AND cpp.validFrom < :date " + 
                "AND pt = :productType " + 
                "ORDER BY cpp.validFrom DESC");
        
        catalogPriceChangesQuery.setParameter("priceList", priceList);
        catalogPriceChangesQuery.setParameter("date", beforeDate);
        catalogPriceChangesQuery.setParameter("productType", productType);   
        
        List results = catalogPriceChangesQuery.list();
        return results.isEmpty() ? null : (CatalogProductPrice) results.get(0);
	}
		
	/**
	 * Returns product type and catalog price pairs for prices starting within the interval,
	 * ordered by product type id and then validFrom, an order that createPriceChangeRecords
	 * depends on.
	 */
	private List<Object[]> findPrices(Session session, DateTimeInterval dateInterval, PriceList priceList) {
	    Query catalogPriceChangesQuery = session.createQuery(
                "SELECT pt, cpp " +
                "FROM CatalogProductPrice cpp " + 
                "JOIN cpp.catalogProduct cp " +
                "JOIN cp.productType pt " +
                "JOIN pt.billsOfMaterial bom " + 
                "WHERE cpp.priceList = :priceList " + 
                "AND bom.inventoryKeepingMethod = 'INVENTORY_BY_PRODUCT_TYPE' " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "cpp.validFrom") + 
                " ORDER BY pt.id, cpp.validFrom");
	    
        catalogPriceChangesQuery.setParameter("priceList", priceList);
        DateTimeInterval.Hql.setQueryParameters(catalogPriceChangesQuery, dateInterval);
        
        return catalogPriceChangesQuery.list();
	}

	public List<TradeReportLine> getReportLines() {
		return reportLines;
	}
	
	/**
	 * Holds one dispatched order line as read by findSaleLines, with totals already on the gross
	 * or net basis chosen by includeTax.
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
		
		private TradeReportSaleLine(DocumentNumber orderNumber,ProductType productType, BigDecimal amount, Money totalPrice, Money totalDiscountedPrice, Date timestamp, Long orderId, PartySummary purchaser) {
			this.productType = productType;
			this.amount = amount;
			this.totalPrice = totalPrice;
			this.totalDiscountedPrice = totalDiscountedPrice;
			this.timestamp = timestamp;
			this.orderNumber = orderNumber;
			this.orderId = orderId;
			this.purchaser = purchaser;
		}
		
		public DocumentNumber getOrderNumber(){
			return orderNumber;
		}
		
		public Long getOrderId(){
		    return orderId;
		}

		public ProductType getProductType() {
			return productType;
		}
		
		public Money getTotalPrice(){
		    return totalPrice;
		}
		
		public Money getTotalDiscountedPrice(){
            return totalDiscountedPrice;
        }

		public Date getTimestamp() {
			return timestamp;
		}
		
		/**
		 * Positive when discounts reduced the line; zero means the constructor adds no DISCOUNT
		 * line.
		 */
		public Money getDiscountAmount(){
		    return totalPrice.subtract(totalDiscountedPrice);
		}
		
		/**
		 * Per-unit price before discounts, computed as totalPrice divided by amount; for example,
		 * a total of 12.00 over 4 units gives 3.00. Returns null when amount is null or zero, or
		 * when totalPrice is null.
		 */
		public Money getNetPrice(){
			return (amount != null && amount.compareTo(new BigDecimal(0)) != 0 && totalPrice != null ? totalPrice.divide(amount) : null);
		}

		public PartySummary getPurchaser() {
			return purchaser;
		}

		public BigDecimal getAmount() {
			return amount;
		}
	}
}
