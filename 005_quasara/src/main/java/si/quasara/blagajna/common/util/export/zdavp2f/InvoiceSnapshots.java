/*
 * Rebuilds the successive states of an invoice by walking its later order events from newest to
 * oldest and undoing the effect of each one in turn. The constructor collects the relevant events,
 * then chains snapshots. Each new snapshot starts from copies of the previous snapshot's lines and
 * payments and reverses the event that the previous snapshot carries. A last snapshot with no
 * event holds the state before every collected event, so the order of the event list decides every
 * result. The two public static helpers also feed Payments when it rebuilds a cancelled invoice's
 * payments.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PartySummaryRoleInOrder;
import si.quasara.blagajna.order.data.event.AmendOrderLineEvent;
import si.quasara.blagajna.order.data.event.AmendPartySummaryEvent;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.blagajna.order.data.event.CancelInvoiceEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

/**
 * Snapshots are registered through addSnapshot in creation order, so the first one is built from
 * the invoice's current order lines and each later one steps further back through its history.
 */
public class InvoiceSnapshots extends AbstractInvoiceSnapshots {

    public InvoiceSnapshots(Invoice invoice) {
        InvoiceSnapshot previousSnapshot = null;
        // Each pass pairs a snapshot with one event and hands it on as previousSnapshot; the next
        // snapshot is the state before that event, because createSnapshot undoes whatever the
        // previous snapshot's event did.
        for (OrderEvent event : getRelevantEvents(invoice)) {
            InvoiceSnapshot snapshot = createSnapshot(invoice, previousSnapshot, event);
            addSnapshot(snapshot);
            previousSnapshot = snapshot;
        }
        // The closing snapshot has a null event, so nothing is undone from it in turn; it carries
        // the state before the oldest collected event.
        addSnapshot(createSnapshot(invoice, previousSnapshot, null));
    }

    @NotNull
    private InvoiceSnapshot createSnapshot(Invoice invoice, InvoiceSnapshot previousSnapshot, OrderEvent event) {
        // True when the previous snapshot held the cancel event. A cancelled invoice's initial
        // lines are negated, so negating the copies once more restores positive amounts for the
        // state before cancellation.
        boolean isFirstBeforeCancellation = previousSnapshot != null && previousSnapshot.getEvent() instanceof CancelInvoiceEvent;
        InvoiceSnapshot snapshot = new InvoiceSnapshot(
                invoice,
                previousSnapshot == null ? createInitialSnapshotLines(invoice) : createSnapshotLines(previousSnapshot, isFirstBeforeCancellation),
                event
        );
        // The event here only shapes the print line; the snapshot's lines were already fixed from
        // the previous snapshot's event.
        handleAmendOrderLineEvents(event, snapshot);
        handleAmendPartySummaryEvents(previousSnapshot, snapshot);
        handlePayments(invoice, previousSnapshot, snapshot);
        return snapshot;
    }

    /**
     * For a line amendment, stores the change the event made as a printable line. A removed line
     * (null new line) prints the original negated; otherwise each amount is new minus original,
     * e.g. quantity 2 and gross 20 amended to quantity 3 and gross 30 gives quantity 1 and gross
     * 10. originalLine is a new object from getOriginalLineFromAmendEvent, so negating it touches
     * no snapshot's line list.
     */
    private void handleAmendOrderLineEvents(OrderEvent event, InvoiceSnapshot snapshot) {
        if (event instanceof AmendOrderLineEvent) {
            AmendOrderLineEvent amendEvent = (AmendOrderLineEvent) event;
            OrderLine newOrderLine = amendEvent.getNewOrderLine();
            InvoiceSnapshotLine originalLine = getOriginalLineFromAmendEvent(amendEvent);
            if (newOrderLine == null) {
                originalLine.negate();
                snapshot.setAmendPrintLine(originalLine);
            } else {
                snapshot.setAmendPrintLine(new InvoiceSnapshotLine(
                        newOrderLine.getId(),
                        newOrderLine.getProductType().getCode(),
                        newOrderLine.getProductName(),
                        newOrderLine.getQuantity().subtract(originalLine.getQuantity()),
                        newOrderLine.getGrossTotalWithBothDiscounts().subtract(originalLine.getGrossTotalWithBothDiscounts()),
                        newOrderLine.getNetTotalWithBothDiscounts().subtract(originalLine.getNetTotalWithBothDiscounts()),
                        newOrderLine.getTaxTotalWithBothDiscounts().subtract(originalLine.getTaxTotal()),
                        newOrderLine.getTaxOnLine().getTaxType(),
                        event.getOrder().getTurnoverType(),
                        event.getOrder().isVendorVatLiable()));
            }
        }
    }

    /**
     * The first snapshot takes payments from the invoice itself; later ones start from the
     * previous snapshot's totals and undo its payment event inside the Payments constructor.
     */
    private void handlePayments(Invoice invoice, InvoiceSnapshot previousSnapshot, InvoiceSnapshot snapshot) {
        if (previousSnapshot != null) {
            snapshot.setPayments(new Payments(previousSnapshot));
        } else {
            snapshot.setPayments(new Payments(invoice));
        }
    }

    /**
     * Party changes are keyed to the previous snapshot's event: once past an amendment, the
     * snapshot shows the purchaser or vendor summary as it was before that amendment. Roles other
     * than purchaser and vendor set no override.
     */
    private void handleAmendPartySummaryEvents(InvoiceSnapshot previousSnapshot, InvoiceSnapshot snapshot) {
        if (previousSnapshot != null && previousSnapshot.getEvent() instanceof AmendPartySummaryEvent) {
            AmendPartySummaryEvent amendEvent = (AmendPartySummaryEvent) previousSnapshot.getEvent();
            if (amendEvent.getRole().equals(PartySummaryRoleInOrder.PURCHASER)) {
                snapshot.setPurchaserOverride(amendEvent.getOriginalPartySummary());
            }
            if (amendEvent.getRole().equals(PartySummaryRoleInOrder.VENDOR)) {
                snapshot.setVendorOverride(amendEvent.getOriginalPartySummary());
            }
        }
    }

    /**
     * Lines of the first snapshot come straight from the invoice's order lines, with a null tax
     * type for a line without tax. For a cancelled invoice every line is negated here, e.g. a
     * gross of 12 becomes -12, and createSnapshot negates the copies again once it is past the
     * cancel event.
     */
    private List<InvoiceSnapshotLine> createInitialSnapshotLines(Invoice invoice) {
        List<InvoiceSnapshotLine> lines = new ArrayList<>();
        for (OrderLine line : invoice.getOrderLines()) {
            InvoiceSnapshotLine snapshotLine = new InvoiceSnapshotLine(
                    line.getId(),
                    line.getProductType().getCode(),
                    line.getProductName(),
                    line.getQuantity(),
                    line.getGrossTotalWithBothDiscounts(),
                    line.getNetTotalWithBothDiscounts(),
                    line.getTaxTotalWithBothDiscounts(),
                    line.getTaxOnLine() == null ? null : line.getTaxOnLine().getTaxType(),
                    invoice.getOrder().getTurnoverType(),
                    invoice.getOrder().isVendorVatLiable());
            if (invoice.isCancelled()) {
                snapshotLine.negate();
            }
            lines.add(snapshotLine);
        }
        return lines;
    }

    /**
     * Undoes the previous snapshot's line amendment: a removed line (null new line) is appended
     * back as its original, and a changed line is swapped for its original at every position whose
     * id matches. Any other event leaves the copied lines unchanged.
     */
    private List<InvoiceSnapshotLine> createSnapshotLines(InvoiceSnapshot previousSnapshot, boolean isFirstBeforeCancellation) {
        OrderEvent previousEvent = previousSnapshot.getEvent();
        List<InvoiceSnapshotLine> previousLines = getPreviousLineCopies(previousSnapshot, isFirstBeforeCancellation);

        if (previousEvent instanceof AmendOrderLineEvent) {
            AmendOrderLineEvent amendEvent = (AmendOrderLineEvent) previousEvent;
            OrderLine newOrderLine = amendEvent.getNewOrderLine();
            InvoiceSnapshotLine originalLine = getOriginalLineFromAmendEvent(amendEvent);
            if (newOrderLine == null) {
                previousLines.add(originalLine);
            } else {
                for (int i = 0; i < previousLines.size(); i++) {
                    if (previousLines.get(i).getId().equals(newOrderLine.getId())) {
                        previousLines.set(i, originalLine);
                    }
                }
            }
        }
        return previousLines;
    }

    /**
     * Builds the pre-amendment line from the event's original order line, taking turnover type and
     * VAT liability from the order the event refers to. Each call returns a new line object.
     */
    private InvoiceSnapshotLine getOriginalLineFromAmendEvent(AmendOrderLineEvent amendEvent) {
        OrderLine originalOrderLine = amendEvent.getOriginalOrderLine();
        return new InvoiceSnapshotLine(
                originalOrderLine.getId(),
                originalOrderLine.getProductType().getCode(),
                originalOrderLine.getProductName(),
                originalOrderLine.getQuantity(),
                originalOrderLine.getGrossTotalWithBothDiscounts(),
                originalOrderLine.getNetTotalWithBothDiscounts(),
                originalOrderLine.getTaxTotalWithBothDiscounts(),
                originalOrderLine.getTaxOnLine().getTaxType(),
                amendEvent.getOrder().getTurnoverType(),
                amendEvent.getOrder().isVendorVatLiable());
    }

    /**
     * negate is applied to each getCopy result, never to the line objects that
     * previousSnapshot.getLines returned.
     */
    private List<InvoiceSnapshotLine> getPreviousLineCopies(InvoiceSnapshot previousSnapshot, boolean firstBeforeCancellation) {
        List<InvoiceSnapshotLine> lines = new ArrayList<>();
        for (InvoiceSnapshotLine line : previousSnapshot.getLines()) {
            InvoiceSnapshotLine copy = line.getCopy();
            if (firstBeforeCancellation) {
                copy.negate();
            }
            lines.add(copy);
        }
        return lines;
    }

    /**
     * Selects events after the invoice was issued: party summary amendments, and payment
     * amendments except those within a second of issuing or of cancelling. On a cancelled invoice,
     * events later than the cancellation are dropped and the cancel event is appended once. The
     * list ends in reverse natural order, possibly with one added payment event.
     */
    private List<OrderEvent> getRelevantEvents(Invoice invoice) {
        List<OrderEvent> events = new ArrayList<>();
        Set<OrderEvent> orderEvents = invoice.getOrder().getEvents();
        Set<AmendPaymentEvent> invoicePaymentEvents = getPaymentEventsRelatedToInvoiceEvent(invoice);
        Set<AmendPaymentEvent> cancelInvoicePaymentEvents = getPaymentEventsRelatedToCancelInvoiceEvent(invoice);
        Date invoiceEventTimestamp = invoice.getEventTimestamp();
        for (OrderEvent event : orderEvents) {
            // A cancelled invoice has no later history to rebuild, so events stamped after the
            // cancel event are skipped; the cancel event itself is appended separately below.
            if (invoice.isCancelled() && invoice.getCancelEvent().getTimestamp().compareTo(event.getTimestamp()) < 0 && !event.equals(invoice.getCancelEvent())) {
                continue;
            }
            // Events at or before issuing are not part of the invoice's later history.
            if (event.getTimestamp().compareTo(invoiceEventTimestamp) <= 0) {
                continue;
            }
            if (event instanceof AmendPartySummaryEvent) {
                events.add(event);
            } else if (isValidAmendPaymentEvent(event, invoicePaymentEvents, cancelInvoicePaymentEvents)) {
                events.add(event);
            }
        }
        // Appended outside the loop, so the cancel event is present whatever its timestamp; the
        // clock check below may then move it.
        if (invoice.isCancelled()) {
            events.add(invoice.getCancelEvent());
        }
        // Of the collected events, only the cancel event can still be earlier than the invoice,
        // because the loop dropped every other event at or before it.
        handleClockInconsistency(events, invoiceEventTimestamp);
        // Sorting and then reversing gives reverse natural order, which the constructor walks from
        // the first element.
        Collections.sort(events);
        Collections.reverse(events);
        addMissingAmendPaymentEventIfNecessary(invoice, events);
        return events;
    }

    /*
     * When the invoice has a single accepted payment that differs from the new payment of the
     * first non-removing amend payment event, an amend payment event from that new payment to the
     * accepted payment is added one minute after it.
     */
    private void addMissingAmendPaymentEventIfNecessary(Invoice invoice, List<OrderEvent> events) {
        // With zero or several accepted payments there is no single payment to compare against, so
        // nothing is added.
        Set<AcceptedPayment> payments = invoice.getAcceptedPayments();
        if (payments.size() == 1) {
            // Only the first payment event in the list is examined. The return right after it also
            // ends the for-each loop before the list, changed by add and sort, is iterated again.
            for (OrderEvent event : events) {
                if (event instanceof AmendPaymentEvent) {
                    AcceptedPayment payment = payments.iterator().next();
                    AmendPaymentEvent amendEvent = (AmendPaymentEvent) event;
                    if (!amendEvent.isRemoveEvent() && !(amendEvent.getNewPayment().equals(payment))) {
                        AmendPaymentEvent newEvent = new AmendPaymentEvent(invoice.getOrder(), amendEvent.getNewPayment(), payment);
                        // Stamped one minute after the found event; the list is then re-sorted so
                        // the new event takes its place by the same ordering as the rest.
                        newEvent.setTimestamp(DateUtils.addMinutes(amendEvent.getTimestamp(), 1));
                        events.add(newEvent);
                        Collections.sort(events);
                        Collections.reverse(events);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Moves any event earlier than the invoice to ten seconds after it, e.g. an invoice at
     * 10:00:00 and a cancel event at 09:59:50 gives 10:00:10. setTimestamp changes the event
     * object itself, which is the same object the order's event set holds.
     */
    private void handleClockInconsistency(List<OrderEvent> events, Date invoiceEventTimestamp) {
        for (OrderEvent event : events) {
            if (event.getTimestamp().before(invoiceEventTimestamp)) {
                event.setTimestamp(DateUtils.addSeconds(invoiceEventTimestamp, 10));
            }
        }
    }

    private Set<AmendPaymentEvent> getPaymentEventsRelatedToInvoiceEvent(Invoice invoice) {
        return getPaymentEventsForTimestampInterval(invoice.getEventTimestamp(), invoice);
    }

    /**
     * Only payment amendments count, and those within a second of issuing or of cancelling are
     * left out.
     */
    private boolean isValidAmendPaymentEvent(OrderEvent event, Set<AmendPaymentEvent> invoicePaymentEvents, Set<AmendPaymentEvent> cancelInvoicePaymentEvents) {
        return event instanceof AmendPaymentEvent && !cancelInvoicePaymentEvents.contains(event) && !invoicePaymentEvents.contains(event);
    }

    /**
     * An uncancelled invoice yields an empty set rather than null, so callers can iterate and test
     * isEmpty without a null check.
     */
    public static Set<AmendPaymentEvent> getPaymentEventsRelatedToCancelInvoiceEvent(Invoice invoice) {
        if (!invoice.isCancelled()) {
            return new HashSet<>();
        }
        return getPaymentEventsForTimestampInterval(invoice.getCancelEvent().getTimestamp(), invoice);
    }

    /**
     * Gathers payment amendments stamped within one second either side of timestamp, e.g. 12:00:05
     * gives a window from 12:00:04 to 12:00:06. Whether the two ends count depends on
     * DateTimeInterval.contains. This window serves both the issuing and the cancelling time.
     */
    private static Set<AmendPaymentEvent> getPaymentEventsForTimestampInterval(Date timestamp, Invoice invoice) {
        Set<AmendPaymentEvent> events = new HashSet<>();
        DateTimeInterval cancellationInterval = new DateTimeInterval(DateUtils.addSeconds(timestamp, -1), DateUtils.addSeconds(timestamp, 1));
        for (OrderEvent event : invoice.getOrder().getEvents()) {
            if (event instanceof AmendPaymentEvent && cancellationInterval.contains(event.getTimestamp())) {
                events.add((AmendPaymentEvent) event);
            }
        }
        return events;
    }

    /**
     * Returns the payment amendment that comes first in reverse natural order, or null when the
     * order has no payment amendments.
     */
    public static AmendPaymentEvent getLastPaymentEvent(Invoice invoice) {
        List<AmendPaymentEvent> events = new ArrayList<>();
        for (OrderEvent event : invoice.getOrder().getEvents()) {
            if (event instanceof AmendPaymentEvent) {
                events.add((AmendPaymentEvent) event);
            }
        }
        Collections.sort(events);
        Collections.reverse(events);
        return events.isEmpty() ? null : events.get(0);
    }

}
