/*
 * Wraps one invoice and the order event it is seen through, which may be null, so that export and
 * print code can read its party, payment, fiscal and numbering fields. The event type decides
 * which amounts and lines are shown, which fiscal reference is returned and the amend type code.
 * Vendor and purchaser can be replaced through setters. setPayments must be called before any
 * payment getter, and for an AmendPaymentEvent it adds that event's differences into the Payments
 * object it is given.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.event.AmendDiscountLineEvent;
import si.quasara.blagajna.order.data.event.AmendEvent;
import si.quasara.blagajna.order.data.event.AmendOrderLineEvent;
import si.quasara.blagajna.order.data.event.AmendPartySummaryEvent;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.blagajna.order.data.event.CancelInvoiceEvent;
import si.quasara.blagajna.order.data.event.FiscalisationEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;

public class InvoiceSnapshot extends AbstractInvoiceSnapshot {

    private Invoice invoice;

    private OrderEvent event;

    /**
     * When set, this single line replaces all snapshot lines in getLinesForPrint.
     */
    private InvoiceSnapshotLine amendPrintLine;

    private PartySummary vendorOverride;

    /**
     * A separate flag is kept so that an override set to null still wins over the invoice's own
     * vendor.
     */
    private boolean vendorOverrideSet = false;

    private PartySummary purchaserOverride;

    private boolean purchaserOverrideSet = false;

    private Payments payments;

    public InvoiceSnapshot(
        Invoice invoice, List<InvoiceSnapshotLine> lines, OrderEvent event) {
        super(lines);
        this.invoice = invoice;
        this.event = event;
        // The tax summary is built from the same lines passed to the superclass, so totals and
        // printed lines agree.
        taxesSummary = new InvoiceTaxesSummary(invoice, lines);
    }

    @Override
    public List<InvoiceSnapshotLine> getLinesForPrint() {
        if (amendPrintLine != null) {
            return Collections.singletonList(amendPrintLine);
        }
        return getLines();
    }

    @Override
    public boolean isAmountShown() {
        // Non-amend snapshots always show amounts, while amend snapshots show them only for order
        // line, discount line and cancel events.
        return !isAmendSnapshot() ||
            (event instanceof AmendOrderLineEvent) ||
            (event instanceof AmendDiscountLineEvent) ||
            (event instanceof CancelInvoiceEvent);
    }

    @Override
    public boolean isPaymentAmountShown() {
        return !isAmendSnapshot() ||
            (event instanceof AmendPaymentEvent) ||
            (event instanceof CancelInvoiceEvent);
    }

    public void setAmendPrintLine(InvoiceSnapshotLine amendPrintLine) {
        this.amendPrintLine = amendPrintLine;
    }

    public String getAmendPersonFullName() {
        Party party = event.getUser().getParty();
        try {
            // First and last name are joined with one space, with a null part treated as empty,
            // and cut to 30 characters. An UnsupportedOperationException from the party is
            // rethrown as a BusinessException that names the user.
            return StringUtils.trunc(StringUtils.emptyIfNull(party.getFirstName()) + " " + StringUtils.emptyIfNull(party.getLastName()), 30);
        } catch (UnsupportedOperationException e) {
            throw new BusinessException(
                "User " + event.getUser().getUsername() + " is linked to organization instead to person");
        }
    }

    public String getAmendPersonUsername() {
        return event.getUser().getUsername();
    }

    public void setVendorOverride(PartySummary vendorOverride) {
        this.vendorOverride = vendorOverride;
        // The flag is set even for a null argument, so getVendor then returns null instead of the
        // order's vendor.
        vendorOverrideSet = true;
    }


    public void setPurchaserOverride(PartySummary purchaserOverride) {
        this.purchaserOverride = purchaserOverride;
        purchaserOverrideSet = true;
    }

    public boolean isCancelled() {
        // Both conditions are needed, so a snapshot of a cancelled invoice taken for another event
        // is not treated as cancelled, and the payment getters receive false.
        return invoice.isCancelled() && event instanceof CancelInvoiceEvent;
    }

    public boolean isAmendSnapshot() {
        // Cancellation is checked on its own, beside AmendEvent, so that it also counts as an
        // amend.
        return (event instanceof AmendEvent) || (event instanceof CancelInvoiceEvent);
    }

    public Date getAmendTimestamp() {
        return event.getTimestamp();
    }

    public Date getInvoiceTimestamp() {
        return invoice.getTimestamp();
    }

    private PartySummary getVendor() {
        if (hasVendorOverride()) {
            return vendorOverride;
        }
        return invoice.getOrder().getVendor();
    }

    private boolean hasVendorOverride() {
        return vendorOverrideSet;
    }

    private PartySummary getPurchaser() {
        if (hasPurchaserOverride()) {
            return purchaserOverride;
        }
        return invoice.getPurchaser();
    }

    private boolean hasPurchaserOverride() {
        return purchaserOverrideSet;
    }

    public String getVendorName() {
        return getVendor().getName();
    }

    public String getPurchaserName() {
        // A missing purchaser gives an empty name rather than a NullPointerException.
        if (getPurchaser() == null) {
            return "";
        }
        return getPurchaser().getName();
    }

    public String getPurchaserVatId() {
        if (getPurchaser() == null || getPurchaser().getVatNumber() == null) {
            return "";
        }
        return getPurchaser().getVatNumber();
    }

    public String getWorkstationName() {
        return invoice.getOrder().getWorkstation().getName();
    }

    public Money getCardPayment() {
        // The cancelled flag is passed through so that Payments can decide how to report a
        // cancelled invoice.
        return payments.getCardPayment(isCancelled());
    }

    public Money getCashPayment() {
        return payments.getCashPayment(isCancelled());
    }

    public Money getOtherPayment() {
        return payments.getOtherPayment(isCancelled());
    }

    public String getAmendReason() {
        if (event instanceof CancelInvoiceEvent) {
            String reason = ((CancelInvoiceEvent) event).getReason();
            // A reason made only of spaces, such as "   ", becomes empty after removeSpaces, so
            // the event's readable type is returned in its place.
            return ((reason != null) && !StringUtils.removeSpaces(reason).isEmpty()) ?
                reason : event.getHumanReadableOrderEventType();
        } else if (event instanceof AmendEvent) {
            return event.getHumanReadableOrderEventType();
        }

        return "";
    }

    public Invoice findReplacedInvoice() {
        Order replacedOrder = findReplacedOrder();

        if (replacedOrder != null) {
            return replacedOrder.getValidInvoice();
        }

        return null;
    }

    public boolean shouldPrintOrderLines() {
        // A null event is accepted here and prints the lines, while amend events other than line,
        // discount or cancel do not.
        return event == null ||
           event instanceof AmendDiscountLineEvent ||
           event instanceof AmendOrderLineEvent ||
           event instanceof CancelInvoiceEvent;
    }

    public void setPayments(Payments payments) {
        this.payments = payments;

        // The differences are added to the very object passed in, not to a copy held by this
        // snapshot.
        if (event instanceof AmendPaymentEvent) {
            this.payments.addDiffs((AmendPaymentEvent) event);
        }
    }

    public Payments getPayments() {
        return payments;
    }

    public String getAmendType() {
        // The assert runs only when assertions are enabled; without them a non-amend snapshot also
        // returns "O".
        assert isAmendSnapshot();

        if (event instanceof CancelInvoiceEvent) {
            return "S";
        } else {
            return "O";
        }
    }

    public OrderEvent getEvent() {
        return event;
    }

    public String getZoi() {
        return invoice.getProtectedTaxReference() != null ?
            invoice.getProtectedTaxReference() : "";
    }

    public String getEor() {
        SortedSet<FiscalisationEvent> fiscEvents = invoice.getFiscalisationEvents();

        // A null or empty set of fiscalisation events gives an empty string.
        if (fiscEvents == null || (fiscEvents.size() == 0)) {
            return "";
        } else {
            // A party summary amend takes the reference of the last event in the sorted set, and
            // every other case takes the first.
            return isAmendSnapshot() && event instanceof AmendPartySummaryEvent ?
                fiscEvents.last().getTaxReference() : fiscEvents.first().getTaxReference();
        }
    }

    public String getNumber() {
        return invoice.getNumber().getFullNumber();
    }

    public String getInvoiceNumberSequencePart() {
       return String.valueOf(invoice.getNumber().getNumber());
    }

    public String getSalesAgentTaxNumber() {
        PartySummary salesAgent = invoice.getSalesAgent();

        if (salesAgent != null && salesAgent.getParty() != null) {
            return salesAgent.getParty().getVatNumber();
        } else {
            return "";
        }
    }

    public String getSalesAgentPublicName() {
       return invoice.getSalesAgentPublicName();
    }

    public boolean isInvoiceFiscalisedWithDelay() {

        SortedSet<FiscalisationEvent> fiscalisationEvents = invoice.getFiscalisationEvents();

        // Unlike getEor, this does not check for a null set, and only the last event's delay flag
        // decides the result.
        return !fiscalisationEvents.isEmpty() && fiscalisationEvents.last().isDelayed();
    }

    @Override
    public boolean isVoidOrder() {
        // Because of the short-circuit, the replaced-order lookup only runs when the order's gross
        // total is below zero.
        return invoice.getOrder().getGrossTotal().compareTo(Money.ZERO) < 0 && hasReplacedOrder();
    }

    @Override
    public String getSalesBookInvoiceNumber() {
        return StringUtils.emptyIfNull(invoice.getSalesBookInvoiceNumber());
    }

    @Override
    public String getSalesBookSetNumber() {
        return StringUtils.emptyIfNull(invoice.getSalesBookSetNumber());
    }

    @Override
    public String getSalesBookSerialNumber() {
        return StringUtils.emptyIfNull(invoice.getSalesBookSerialNumber());
    }

    private Order findReplacedOrder() {
        // Each call runs a new lookup through the DAO bound to the invoice's session, and neither
        // findReplacedInvoice nor isVoidOrder caches the result.
        return OrderDAO.getInstance(invoice.getSession()).findReplacedOrder(invoice.getOrder());
    }

    private boolean hasReplacedOrder() {
        return findReplacedOrder() != null;
    }
}
