/*
 * Fills the parameters and rows of the A4 consignment report. After the base setup it labels the
 * document as a consignment, blanks the delivered-by and received-by fields, and copies the
 * vehicle-label setting. It then prints the printable document's timestamp as a short date and
 * builds one row per order line.
 */
package si.quasara.blagajna.order.invoice;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.blagajna.order.printabledocument.PrintableConsignment;
import si.quasara.common.i18n.DateFormatKey;

public class A4Consignment extends SalesDocumentReport<PrintableConsignment> {

        public A4Consignment(ConsignmentEvent orderEvent, boolean pricesVisible) {
                super(orderEvent, pricesVisible);
        }

        @Override
        protected void setupParametersByOrderEventType() throws JRException {
                super.setupParametersByOrderEventType();

                parameters.put("receiptNumberLabel", i18n("ReceiptMasterReport.ConsignationDocument", "CONSIGNMENT DOCUMENT:"));

                setDeliveredBy("");
                setReceivedBy("");
                parameters.put("showDeliveryLabels", OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument());
                parameters.put("dateCreated", i18nBundle.i18n(printableDocument.getTimestamp(), DateFormatKey.SHORT_DATE));

                // Replaces whatever row source the base setup left, so the printed rows come from
                // the order's own lines.
                myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines()));
        }

        @Override
        protected String getDocumentNumber() {
                // Prints the order's full number, so the consignment carries the same number as
                // the order it belongs to.
                return printableDocument.getOrder().getNumber().getFullNumber();
        }

}
