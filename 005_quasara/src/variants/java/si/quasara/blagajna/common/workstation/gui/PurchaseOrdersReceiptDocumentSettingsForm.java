/*
 * Lets the user edit four receipt-document properties per organization unit through one grouped
 * editor, filled from the settings data when the form is built and written back on save.
 * updateForm creates the editor and assigns it to the field that updateData and isModified use, so
 * it must run before either of them.
 */
package si.quasara.blagajna.common.workstation.gui;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PurchaseOrdersReceiptDocumentOnOrgUnitEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.common.data.Entity;

public class PurchaseOrdersReceiptDocumentSettingsForm extends SettingsPanel {
    public final static Logger LOG = Logger.getLogger(PurchaseOrdersReceiptDocumentSettingsForm.class);

    /**
     * Grouped editor over the organization-unit settings, each unit getting its own
     * PurchaseOrdersReceiptDocumentOnOrgUnitEditor.
     */
    private SettingsItemComponent purchaseOrdersReceiptDocumentOnOrgUnitEditor;

    public PurchaseOrdersReceiptDocumentSettingsForm() {
        super(I18n.i18n("PurchaseOrdersReceiptDocumentSettingsForm.Title", "Receipt document"));
    }

    @Override
    protected void updateForm() {
        purchaseOrdersReceiptDocumentOnOrgUnitEditor = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity ou) {
                return new PurchaseOrdersReceiptDocumentOnOrgUnitEditor();
            }
        };
        // The four property names passed here must stay identical to the lists in updateData and
        // isModified; if one list changes alone, the editor would save or compare properties other
        // than those it shows.
        purchaseOrdersReceiptDocumentOnOrgUnitEditor.setData(((SettingsBundle)data).getOrganizationUnitSettings(), "allowChangingCatalogPricesInPurchaseOrderForm", "printSalesPriceAndMarginOnPurchaseOrders", "receiptDocumentPriceList", "nabisClientId"); // add property to be edited in this field
        add(I18n.widgetI18n("PurchaseOrdersReceiptDocumentSettingsForm.PurchaseOrdersReceiptDocumentOnOrgUnitEditor", "Organizations: "), purchaseOrdersReceiptDocumentOnOrgUnitEditor, false);

    }

    @Override
    protected void updateData() {
        purchaseOrdersReceiptDocumentOnOrgUnitEditor.updateData(((SettingsBundle)data).getOrganizationUnitSettings(), "allowChangingCatalogPricesInPurchaseOrderForm", "printSalesPriceAndMarginOnPurchaseOrders", "receiptDocumentPriceList", "nabisClientId");
        // Marks the organization-unit settings as changed on every save, even when isModified
        // would return false.
        data.setOrganizationUnitSettingsModified(true);
    }

    @Override
    public boolean isModified() {
        // Reports a change only when the editor finds one of the four listed properties different
        // from the stored settings.
        return purchaseOrdersReceiptDocumentOnOrgUnitEditor.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), "allowChangingCatalogPricesInPurchaseOrderForm", "printSalesPriceAndMarginOnPurchaseOrders", "receiptDocumentPriceList", "nabisClientId");
    }

}
