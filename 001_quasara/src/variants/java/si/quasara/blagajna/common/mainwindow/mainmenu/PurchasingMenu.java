/*
 * Builds the Purchasing main menu in its constructor, adding groups of entries as modules and
 * settings allow. Purchase orders come first under the PURCHASE_ORDERS module, then a thermal
 * paper order for the Slovenian default party, then inventory forms. Received invoices,
 * bookkeeping, debts and pricelists appear only inside the inventory-keeping branch, so with
 * inventory keeping off none of them appear. Settings are read once, at construction.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.accounting.gui.BookKeepingAccountsForm;
import si.quasara.blagajna.accounting.gui.PurchaseOrderLineSearchForm;
import si.quasara.blagajna.accounting.gui.ReceivedInvoiceLinesTable;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.DebtsForm;
import si.quasara.blagajna.order.gui.ReceiptDocumentsForm;
import si.quasara.blagajna.order.gui.ReceivedInvoicesForm;
import si.quasara.blagajna.order.gui.edit.PurchaseOrdersForm;
import si.quasara.blagajna.order.wsorder.ThermPaperOrderForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.gui.SupplierPriceListsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;

class PurchasingMenu extends MgAdaptiveMenu {

    public PurchasingMenu() {
        // The menu itself is created with SALES_MENU, while most items inside pass PURCHASE_MENU
        // or narrower privileges.
        super(I18n.widgetI18n("MenuBar.Purchasing", "&Purchasing"), Privilege.SALES_MENU);
        // The separator is added only with purchase orders, so without the module the menu starts
        // straight with the later entries.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PURCHASE_ORDERS)) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Sales.PurchaseOrders", "Purchase orders"),
                    PurchaseOrdersForm.class, Privilege.PURCHASE_MENU, false));
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Tools.OrderLineSearch", "Order line search"),
                PurchaseOrderLineSearchForm.class, Privilege.TOOLS_ORDERLINE_SEARCH));
            add(new JSeparator());
        }
        // The thermal paper item needs the default party in Slovenia and a brand other than
        // MicroPos, and passes no Privilege.
        if (Party.defaultParty().isInSlovenia() && !Branding.isMicroPos()) {
            add(new OpenInternalFrameMenuItem(
                    I18n.widgetI18n("MenuBar.Purchasing.ThermPaperOrder",
                            "Order thermal paper"), ThermPaperOrderForm.class));
        }
        // Every entry from here on depends on inventory keeping.
        if (GlobalSettings.getInstance().isInventoryKeepingEnabled()) {
            add(new OpenInternalFrameMenuItem(
                I18n.widgetI18n("MenuBar.Sales.ReceiptDocuments", "Receipt documents"), ReceiptDocumentsForm.class,
                Privilege.PURCHASE_MENU, false, KeyStroke.getKeyStroke(
                    I18n.i18n("MenuBar.Lovs.ReceiptDocuments.KeyStroke", "control alt P"))));
            // Received invoices also need the organization unit to enter received invoices.
            if (OrganizationUnitSettings.getInstance().isEnterReceivedInvoices()) {
                add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.ReceivedInvoices",
                    "Received invoices"), ReceivedInvoicesForm.class, Privilege.PURCHASE_MENU,
                    false));
            }
            // Both bookkeeping entries need bookkeeping enabled; the invoice lines table reuses
            // the TOOLS_ORDERLINE_SEARCH privilege of order line search.
            if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
                add(new OpenInternalFrameMenuItem(I18n.widgetI18n("Paprika",
                        "Konti postavk prejetih ra\u010dunov"), ReceivedInvoiceLinesTable.class,
                        Privilege.TOOLS_ORDERLINE_SEARCH));
                add(new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Lovs.BookKeepingAccounts", "Bookkeeping accounts"),
                    BookKeepingAccountsForm.class, Privilege.BOOKKEEPING_ACCOUNTS_LOV));
            }
            add(new JSeparator());
            // Debts are left out for restaurant organization units.
            if (!OrganizationUnitSettings.getInstance().isRestaurant()) {
                add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Debts", "Debts"),
                        DebtsForm.class, Privilege.DEBTS, false));
            }
            // ABSOLUTE_READ is checked first, so with both modules enabled only the "Absolute read
            // pricelists" label appears; either branch opens SupplierPriceListsForm and adds its
            // own separator.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ABSOLUTE_READ)) {
                add(new JSeparator());
                add(new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Tools.TalvaVio", "Absolute read pricelists"),
                        SupplierPriceListsForm.class));
            } else if (GlobalSettings.getInstance().isModuleEnabled(
                        AdvantikModule.SUPPLIER_PRICELISTS)) {
                add(new JSeparator());
                add(new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Tools.SupplierPriceLists", "Supplier pricelists"),
                        SupplierPriceListsForm.class));
            }
        }
    }

}
