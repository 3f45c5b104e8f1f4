/*
 * Holds one payment on a delivered invoice together with the invoice's number, gross total and
 * timestamp and the purchaser as a PartySummary. Fields are set once by a constructor and only
 * read through getters, with no setters. The seven-argument constructor delegates to the
 * eight-argument one with a null user id, so such objects return null from getUserId.
 */
package si.quasara.blagajna.statistics;

import java.util.Date;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;

public class DeliveredInvoiceWithPurchaserSummary {

    private Money paid;

    private Long paymentMethodId;

    private String paymentMethodName;

    /**
     * Null whenever the object was built through the constructor that takes no user id.
     */
    private Long userId;

    private DocumentNumber invoiceNumber;

    private Money invoiceGrossTotal;

    private Date invoiceTimestamp;

    private PartySummary purchaser;

    /**
     * Passes null as userId and every other argument unchanged, in the same order.
     */
    public DeliveredInvoiceWithPurchaserSummary(Money paid, Long paymentMethodId, String paymentMethodName, DocumentNumber invoiceNumber,
            Money invoiceGrossTotal, Date invoiceTimestamp, PartySummary purchaser) {

        this(paid, paymentMethodId, paymentMethodName, null, invoiceNumber, invoiceGrossTotal, invoiceTimestamp, purchaser);
    }

    /**
     * Stores each argument directly, with no null checks or copies, so the getters hand back the
     * very Money, Date, DocumentNumber and PartySummary references the caller passed in.
     */
    public DeliveredInvoiceWithPurchaserSummary(Money paid, Long paymentMethodId, String paymentMethodName, Long userId,
            DocumentNumber invoiceNumber, Money invoiceGrossTotal, Date invoiceTimestamp, PartySummary purchaser) {

        // Calling super explicitly changes nothing, since the class extends Object.
        super();
        this.paid = paid;
        this.paymentMethodId = paymentMethodId;
        this.paymentMethodName = paymentMethodName;
        this.userId = userId;

        this.invoiceNumber = invoiceNumber;
        this.invoiceGrossTotal = invoiceGrossTotal;
        this.invoiceTimestamp = invoiceTimestamp;
        this.purchaser = purchaser;
    }

    public Money getPaid() {

        return paid;
    }

    public Long getPaymentMethodId() {

        return paymentMethodId;
    }

    public String getPaymentMethodName() {

        return paymentMethodName;
    }

    public Long getUserId() {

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

    public PartySummary getPurchaser() {

        return purchaser;
    }



}
