/*
 * Builds the parameters and rows of an A4 dispatch report, printed in one of two modes chosen by
 * whether the order's sales type is write-off. In write-off mode the label, date and number come
 * from the order, the comment is empty, and a purchase-price column, total inventory value and
 * components subreport are added. Otherwise the dispatch document supplies title, timestamp,
 * number and description, inventories are passed, and each row goes through
 * createDocumentPrintLine, which may prefix the line's creation time. In both modes the recipient
 * prefers the order's delivery receiver, no delivery recipient is given and the bank account is
 * hidden.
 */
package si.quasara.blagajna.order.invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.i18n.DateFormatKey;

public class A4DispatchDocument extends SalesDocumentReport<PrintableDispatchDocument> {

        /**
         * Taken from the printable document once, in the constructor; getAmountDue uses the
         * order's discount instead when this is null.
         */
        private DispatchDocument dispatchDocument;

        public A4DispatchDocument(PrintableDispatchDocument document, boolean pricesVisible) {
                super(document, pricesVisible);
                this.dispatchDocument = document.getDispatchDocument();
        }

        @Override
        protected void setupParametersByOrderEventType() throws JRException {
                super.setupParametersByOrderEventType();

                // Read once so every parameter set below agrees on the same mode.
                boolean writeOff = isWriteOff();

                // A write-off gives the translated write-off word plus a colon, e.g. "WRITE-OFF:";
                // otherwise the dispatch document's own title gets the colon.
                parameters.put("receiptNumberLabel",
                                (writeOff ? i18n("ReceiptMasterReport.WriteoffLabel", "WRITE-OFF") : dispatchDocument.getDocumentTitle()) + ":");

                setDeliveredBy("");
                setReceivedBy("");
                parameters.put("showDeliveryLabels", OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
                // Write-offs are dated by when the order was received; other dispatches by the
                // dispatch document's timestamp.
                parameters.put("dateCreated", i18nBundle.i18n(writeOff ? order.getDateReceived() : dispatchDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));

                if (writeOff) {
                        parameters.put("AmountLabel", i18n("ReceiptMasterReport.AmountLabel1", "Purchase\nPrice"));

                        // The components subreport gets its own small parameter map that carries
                        // only the showPrices flag.
                        HashMap<String, Object> componentsSubReportParameters = new HashMap<>();
                        componentsSubReportParameters.put("showPrices", showPrices);
                        parameters.put("ComponentsParameters", componentsSubReportParameters);
                        parameters.put("totalInventoryUnitValueLabel", i18n("ReceiptMasterReport.TotalInventoryUnitValueLabel", "Total purchase price"));
                        Money totaPurchaseValue = OrderLine.getTotalInventoryValue(order.getOrderLines(), order.getDateReceived());
                        // A null total stays null instead of being rounded, so a missing inventory
                        // value does not throw here.
                        parameters.put("totalInventoryUnitValue", i18nBundle.i18n(totaPurchaseValue == null ? null : totaPurchaseValue.roundToCalculation()));

                        // A failure loading the components subreport is rethrown as an unchecked
                        // exception.
                        try {
                                parameters.put("ComponentsSubReport", CatalogProductComponentsSubReport.getReport());
                        } catch (JRException e) {
                                throw new RuntimeException(e);
                        }
                        // Write-off rows cover all of the order's lines, built by the base
                        // getDocumentPrintLines.
                        myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines()));
                } else {
                        parameters.put("inventories", getInventories());
                        // Dispatch rows come from the printable document's lines, not the order's,
                        // each built by the override below so the timestamp prefix can apply.
                        List<OrderLine> orderLines = new ArrayList<>(printableDocument.getOrderLines());
                        List<DocumentPrintLine> documentPrintLines = new ArrayList<>();
                        for (OrderLine orderLine : orderLines) {
                                documentPrintLines.add(createDocumentPrintLine(orderLine));
                        }
                        myDataSource = new LinesDataSource(documentPrintLines);
                }
        }

        @Override
        protected DocumentPrintLine createDocumentPrintLine(OrderLine orderLine) {
                DocumentPrintLine printLine = new DocumentPrintLine(orderLine);
                // The creation-time prefix is added only when the default party reports isMNZ.
                if (isTimestampShownOnDocumentLine()) {
                        addTimestampToDescription(orderLine, printLine);
                }
                return printLine;
        }

        private boolean isTimestampShownOnDocumentLine() {
                return Party.defaultParty().isMNZ();
        }

        private void addTimestampToDescription(OrderLine orderLine, DocumentPrintLine printLine) {
                String timestamp = I18n.i18n(orderLine.getCreatedTimestamp(), DateFormatKey.SHORT_DATETIME);
                // A description "Box" becomes the short date-time, a newline, then "Box"; a null
                // or empty description leaves just the date-time with no trailing newline.
                String description = printLine.getDescription() == null || printLine.getDescription().isEmpty() ? "" : "\n"+printLine.getDescription();
                printLine.setDescription(timestamp + description);
        }

        private boolean isWriteOff() {
                return order.getSalesOrderType() == SalesOrderType.WRITE_OFF;
        }

        @Override
        protected String getComment() {
                return isWriteOff() ? "" : dispatchDocument.getDescription();
        }

        @Override
        protected Money getAmountDue() {
                // The discount comes from the dispatch document when there is one, else from the
                // order, and is applied to the gross total of the printable document's lines only.
                Discount disount = dispatchDocument == null ? order.getDiscount() : dispatchDocument.getDiscount();
                return OrderLine.calculateGrossTotal(printableDocument.getOrderLines(), disount);
        }

        @Override
        protected String getDocumentNumber() {
                // A write-off has no separate dispatch number, so the order's number is printed;
                // otherwise the printable document's number is used.
                if (isWriteOff()) {
                        return order.getNumber().getFullNumber();
                } else {
                        return printableDocument.getDocument().getNumber().getFullNumber();
                }
        }

        @Override
        protected PartySummary getDocumentRecipientPartySummary() {
                // A delivery receiver on the order takes the recipient slot; only without one does
                // the base recipient apply.
                if (order.getDeliveryReceiver() != null) {
                        return order.getDeliveryReceiver();
                }
                return super.getDocumentRecipientPartySummary();
        }

        @Override
        protected PartySummary getDeliveryRecipientPartySummary() {
                // Returns null so the report gets no separate delivery recipient.
                return null;
        }

        @Override
        protected boolean shouldDisplayBankAccountNumber() {
                return false;
        }

}
