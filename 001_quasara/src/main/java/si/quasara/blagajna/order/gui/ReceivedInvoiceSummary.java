/*
 * Holds one row of the received-invoice list. Common purchase document fields go to the
 * superclass. This class keeps the goods received and payment due dates, the payment reference,
 * two export flags, the amount paid so far and the names of the payment methods used. The shorter
 * constructor delegates with no method names. The longer one turns nullable inputs into stored
 * values and splits the names. getPaymentDifference and isPaidWith answer payment questions from
 * these fields.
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

    private Date goodsReceivedDate, paymentDueDate;
    private PaymentReference paymentReference;
    private boolean exportedToEbank;
    private boolean exportedToAccounting;
    /**
     * Null when no paid amount was given; otherwise built from that amount and the currency passed
     * with it.
     */
    private Money paidTotalAmount;
    /**
     * Starts empty and is filled only in the constructor; being a set, it keeps a repeated name
     * once, so "Cash,Cash" stores one entry.
     */
    private Set<String> paymentMethodNames = new HashSet<String>();

    /**
     Creates a summary without payment method names.
    */
    public ReceivedInvoiceSummary(long orderId,
              long documentId,
              PurchaseOrderType purchaseOrderType,
              DocumentNumber documentNumber,
              boolean cancelled,
              Date documentTimestamp,
              Date invoiceReceivedDate,
              Date incomingDocumentDate,
              String incomingDocumentNumber,
              Date goodsReceivedDate,
              Date paymentDueDate,
              PaymentReference paymentReference,
              Long vendorPartyId,
              String vendorName,
              String salesAgentName,
              String purchaserName,
              String orderComment,
              String orderDescription,
              Money grossTotal,
              Money netTotal,
              Currency paidTotalCurrency,
              boolean exportedToEbank,
              Boolean exportedToAccounting,
              BigDecimal paidTotalAmount
              ) {
        // Delegates with null names, so the set stays empty and isPaidWith returns false for every
        // payment method.
        this(orderId,
              documentId,
              purchaseOrderType,
              documentNumber,
              cancelled,
              documentTimestamp,
              invoiceReceivedDate,
              incomingDocumentDate,
              incomingDocumentNumber,
              goodsReceivedDate,
              paymentDueDate,
              paymentReference,
              vendorPartyId,
              vendorName,
              salesAgentName,
              purchaserName,
              orderComment,
              orderDescription,
              grossTotal,
              netTotal,
              paidTotalCurrency,
              exportedToEbank,
              exportedToAccounting,
              paidTotalAmount,
              null
              );
    }

    /**
     Creates a summary; payment method names are given as a comma separated list.
    */
    public ReceivedInvoiceSummary(long orderId,
              long documentId,
              PurchaseOrderType purchaseOrderType,
              DocumentNumber documentNumber,
              boolean cancelled,
              Date documentTimestamp,
              Date invoiceReceivedDate,
              Date incomingDocumentDate,
              String incomingDocumentNumber,
              Date goodsReceivedDate,
              Date paymentDueDate,
              PaymentReference paymentReference,
              Long vendorPartyId,
              String vendorName,
              String salesAgentName,
              String purchaserName,
              String orderComment,
              String orderDescription,
              Money grossTotal,
              Money netTotal,
              Currency paidTotalCurrency,
              boolean exportedToEbank,
              Boolean exportedToAccounting,
              BigDecimal paidTotalAmount,
              String paymentMethodNames
              ) {
        // The common document fields go to the superclass, and its last argument is passed as
        // null.
        super(orderId,
              documentId,
              purchaseOrderType,
              documentNumber,
              cancelled,
              documentTimestamp,
              invoiceReceivedDate,
              incomingDocumentDate,
              incomingDocumentNumber,
              vendorPartyId,
              vendorName,
              salesAgentName,
              purchaserName,
              orderComment,
              orderDescription,
              grossTotal,
              netTotal,
              null
              );
        this.goodsReceivedDate = goodsReceivedDate;
        this.paymentDueDate = paymentDueDate;
        this.paymentReference = paymentReference;
        this.exportedToEbank = exportedToEbank;
        // The field is a primitive boolean and unboxing null would throw, so a null flag is stored
        // as false.
        this.exportedToAccounting = exportedToAccounting == null ? false : exportedToAccounting;
        // For example, amount 12.50 with currency EUR gives Money(12.50, EUR). A null amount
        // leaves the field null whatever currency is passed.
        this.paidTotalAmount = paidTotalAmount == null ? null : new Money(paidTotalAmount, paidTotalCurrency);
        if (paymentMethodNames != null) {
            // Splits on bare commas without trimming. "Cash,Card" gives two names, "Cash, Card"
            // keeps a leading space on " Card", and an empty string adds one empty name.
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

    /**
    Override difference between invoice total and total of paid amounts.
    Paid total amount is null, if there are no payments.
    */
    @Override
    public Money getPaymentDifference() {
        // Gross total minus the paid amount; for example, a gross total of 100.00 with 40.00 paid
        // gives 60.00.
        return getGrossTotal().subtract(paidTotalAmount);
    }

    public boolean isPaidWith(PaymentMethod paymentMethod) {
        // Matching is on the exact, case-sensitive name. With no names stored, the loop never
        // reads paymentMethod and the method returns false.
        for (String name : paymentMethodNames) {
            if (name.equals(paymentMethod.getName())) {
                return true;
            }
        }
        return false;
    }
}
