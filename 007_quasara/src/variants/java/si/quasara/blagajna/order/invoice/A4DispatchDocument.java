/*
 * Builds the parameters and line data source for an A4 dispatch report, with a separate path for
 * orders of the write-off sales type. A write-off uses the order's own number, receipt date and
 * lines, and adds a purchase price total and a components sub-report. A normal dispatch uses the
 * dispatch document's title, number, timestamp, description and lines, where each line may get its
 * creation time prepended to the description. Several overrides adjust the recipient, amount due
 * and bank account display inherited from SalesDocumentReport.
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
    private DispatchDocument dispatchDocument;

    public A4DispatchDocument(PrintableDispatchDocument document, boolean pricesVisible) {
        super(document, pricesVisible);
        dispatchDocument = document.getDispatchDocument();
    }

    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        // The superclass runs first, so the keys put below replace any inherited value with the
        // same name.
        super.setupParametersByOrderEventType();

        boolean writeOff = isWriteOff();
        parameters.put("receiptNumberLabel", (writeOff ? i18n("ReceiptMasterReport.WriteoffLabel", "WRITE-OFF") : dispatchDocument.getDocumentTitle()) + ":");
        // Both names are blanked, leaving the delivery and receipt fields of the report empty.
        setDeliveredBy("");
        setReceivedBy("");

        parameters.put("showDeliveryLabels", OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
        // A write-off has no dispatch timestamp to show, so the order's receipt date is used
        // instead.
        parameters.put("dateCreated", i18nBundle.i18n(writeOff ? order.getDateReceived() : dispatchDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
        parameters.put("showGrossUnitPrice", canShowGrossUnitPrice());

        if (writeOff) {
            parameters.put("AmountLabel", i18n("ReceiptMasterReport.AmountLabel1", "Purchase\nPrice"));
            HashMap<String, Object> componentsSubReportParameters = new HashMap<String, Object>();
            componentsSubReportParameters.put("showPrices", showPrices);
            parameters.put("ComponentsParameters", componentsSubReportParameters);
            parameters.put("totalInventoryUnitValueLabel", i18n("ReceiptMasterReport.TotalInventoryUnitValueLabel", "Total purchase price"));
            Money totaPurchaseValue = OrderLine.getTotalInventoryValue(order.getOrderLines(), order.getDateReceived());
            // A null total value is passed on as null rather than rounded.
            parameters.put("totalInventoryUnitValue", i18nBundle.i18n(totaPurchaseValue == null ? null : totaPurchaseValue.roundToCalculation()));
            try {
                // The checked JRException from loading the sub-report is rethrown wrapped in a
                // RuntimeException.
                parameters.put("ComponentsSubReport", CatalogProductComponentsSubReport.getReport());
            } catch (JRException e) {
                throw new RuntimeException(e);
            }

            // Write-off lines come from the order through getDocumentPrintLines, not from the
            // printable document.
            myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines()));
        } else {
            parameters.put("inventories", getInventories());

            List<OrderLine> orderLines = new ArrayList<OrderLine>(printableDocument.getOrderLines());
            List<DocumentPrintLine> documentPrintLines = new ArrayList<DocumentPrintLine>();

            // Each line goes through createDocumentPrintLine, so the timestamp rule below applies
            // only to this dispatch path.
            for (OrderLine orderLine : orderLines) {
                documentPrintLines.add(createDocumentPrintLine(orderLine));
            }

            myDataSource = new LinesDataSource(documentPrintLines);
        }
    }

    @Override
    protected DocumentPrintLine createDocumentPrintLine(OrderLine orderLine) {
        DocumentPrintLine printLine = new DocumentPrintLine(orderLine);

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
        // Example: a description "Box" becomes the creation time, a newline, then "Box"; a null or
        // empty description leaves only the creation time.
        String description = printLine.getDescription() != null && !printLine.getDescription().isEmpty() ? "\n" + printLine.getDescription() : "";
        printLine.setDescription(timestamp + description);
    }

    private boolean isWriteOff() {
        return order.getSalesOrderType() == SalesOrderType.WRITE_OFF;
    }

    @Override
    protected String getComment() {
        // A write-off prints no comment; a dispatch prints its document description.
        return isWriteOff() ? "" : dispatchDocument.getDescription();
    }

    @Override
    protected Money getAmountDue() {
        // With no dispatch document the order's discount is applied to the printable document's
        // lines instead.
        Discount disount = dispatchDocument == null ? order.getDiscount() : dispatchDocument.getDiscount();
        return OrderLine.calculateGrossTotal(printableDocument.getOrderLines(), disount);
    }

    @Override
    protected String getDocumentNumber() {
        if (isWriteOff()) {
            return order.getNumber().getFullNumber();
        } else {
            return printableDocument.getDocument().getNumber().getFullNumber();
        }
    }

    @Override
    protected PartySummary getDocumentRecipientPartySummary() {
        // A delivery receiver set on the order takes precedence over the recipient chosen by the
        // superclass.
        if (order.getDeliveryReceiver() != null) {
            return order.getDeliveryReceiver();
        } else {
            return super.getDocumentRecipientPartySummary();
        }
    }

    @Override
    protected PartySummary getDeliveryRecipientPartySummary() {
        // Returns null for the delivery recipient, since the recipient above may already be the
        // delivery receiver.
        return null;
    }

    @Override
    protected boolean shouldDisplayBankAccountNumber() {
        return false;
    }

}
