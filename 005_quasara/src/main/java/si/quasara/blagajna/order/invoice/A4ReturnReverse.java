/*
 * Prepares the reverse-return A4 sales document on top of the shared sales-document setup. It sets
 * the reverse-return heading, empty delivered-by and received-by names, the vehicle-label flag,
 * the short creation date and the inventories. Last, it creates the data source over the order's
 * lines.
 */
package si.quasara.blagajna.order.invoice;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.printabledocument.PrintableReturnReverse;
import si.quasara.common.i18n.DateFormatKey;

public class A4ReturnReverse extends SalesDocumentReport<PrintableReturnReverse> {

      public A4ReturnReverse(PrintableReturnReverse printableDocument,
                             boolean pricesVisible) {
            super(printableDocument, pricesVisible);
      }

      @Override
      protected void setupParametersByOrderEventType() throws JRException {
            // This call comes first, so the same-keyed values set below override whatever the
            // parent put there.
            super.setupParametersByOrderEventType();
            parameters.put("receiptNumberLabel", i18n("ReceiptMasterReport.ReverseReturnDocument","REVERSE RETURN:"));
            setDeliveredBy("");
            setReceivedBy("");
            parameters.put("showDeliveryLabels",OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
            parameters.put("dateCreated", i18nBundle.i18n(printableDocument.getTimestamp(), DateFormatKey.SHORT_DATE));
            parameters.put("inventories", getInventories());
            myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines()));
      }

      @Override
      protected String getDocumentNumber() {
            // The printed number is taken from the order's full number.
            return printableDocument.getOrder().getNumber().getFullNumber();
      }
}
