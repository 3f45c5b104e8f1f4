/*
 * Holds one received-invoice row for the summary table, adding due date, payment reference, export
 * flags, paid amount and payment methods to the fields kept by PurchaseDocumentSummary. Both
 * constructors end in the longer one, which normalises its inputs. A null accounting flag becomes
 * false, a raw paid amount becomes Money in the given currency, and a comma-separated name string
 * becomes a set. isPaidWith and getPaymentDifference read those stored values.
 */
package si.quasara.blagajna.order.gui;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.sale.data.PaymentMethod;

public class ReceivedInvoiceSummary extends PurchaseDocumentSummary {

    private Date goodsReceivedDate;
    private Date paymentDueDate;
    private PaymentReference paymentReference;
    private boolean exportedToEbank;
    private boolean exportedToAccounting;
    private Money paidTotalAmount;
    /**
     * Starts empty and stays empty when no name string is given.
     */
    private Set<String> paymentMethodNames = new HashSet<>();

    public ReceivedInvoiceSummary(long orderId, long documentId, PurchaseOrderType purchaseOrderType, DocumentNumber number, boolean cancelled, Date documentTimestamp, Date dateReceived, Date incomingDocumentDate, String incomingDocumentNumber, Date goodsReceivedDate, Date paymentDueDate, PaymentReference paymentReference, Long vendorPartyId, String vendorName, String salesAgentName, String purchaserName, String orderComment, Money grossTotal, Money netTotal, Currency currency, boolean exportedToEbank, Boolean exportedToAccounting, BigDecimal paidTotalAmount) {
        // Delegates with no payment method names, so isPaidWith returns false for every method.
        this(orderId, documentId, purchaseOrderType, number, cancelled, documentTimestamp, dateReceived, incomingDocumentDate, incomingDocumentNumber, goodsReceivedDate, paymentDueDate, paymentReference, vendorPartyId, vendorName, salesAgentName, purchaserName, orderComment, grossTotal, netTotal, currency, exportedToEbank, exportedToAccounting, paidTotalAmount, null);
    }

    public ReceivedInvoiceSummary(long orderId, long documentId, PurchaseOrderType purchaseOrderType, DocumentNumber number, boolean cancelled, Date documentTimestamp, Date dateReceived, Date incomingDocumentDate, String incomingDocumentNumber, Date goodsReceivedDate, Date paymentDueDate, PaymentReference paymentReference, Long vendorPartyId, String vendorName, String salesAgentName, String purchaserName, String orderComment, Money grossTotal, Money netTotal, Currency currency, boolean exportedToEbank, Boolean exportedToAccounting, BigDecimal paidTotalAmount, String paymentMethodNames) {
        // Currency is not passed up; it is used here only to build paidTotalAmount.
        super(orderId, documentId, purchaseOrderType, number, cancelled, documentTimestamp, dateReceived, incomingDocumentDate, incomingDocumentNumber, vendorPartyId, vendorName, salesAgentName, purchaserName, orderComment, grossTotal, netTotal, null);
        this.goodsReceivedDate = goodsReceivedDate;
        this.paymentDueDate = paymentDueDate;
        this.paymentReference = paymentReference;
        this.exportedToEbank = exportedToEbank;
        // A null Boolean is mapped to false before it is stored in the primitive field, avoiding
        // an unboxing NullPointerException.
        this.exportedToAccounting = (exportedToAccounting == null ? false : exportedToAccounting);
        // A null amount stays null; otherwise, for example, 12.50 becomes Money of 12.50 in the
        // given currency.
        this.paidTotalAmount = (paidTotalAmount == null ? null : new Money(paidTotalAmount, currency));
        if (paymentMethodNames != null) {
            // Names are split on commas without trimming. "Cash, Card" yields "Cash" and " Card",
            // and the second does not equal a method named "Card". Duplicate names collapse into
            // one set entry.
            String[] names = paymentMethodNames.split(",");
            for (String name : names) {
                this.paymentMethodNames.add(name);
            }
        }
    }

    public Date getGoodsReceivedDate() {
        return goodsReceivedDate;
    }

    public Date getPaymentDueDate() {
        return paymentDueDate;
    }

    public PaymentReference getPaymentReference() {
        return paymentReference;
    }

    public boolean isExportedToEbank() {
        return exportedToEbank;
    }

    public boolean isExportedToAccounting() {
        return exportedToAccounting;
    }

    public Money getPaidTotalAmount() {
        return paidTotalAmount;
    }

    @Override
    public Money getPaymentDifference() {
        // Gross total minus the paid amount; for example, a gross of 100.00 with 60.00 paid gives
        // 40.00.
        return getGrossTotal().subtract(paidTotalAmount);
    }

    public boolean isPaidWith(PaymentMethod method) {
        // Exact, case-sensitive comparison against the method's name.
        for (String name : paymentMethodNames) {
            if (name.equals(method.getName())) {
                return true;
            }
        }
        return false;
    }

}
