/*
 * Gathers one delivered invoice for statistics: its number, gross total, timestamp, user id and
 * optional purchaser, plus a list of payments. The constructor records the first payment, and
 * addPayment appends each further payment for the same invoice. The purchaser getters return empty
 * values when no purchaser is set, and getPaymentMethodNames joins the method names of all
 * recorded payments.
 */
package si.quasara.blagajna.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.common.util.StringUtils;

public class DeliveredInvoiceSummary {
    
    /**
     * Kept in the order the payments are added; getPayments returns this live list.
     */
    private List<PaymentSummary> payments = new ArrayList<PaymentSummary>();
    private Long userId;
    private DocumentNumber invoiceNumber;
    private Money invoiceGrossTotal;
    private Date invoiceTimestamp; 
    private PartySummary purchaser;

    public DeliveredInvoiceSummary(Money paid,
            Long paymentMethodId,
            String paymentMethodName,
            Long userId,
            DocumentNumber invoiceNumber,
            Money invoiceGrossTotal,
            Date invoiceTimestamp,
            PartySummary purchaser) {
        this.userId = userId;
        this.invoiceNumber = invoiceNumber;
        this.invoiceGrossTotal = invoiceGrossTotal;
        this.invoiceTimestamp = invoiceTimestamp;
        this.purchaser = purchaser;
        // Every summary starts with the payment passed to the constructor, so the list is never
        // empty.
        addPayment(paid, paymentMethodId, paymentMethodName);
    }
    
    public void addPayment(Money paid,
            Long paymentMethodId,
            String paymentMethodName){
        payments.add(new PaymentSummary(paid, paymentMethodId, paymentMethodName));
    }
    
    public List<PaymentSummary> getPayments() {
        return payments;
    }

    //
    // delgation methods
    //
    
    public Long getUserId(){
        return userId;
    }

    public DocumentNumber getInvoiceNumber() {
        return invoiceNumber;
    }

    public Money getInvoiceGrossTotal() {
        return invoiceGrossTotal;
    }

    public Date getInvoiceTimestamp() {
        return invoiceTimestamp;
    }

    public String getPurchaserName(){
        return  hasPurchaser() ? purchaser.getName() : "";
    }
    public String getPurchaserAddress(){
        // An address is returned only when both the purchaser and its geographic address are
        // present; otherwise the result is an empty string.
        return  hasPurchaser() && purchaser.getGeographicAddress() != null ? purchaser.getGeographicAddress().getFullAddress(false) : "";
    }
    public Set<PhoneNumber> getPurchaserPhoneNumbers(){
        // Without a purchaser the result is an immutable empty set; otherwise it is the phone
        // numbers of the purchaser's party.
        return  hasPurchaser() ? purchaser.getParty().getPhoneNumbers() : Collections.<PhoneNumber>emptySet();
    }
    
    public boolean hasPurchaser(){
        return purchaser != null;
    }

    public String getPaymentMethodNames() {
        // StringUtils.build reads the methodName property of each payment and joins the values
        // with ", ".
        return StringUtils.build(payments, ", ", ", ", "methodName");
    }
    
    //
    // inner class
    //

    public class PaymentSummary {

        /**
         * PaymentSummary is a non-static inner class, so each instance also keeps a reference to
         * the summary that created it.
         */
        private Money paid;
        private Long methodId;
        private String methodName;

        public PaymentSummary(Money paid,
                Long methodId,
                String methodName) {
            this.paid = paid;
            this.methodId = methodId;
            this.methodName = methodName;
        }

        /**
         * @return the paid
         */
        public Money getPaid() {
            return this.paid;
        }

        /**
         * @return the methodId
         */
        public Long getMethodId() {
            return this.methodId;
        }

        /**
         * @return the methodName
         */
        public String getMethodName() {
            return this.methodName;
        }

    }

}
