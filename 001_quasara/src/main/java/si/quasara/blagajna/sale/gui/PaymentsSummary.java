/*
 * Holds one row of the payments list: the timestamp, amount and method of a payment together with
 * the invoice, order, purchaser, sales agent, order initiator and organization unit it belongs to.
 * Instances are created by the HQL constructor expression in PaymentsFilterForm and read through
 * their getters by the payments table columns.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class PaymentsSummary {
    /**
     * Date and time of the accepted payment; the payments query orders by it within each
     * organization unit.
     */
    private Date paymentTimestamp;
    private Money paymentAmount;
    private String paymentMethod;
    private String purchaserName;
    private DocumentNumber invoiceNumber;
    private Long invoiceId;
    private DocumentNumber orderNumber;
    private Long orderId;
    private String salesAgentName;
    private String orderInitatorName;
    /**
     * Final with no setter, so it is set only by the constructor.
     */
    private final String orgUnitName;

    /**
     * Parameter order and types must match the select list of the payments query, which passes its
     * columns positionally; invoice and order values, ids included, come from left joins and can
     * be null.
     */
    public PaymentsSummary(Date paymentTimestamp, Money paymentAmount, String paymentMethod, String purchaserName, DocumentNumber invoiceNumber, Long invoiceId, DocumentNumber orderNumber, Long orderId, String salesAgentName, String orderInitiatorName, String orgUnitName) {
        this.paymentTimestamp = paymentTimestamp;
        this.paymentAmount = paymentAmount;
        this.paymentMethod = paymentMethod;
        this.purchaserName = purchaserName;
        this.invoiceNumber = invoiceNumber;
        this.invoiceId = invoiceId;
        this.orderNumber = orderNumber;
        this.orderId = orderId;
        this.salesAgentName = salesAgentName;
        this.orderInitatorName = orderInitiatorName;
        this.orgUnitName = orgUnitName;
    }

    public Date getPaymentTimestamp() {
        return paymentTimestamp;
    }

    public void setPaymentTimestamp(Date paymentTimestamp) {
        this.paymentTimestamp = paymentTimestamp;
    }

    public Money getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(Money paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public void setPurchaserName(String purchaserName) {
        this.purchaserName = purchaserName;
    }

    public DocumentNumber getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(DocumentNumber invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    /**
     * Takes a primitive long, unlike the Long field and getter, so null cannot be passed here.
     */
    public void setInvoiceId(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public DocumentNumber getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(DocumentNumber orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getSalesAgentName() {
        return salesAgentName;
    }

    public void setSalesAgentName(String salesAgentName) {
        this.salesAgentName = salesAgentName;
    }

    /**
     * The property path "orderInitatorName" in the payments table columns resolves to this getter,
     * so its spelling must stay as is.
     */
    public String getOrderInitatorName() {
        return orderInitatorName;
    }

    public void setOrderInitatorName(String orderInitatorName) {
        this.orderInitatorName = orderInitatorName;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }
}
