/*
 * Prepares the reverse A4 document the same way as the return documents, with its own reverse
 * heading. It also fills three signature parameters (return received by, date, returned by). Each
 * of them starts two lines down and ends in an underscore blank for handwriting.
 */
package si.quasara.blagajna.order.invoice;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.printabledocument.PrintableReverse;
import si.quasara.common.i18n.DateFormatKey;

public class A4Reverse extends SalesDocumentReport<PrintableReverse> {

      public A4Reverse(PrintableReverse printableDocument,
                       boolean pricesVisible) {
            super(printableDocument, pricesVisible);
      }

      @Override
      protected void setupParametersByOrderEventType() throws JRException {
            // The parent setup runs first; the keys set below win over same-named parent values.
            super.setupParametersByOrderEventType();
            parameters.put("receiptNumberLabel", i18n("ReceiptMasterReport.ReverseDocument","REVERSE:"));
            setDeliveredBy("");
            setReceivedBy("");
            parameters.put("showDeliveryLabels",OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
            parameters.put("dateCreated", i18nBundle.i18n(printableDocument.getTimestamp(), DateFormatKey.SHORT_DATE));
            parameters.put("inventories", getInventories());
            setLeftReverseSignatureLabel(i18n("ReceiptMasterReport.ReturnReceivedByLabel","Return received by: "));
            setMidleReverseDateSignatureLabel(i18n("ReceiptMasterReport.ReverseDateLabel","Date: "));
            setRightReverseSignatureLabel(i18n("ReceiptMasterReport.ReturnedByLabel","Returned by: "));
            myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines()));
      }

      /**
       * Prefixes two newlines and appends a space plus an underscore blank. For example, the
       * default "Return received by: " becomes "\n\nReturn received by:  __________________", with
       * two spaces before the blank. The setter is protected, so subclasses can pass other text.
       */
      protected void setLeftReverseSignatureLabel(String label) {
            parameters.put("leftReverseSignatureLabel", "\n\n"+label+" __________________");
      }

      protected void setMidleReverseDateSignatureLabel(String label) {
            // Same pattern with a shorter blank; the three setters differ only in key and
            // underscore count.
            parameters.put("midleReverseDateSignatureLabel", "\n\n"+label+" _____________");
      }

      protected void setRightReverseSignatureLabel(String label) {
            parameters.put("rightReverseSignatureLabel", "\n\n"+label+" _____________________");
      }


      @Override
      protected String getDocumentNumber() {
            return printableDocument.getOrder().getNumber().getFullNumber();
      }
}
