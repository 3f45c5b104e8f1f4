/*
 * Builds report parameters for an A4 order confirmation on top of SalesDocumentReport. The title
 * depends on the sales order type, and the left signature reads waiter or sales agent depending on
 * whether the unit is a restaurant. A requested delivery date is printed in the slot otherwise
 * used for the payment due date. Lines come from all order lines, and the exported file name and
 * document number both use the order's full number.
 */
package si.quasara.blagajna.order.invoice;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.printabledocument.PrintableOrderConfirmation;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class A4OrderConfirmation extends SalesDocumentReport<PrintableOrderConfirmation> {

    public A4OrderConfirmation(PrintableOrderConfirmation document, boolean pricesVisible) {
        super(document, pricesVisible);
    }
    
    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        super.setupParametersByOrderEventType();
                
        String documentTitle;
        // A null type, SALE and GROUP share the generic confirmation title; any other type prints
        // its localised name followed by a colon.
        if (order.getSalesOrderType() == null                  ||  
                order.getSalesOrderType() == SalesOrderType.SALE || 
                order.getSalesOrderType() == SalesOrderType.GROUP) 
        {
           documentTitle = i18n("ReceiptMasterReport.SalesOrder", "ORDER CONFIRMATION:");
        } else {
           documentTitle = order.getSalesOrderType().toLocalizedString() + ":";
        }
        
        parameters.put("receiptNumberLabel", documentTitle);
        parameters.put("dateCreated", i18nBundle.i18n(printableDocument.getTimestamp(), DateFormatKey.SHORT_DATE));
        parameters.put("customerPurchaseOrderReference", order.getCustomerPurchaseOrderReference());
        // A null agent name is printed as an empty string inside the signature label.
        setLeftSignatureLabel(OrganizationUnitSettings.getInstance().isRestaurant()? i18nBundle.i18n("SalesOrderReport.LeftSignatureWaiterLabel", "Waiter: {0}", new Object[]{StringUtils.emptyIfNull(printableDocument.getOrder().getSalesAgentPublicName())}):
                i18nBundle.i18n("SalesOrderReport.LeftSignatureLabel", "Sales agent: {0}", new Object[]{StringUtils.emptyIfNull(printableDocument.getOrder().getSalesAgentPublicName())})
        );
       
        // The delivery date reuses the finalPaymentDate keys, and it is only set when a requested
        // delivery timestamp exists.
        if (printableDocument.getOrder().getRequestedDeliveryTimestamp()!= null) {
            parameters.put("finalPaymentDateLabel", i18n("SalesOrderReport.DeliveryDate", "Delivery date:"));
            parameters.put("finalPaymentDate", i18nBundle.i18n(printableDocument.getOrder().getRequestedDeliveryTimestamp(), DateFormatKey.SHORT_DATE));
        }
       
        myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines())); 
    }
    
    @Override
    protected String getDocumentNumber() {
        return printableDocument.getOrder().getNumber().getFullNumber();
    }

    @Override
    protected DocumentType getDocumentType() {
        return DocumentType.SALES_ORDER;
    }
    
    @Override
    public String getExportFileName() {
        // Slashes in the number become dashes, so number 12/3 gives SalesOrder_12-3.pdf with the
        // default pattern.
        return I18n.i18n("ReceiptMasterReport.FileName.SalesOrder", "SalesOrder_{0}.pdf", new Object[]{getDocumentNumber().replace('/', '-')});
    }
}
