/*
 * Builds report parameters for an A4 lease document on top of SalesDocumentReport. The setup fills
 * in the lease title, blank delivered-by and received-by values, the vehicle-label flag, a short
 * creation date, inventories and three return-signature lines. It then builds a lines data source
 * over all order lines, and it prints the order's own full number as the document number.
 */
package si.quasara.blagajna.order.invoice;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.printabledocument.PrintableLease;
import si.quasara.common.i18n.DateFormatKey;

public class A4Lease extends SalesDocumentReport<PrintableLease>  {
    

    public A4Lease(PrintableLease document, boolean pricesVisible) {
        super(document, pricesVisible);
    }

    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        super.setupParametersByOrderEventType();
        parameters.put("receiptNumberLabel", i18n("ReceiptMasterReport.LeaseDocument", "LEASE:"));
    
        setDeliveredBy(""); 
        setReceivedBy(""); 
        parameters.put("showDeliveryLabels", OrganizationUnitSettings.getInstance().isShowVehicleLabelOnDispatchDocument()); 
        parameters.put("dateCreated", i18nBundle.i18n(printableDocument.getTimestamp(), DateFormatKey.SHORT_DATE));           
        parameters.put("inventories", getInventories());
        
        setLeftReverseSignatureLabel(i18n("ReceiptMasterReport.ReturnReceivedByLabel", "Return received by: "));
        setMidleReverseDateSignatureLabel(i18n("ReceiptMasterReport.ReverseDateLabel", "Date: "));
        setRightReverseSignatureLabel(i18n("ReceiptMasterReport.ReturnedByLabel", "Returned by: "));

        // All order lines of the order are printed, with no filtering.
        myDataSource = new LinesDataSource(getDocumentPrintLines(order.getOrderLines())); 
    }

    protected void setLeftReverseSignatureLabel(String label) {
        // Each return-signature parameter is two line breaks, the label, then an underscore blank
        // whose length differs by position.
        parameters.put("leftReverseSignatureLabel", "\n\n" + label + " __________________");
    }
    
     protected void setMidleReverseDateSignatureLabel(String label) {
        parameters.put("midleReverseDateSignatureLabel", "\n\n" + label + " _____________");
    }
    
    protected void setRightReverseSignatureLabel(String label) {
        parameters.put("rightReverseSignatureLabel", "\n\n" + label + " _____________________");
    }  
    
    
    @Override
    protected String getDocumentNumber() {
        // The lease has no number of its own here, so the order's full number is printed.
        return printableDocument.getOrder().getNumber().getFullNumber();
    }

  
}
