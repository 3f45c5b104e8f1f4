/*
 * Read-only row for a card event listing, filled from constructor values and then given its
 * running balances and document description through setters. The signed monetary and point changes
 * are split into separate credit and debit columns, so each non-null change shows in exactly one
 * of them. getDataObject turns the row back into the CardEvent entity by id when the full object
 * is needed.
 */
package si.quasara.blagajna.card.plugin;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.DataSummary;
import si.quasara.common.util.StringUtils;

public class CardEventSummary implements DataSummary<CardEvent> {

    private long id;
    private Long orderId;
    private SalesOrderType salesOrderType;
    private DocumentNumber salesOrderNumber;
    private Money salesOrderGrossTotal;
    private Date date;
    private Money monetaryChange;
    private Money monetaryBalance;
    private BigDecimal pointChange;
    private BigDecimal pointBalance;
    private String documentDescription;
    private String userDescription;
    private PaymentMethod paymentMethod;
    
    /**
     * monetaryBalance, pointBalance and documentDescription are not set here and stay null until
     * their setters are called.
     */
    public CardEventSummary(long id, Long orderId, SalesOrderType salesOrderType, DocumentNumber salesOrderNumber, Money salesOrderGrossTotal, Date date, Money monetaryChange, BigDecimal pointChange, String userDescription, PaymentMethod paymentMethod) {
        this.id = id;
        this.orderId = orderId;
        this.salesOrderType = salesOrderType;
        this.salesOrderNumber = salesOrderNumber;
        this.salesOrderGrossTotal = salesOrderGrossTotal;
        this.date = date;
        this.monetaryChange = monetaryChange;
        this.pointChange = pointChange;
        this.userDescription = userDescription;
        this.paymentMethod = paymentMethod;
    }

    public Long getOrderId() {
        return orderId;
    }

    public Date getDate() {
        return date;
    }

    public Money getMonetaryChange() {
        return monetaryChange;
    }

    public void setMonetaryChange(Money monetaryChange) {
        this.monetaryChange = monetaryChange;
    }

    public void setMonetaryBalance(Money monetaryBalance) {
        this.monetaryBalance = monetaryBalance;
    }
    
    public void setPointBalance(BigDecimal pointBalance) {
        this.pointBalance = pointBalance;
    }

    public void setDocumentDescription(String documentDescription) {
        this.documentDescription = documentDescription;
    }

    /**
     * Because && binds tighter than ||, a change counts as credit when it is positive and the
     * order total is positive or missing, or when no order is attached at all. Example: +10 with
     * order total -10 is not credit, and getMonetaryDebit shows it as -10; -5 with orderId null is
     * credit -5.
     */
    public Money getMonetaryCredit() {
        if(monetaryChange == null) {
            return null;
        }
        boolean salesOrderTotalPositive = salesOrderGrossTotal == null || salesOrderGrossTotal.isPositive();
        return monetaryChange.isPositive() && salesOrderTotalPositive || orderId == null ? monetaryChange : null;
    }

    /**
     * Debit is the negated change whenever getMonetaryCredit rejects it. Example: a -5 change on
     * an order with a positive total is shown as debit 5.
     */
    public Money getMonetaryDebit() {
        return getMonetaryCredit() == null && monetaryChange != null ? monetaryChange.negate() : null;
    }

    public Money getMonetaryBalance() {
        return monetaryBalance;
    }

    public BigDecimal getPointChange() {
        return pointChange;
    }
    
    /**
     * Only a signum of 1 counts as credit; zero and negative changes go to getPointDebit.
     */
    public BigDecimal getPointCredit() {
        return pointChange != null && pointChange.signum() == 1 ? pointChange : null;
    }
    
    /**
     * Negating turns a spend into a positive debit, for example -3 becomes 3, and a zero change
     * shows as debit 0.
     */
    public BigDecimal getPointDebit() {
        return pointChange != null && pointChange.signum() != 1 ? pointChange.negate() : null;
    }
    
    public BigDecimal getPointBalance() {
        return pointBalance;
    }

    /**
     * An explicit description wins. Otherwise the order type's short localized document name is
     * used, or "" when the type has no document type. With no description and no type, the stored
     * empty or null value is returned.
     */
    public String getDocumentDescription() {
        if(StringUtils.isEmptyOrNull(documentDescription) && salesOrderType != null) {
            DocumentType documentType = SalesOrder.getDocumentType(salesOrderType);
            return documentType != null ? documentType.toShortLocalizedString() : "";
        } else {
            return documentDescription;
        }
    }

    public String getUserDescription() {
        return userDescription;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public long getId() {
        return id;
    }

    public SalesOrderType getSalesOrderType() {
        return salesOrderType;
    }

    public DocumentNumber getSalesOrderNumber() {
        return salesOrderNumber;
    }

    public Money getSalesOrderGrossTotal() {
        return salesOrderGrossTotal;
    }

    /**
     * Session.load may return an uninitialised proxy without querying, so a missing row only fails
     * when the proxy is first accessed.
     */
    public CardEvent getDataObject(Session session) {
        return (CardEvent)session.load(CardEvent.class, id);
    }

    public Class<CardEvent> getDataClass() {
        return CardEvent.class;
    }

    public void update(CardEvent data) {
    }

}
