/*
 * Builds a settings panel with one editor covering three receipt-document fields of the
 * organization-unit settings, and keeps it in step with the shared settings data. updateForm
 * creates the editor and loads it, updateData writes its values back, and isModified compares them
 * with the stored values. All three calls pass the same three field names in the same order, so a
 * field added to one call must be added to the other two.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PurchaseOrdersReceiptDocumentOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class PurchaseOrdersReceiptDocumentSettingsForm extends SettingsPanel {

    public static final Logger LOG = Logger.getLogger(PurchaseOrdersReceiptDocumentSettingsForm.class);

    private SettingsItemComponent purchaseOrdersReceiptDocumentOnOrgUnitEditor;


    public PurchaseOrdersReceiptDocumentSettingsForm() {
        super(I18n.i18n("PurchaseOrdersReceiptDocumentSettingsForm.Title", "Receipt document"));
    }  
    
    
    @Override
    protected void updateForm() {
        // An anonymous subclass supplies the concrete editor through createGuiField. The field is
        // only assigned here, so updateData and isModified need updateForm to have run first.
        purchaseOrdersReceiptDocumentOnOrgUnitEditor = new SettingsItemComponent() {
                @Override
                protected GuiField createGuiField(Entity data) {
                    return new PurchaseOrdersReceiptDocumentOnOrgUnitEditor();
                }
            };
        purchaseOrdersReceiptDocumentOnOrgUnitEditor.setData(data.getOrganizationUnitSettings(), "allowChangingCatalogPricesInPurchaseOrderForm", "printSalesPriceAndMarginOnPurchaseOrders", "receiptDocumentPriceList");
        add(I18n.widgetI18n("PurchaseOrdersReceiptDocumentSettingsForm.PurchaseOrdersReceiptDocumentOnOrgUnitEditor", "Organizations: "), purchaseOrdersReceiptDocumentOnOrgUnitEditor, false);
    }    
    
    
    @Override
    protected void updateData() {
        purchaseOrdersReceiptDocumentOnOrgUnitEditor.updateData(data.getOrganizationUnitSettings(), "allowChangingCatalogPricesInPurchaseOrderForm", "printSalesPriceAndMarginOnPurchaseOrders", "receiptDocumentPriceList");
        // The modified flag is set on every save, even when the editor's values match the stored
        // ones.
        data.setOrganizationUnitSettingsModified(true);
    }


    @Override
    public boolean isModified() {
        return purchaseOrdersReceiptDocumentOnOrgUnitEditor.isModified(data.getOrganizationUnitSettings(), "allowChangingCatalogPricesInPurchaseOrderForm", "printSalesPriceAndMarginOnPurchaseOrders", "receiptDocumentPriceList");
    }

}
