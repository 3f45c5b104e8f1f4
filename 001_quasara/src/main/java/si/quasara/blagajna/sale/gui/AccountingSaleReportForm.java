/*
 * Sets up the accounting sale report: runs from the parent constructor, hides the options panel
 * and presets its controls to invoices by VAT date with payments, VAT invoices and detailed tax
 * information.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.sale.DocumentType;

public class AccountingSaleReportForm extends AbstractSaleReportForm {

    @Override
    public String getTitle() {
        return I18n.i18n("AccountingSaleReportForm.Title", "Accounting sale report form");
    }

    @Override
    public void updateBottomPanel() {
        setBottomPanelVisible(false);

        specifyDetailedTaxInformation.setName("AcountingSaleReportForm.SpecifyDetailedTaxInformation");

        specifyDetailedTaxInformation.setSelected(true);
        documentsRadioButton.setSelected(true);
        // Invoices must be selected, because the payment, VAT invoice and tax check boxes count in
        // the report data only while invoices are selected and enabled.
        includedDocumentsJSelectField.setSelected(DocumentType.INVOICE, true);
        specifyPaymentsCheckBox.setSelected(true);
        showVATInvoices.setSelected(true);
        byVatDateField.setSelected(true);
    }
}
