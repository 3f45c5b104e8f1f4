/*
 * Prints one ticket per unit ordered, for each order line whose catalog product is flagged for
 * ticket printing. doPrint walks the invoice's order lines in order and numbers the tickets
 * consecutively across the whole invoice, starting at 1, so the ticketNumber field is shared
 * between the loop and each ticket. Depending on the template's sheet format, each ticket goes
 * either to the POS printer as raw draft text or to the workstation's ticket printer through a
 * label template. An ordinary print happens only while the invoice print count allows it, and
 * doRePrint bypasses that check.
 */
package si.quasara.blagajna.order;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.LabelSheetFormat;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.util.labels.LabelPrinter;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.draftprint.DraftPrintUtils;

public class TicketPrinter {

    private Invoice invoice;
    private Session session;
    /**
     * Set by doRePrint and never cleared, so later doPrint calls on the same instance also skip
     * the print-count check.
     */
    private boolean reprint;
    private int ticketNumber;

    public TicketPrinter(Invoice invoice, Session session) {
        this.invoice = invoice;
        this.session = session;
    }

    public void doRePrint() {
        this.reprint = true;
        doPrint();
    }

    public void doPrint() {
        if (!shouldPrint()) {
            return;
        }
        // Reset on each run, so a reprint reuses the numbers of the first print.
        ticketNumber = 1;
        for (OrderLine orderLine : invoice.getOrder().getOrderLines()) {
            printTicketIfNeeded(orderLine);
        }
    }

    private void printTicketIfNeeded(OrderLine orderLine) {
        CatalogProduct catalogProduct = orderLine.getCatalogProduct();
        if (!catalogProduct.isPrintTicket()) {
            return;
        }
        // Loops while quantity > i, so fractional quantities round up: 2.5 runs for i = 0, 1 and 2
        // and gives three tickets, and a zero or negative quantity prints none.
        for (int i = 0; orderLine.getQuantity().getAmount().compareTo(BigDecimal.valueOf(i)) > 0; i++) {
            printTicket(orderLine, ticketNumber);
            ticketNumber++;
        }
    }

    private void printTicket(OrderLine orderLine, int ticketNumber) {
        String fullTicketNumber = invoice.getNumber().getFullNumber() + "-" + ticketNumber;
        LabelTemplate template = orderLine.getCatalogProduct().getTicketTemplate();
        if (template.getFormat() == LabelSheetFormat.DRAFT) {
            printDraftTicket(orderLine, fullTicketNumber, template);
        } else {
            printRealTicket(orderLine, fullTicketNumber, template);
        }
    }

    private void printDraftTicket(OrderLine orderLine, String fullTicketNumber, LabelTemplate template) {
        String text = template.getTemplate();
        text = text.replaceAll("\\$number", fullTicketNumber);
        DraftPrintUtils.print(text.getBytes(), Workstation.currentWorkstation().getPosPrinter());
    }

    private void printRealTicket(OrderLine orderLine, String fullTicketNumber, LabelTemplate template) {
        List<OrderLine> tickets = Collections.singletonList(orderLine);
        List<String> ticketCustomProperties = Collections.singletonList(fullTicketNumber);
        String ticketPrinter = Workstation.currentWorkstation().getTicketPrinter();
        // Without a configured ticket printer the ticket is silently skipped, but the caller still
        // advances ticketNumber.
        if (ticketPrinter != null) {
            LabelPrinter.printLabelsFromTemplate(tickets, template, session, ticketCustomProperties, ticketPrinter);
        }
    }

    private boolean shouldPrint() {
        // Once the invoice's print count is above 1, only doRePrint prints.
        return (invoice.getPrintCount() <= 1) || reprint;
    }

}
