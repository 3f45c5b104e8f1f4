/*
 * Holds one payment's time, amount and method together with the invoice, order, purchaser and
 * staff names it is linked to, all set through a single ten-argument constructor and read back
 * through getters. No method checks or converts a value, so whatever the constructor or a setter
 * receives, null included, is stored and returned as is.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;

/**
 * Mutable holder for one payment row, with the invoice, order, purchaser and staff names it
 * belongs to. Every field can be replaced after construction through its setter.
 */
public class PaymentsSummary {
    
    private Date paymentTimestamp;
    private Money paymentAmount;
    private String paymentMethod;
    private String purchaserName;
    private DocumentNumber invoiceNumber;
    /**
     * Boxed, so the constructor can leave it null; a caller that unboxes the getter's result into
     * a long then gets a NullPointerException.
     */
    private Long invoiceId;
    private DocumentNumber orderNumber;
    private Long orderId;
    private String salesAgentName;
    /**
     * Filled from the constructor's orderInitiatorName parameter; the getter and setter use the
     * field's spelling.
     */
    private String orderInitatorName;

    /**
     * Parameter order matters: each document number comes before its id, and the last two Strings,
     * sales agent then order initiator, can be swapped without a compile error.
     */
    public PaymentsSummary(Date paymentTimestamp, 
            Money paymentAmount, String paymentMethod, 
            String purchaserName, DocumentNumber invoiceNumber, 
            Long invoiceId, DocumentNumber orderNumber,
            Long orderId, String salesAgentName, String orderInitiatorName) {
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
    }

    /**
     * Returns the stored Date itself, so changing it through the returned reference changes this
     * holder too.
     */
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
     * Accepts only a primitive, so this setter cannot put null back into the field.
     */
    public void setInvoiceId(long invoiceId) {
        // The long is autoboxed to a Long before being stored.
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

    /**
     * Unlike setInvoiceId, this takes a Long and can set the id back to null.
     */
    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getSalesAgentName() {
        return salesAgentName;
    }

    public void setSalesAgentName(String salesAgentName) {
        this.salesAgentName = salesAgentName;
    }

    public String getOrderInitatorName() {
        return orderInitatorName;
    }

    /**
     * Replaces the value first given to the constructor as orderInitiatorName.
     */
    public void setOrderInitatorName(String orderInitatorName) {
        this.orderInitatorName = orderInitatorName;
    }
}
