/*
 * Holds one row of a trade report: a dated change in stock value, tied to an order id and number
 * when it comes from a document, with an optional purchaser and price change record. The change
 * amount is stored unsigned, and the type decides its sign: decreasing types subtract it as sales,
 * and all other types add it as purchases. A caller sets the opening stockValue before asking for
 * the resulting value. Rows sort by audit timestamp, then by type, and TradeReportLinesMerger sums
 * rows of the same order and type through equals, hashCode and addToChangeAmount.
 */
package si.quasara.blagajna.inventory.data;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;

public class TradeReportLine implements Comparable<TradeReportLine> {
    private TradeReportLineType type;
    private Date inventoryAuditTimestamp;
    private Date tradeReportTimestamp;
    private DocumentNumber orderNumber;
    private Long orderId;
    private Money changeAmount;
    /**
     * Stock value before this row's change; every constructor leaves it null, so setStockValue
     * must run before getNewStockValue.
     */
    private Money stockValue;
    private PartySummary purchaser;
    private PriceChangeRecord priceChangeRecord;

    /**
     * TradeReportLinesMerger uses this to build a lookup key whose orderId and type it fills in by
     * reflection; the other fields stay null, so two such keys are equal exactly when those two
     * match.
     */
    public TradeReportLine() {
    }

    public TradeReportLine(TradeReportLineType type, Date inventoryAuditTimestamp, Money changeAmount) {
        this(type, inventoryAuditTimestamp, null, null, changeAmount);
    }

    public TradeReportLine(TradeReportLineType type, Date inventoryAuditTimestamp, DocumentNumber orderNumber,
                           Long orderId, Money changeAmount) {
        this(type, inventoryAuditTimestamp, null, orderNumber, orderId, changeAmount, null);
    }

    public TradeReportLine(TradeReportLineType type, Date inventoryAuditTimestamp, DocumentNumber orderNumber,
                           Long orderId, Money changeAmount, PartySummary purchaser) {
        this(type, inventoryAuditTimestamp, null, orderNumber, orderId, changeAmount, purchaser);
    }

    public TradeReportLine(TradeReportLineType type, Date inventoryAuditTimestamp, Date tradeReportTimestamp,
                           DocumentNumber orderNumber, Long orderId, Money changeAmount, PartySummary purchaser) {
        this.type = type;
        this.inventoryAuditTimestamp = inventoryAuditTimestamp;
        // May be null; getTradeReportTimestamp then returns the audit timestamp instead.
        this.tradeReportTimestamp = tradeReportTimestamp;
        this.orderNumber = orderNumber;
        this.orderId = orderId;
        this.changeAmount = changeAmount;
        this.purchaser = purchaser;
    }

    public void setStockValue(Money stockValue) {
        this.stockValue = stockValue;
    }

    /**
     * Changes this row in place and needs a non-null changeAmount; the merger folds rows with an
     * equal key into the first row seen for that key this way.
     */
    public void addToChangeAmount(Money addValue) {
        changeAmount = changeAmount.add(addValue);
    }

    /**
     * Example: stockValue 100 with a SALE of 30 gives 70, and with a PURCHASE of 30 gives 130.
     */
    public Money getNewStockValue() {
        return stockValue.add(getSignedChangeAmount());
    }

    public PriceChangeRecord getPriceChangeRecord() {
        return priceChangeRecord;
    }

    public void setPriceChangeRecord(PriceChangeRecord priceChangeRecord) {
        this.priceChangeRecord = priceChangeRecord;
    }

    public TradeReportLineType getType() {
        return type;
    }

    public PartySummary getPurchaser() {
        return purchaser;
    }

    public Date getInventoryAuditTimestamp() {
        return inventoryAuditTimestamp;
    }

    public Date getTradeReportTimestamp() {
        return tradeReportTimestamp == null ? getInventoryAuditTimestamp() : tradeReportTimestamp;
    }

    public DocumentNumber getOrderNumber() {
        return orderNumber;
    }

    public Long getOrderId() {
        return orderId;
    }

    public Money getChangeAmount() {
        return changeAmount;
    }

    private Money getSignedChangeAmount() {
        return getType().isDecreasingValue() ? changeAmount.negate() : changeAmount;
    }

    /**
     * Exactly one of getPurchaseAmount and getSaleAmount returns the change amount and the other
     * returns null, so a row fills only one column.
     */
    public Money getPurchaseAmount() {
        return getType().isDecreasingValue() ? null : changeAmount;
    }

    public Money getSaleAmount() {
        return getType().isDecreasingValue() ? changeAmount : null;
    }

    /**
     * Loads the order through the given Hibernate session by orderId, so it only makes sense for
     * rows built with an order id.
     */
    public Order getOrder(Session session) {
        return (Order) session.load(Order.class, orderId);
    }

    @Override
    public int compareTo(TradeReportLine o) {
        // Both rows need a non-null audit timestamp; rows at the same instant fall back to the
        // enum's declaration order, so INITIAL_VALUE sorts before PRICE_CHANGE and SALE.
        int dateComparer = getInventoryAuditTimestamp().compareTo(o.getInventoryAuditTimestamp());
        if (dateComparer == 0) {
            return getType().compareTo(o.getType());
        }
        return dateComparer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TradeReportLine)) return false;

        TradeReportLine that = (TradeReportLine) o;

        if (changeAmount != null ? !changeAmount.equals(that.changeAmount) : that.changeAmount != null) return false;
        if (inventoryAuditTimestamp != null ? !inventoryAuditTimestamp.equals(that.inventoryAuditTimestamp) : that.inventoryAuditTimestamp != null)
            return false;
        if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) return false;
        if (orderNumber != null ? !orderNumber.equals(that.orderNumber) : that.orderNumber != null) return false;
        if (priceChangeRecord != null ? !priceChangeRecord.equals(that.priceChangeRecord) : that.priceChangeRecord != null)
            return false;
        if (purchaser != null ? !purchaser.equals(that.purchaser) : that.purchaser != null) return false;
        if (stockValue != null ? !stockValue.equals(that.stockValue) : that.stockValue != null) return false;
        if (tradeReportTimestamp != null ? !tradeReportTimestamp.equals(that.tradeReportTimestamp) : that.tradeReportTimestamp != null)
            return false;
        if (type != that.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // type is dereferenced directly, so hashCode needs a non-null type, while equals accepts a
        // null one.
        int result = type.hashCode();
        result = 31 * result + (inventoryAuditTimestamp != null ? inventoryAuditTimestamp.hashCode() : 0);
        result = 31 * result + (tradeReportTimestamp != null ? tradeReportTimestamp.hashCode() : 0);
        result = 31 * result + (orderNumber != null ? orderNumber.hashCode() : 0);
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (changeAmount != null ? changeAmount.hashCode() : 0);
        result = 31 * result + (stockValue != null ? stockValue.hashCode() : 0);
        result = 31 * result + (purchaser != null ? purchaser.hashCode() : 0);
        result = 31 * result + (priceChangeRecord != null ? priceChangeRecord.hashCode() : 0);
        return result;
    }
}
