/*
 * Prepares the lease-return A4 sales document. After the shared sales-document setup, it sets its
 * own heading label, blanks the delivered-by and received-by names, and adds the vehicle-label
 * flag from the unit settings, a short creation date and the inventories. It then builds the line
 * data source from the order's lines.
 */
package si.quasara.blagajna.order.invoice;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.printabledocument.PrintableReturnLease;
import si.quasara.common.i18n.DateFormatKey;

public class A4ReturnLease extends SalesDocumentReport<PrintableReturnLease> {

      public A4ReturnLease(PrintableReturnLease printableDocument,
                              boolean pricesVisible) {
            super(printableDocument, pricesVisible);
      }

      @Override
      protected void setupParametersByOrderEventType() throws JRException {
            // The parent setup runs first, so the puts below replace any values the parent stored
            // under the same keys.
            super.setupParametersByOrderEventType();
            parameters.put("receiptNumberLabel", i18n("ReceiptMasterReport.LeaseReturnDocument","LEASE RETURN:"));
            setDeliveredBy("");
            setReceivedBy("");
            parameters.put("showDeliveryLabels",OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
            parameters.put("dateCreated", i18nBundle.i18n(printableDocument.getTimestamp(), DateFormatKey.SHORT_DATE));
            parameters.put("inventories", getInventories());
            myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines()));
      }

      @Override
      protected String getDocumentNumber() {
            // The heading number is the order's full number.
            return printableDocument.getOrder().getNumber().getFullNumber();
      }
}
