/*
 * Builds the Purchasing menu in its constructor, passing a sales-menu privilege to the base menu
 * and then adding entries gated by module flags, organization-unit settings and the default party.
 * Nearly everything after the thermal-paper entry sits under the inventory-keeping check. With
 * inventory keeping off, the menu holds only the purchase-order entries, if that module is
 * enabled, and thermal paper. The extended-features flag is read once and splits the section: when
 * it is on the bookkeeping accounts form appears, and when it is off the purchase and VAT reports
 * appear.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.accounting.gui.BookKeepingAccountsForm;
import si.quasara.blagajna.accounting.gui.PurchaseOrderLineSearchForm;
import si.quasara.blagajna.accounting.gui.ReceivedInvoiceLinesTable;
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
import si.quasara.blagajna.sale.gui.BookOfReceivedInvoicesReportForm;
import si.quasara.blagajna.sale.gui.CroBookOfReceivedInvoicesReportForm;
import si.quasara.blagajna.sale.gui.ProductTypePurchaseReportForm;
import si.quasara.blagajna.sale.gui.VatReportByOrgUnitsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;

class PurchasingMenu extends MgAdaptiveMenu {

    public PurchasingMenu() {
        super(I18n.widgetI18n("MenuBar.Purchasing", "&Purchasing"), Privilege.SALES_MENU);

        // Read a single time, so every later branch sees the same value while the menu is built.
        boolean advantik40 = GlobalSettings.getInstance().isShowAdvantik40Features();

        // Purchase orders and order line search come as a pair with their own separator, and only
        // with the purchase orders module.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.PURCHASE_ORDERS)) {
            add(
                    new OpenInternalFrameMenuItem(
                            I18n.widgetI18n("MenuBar.Sales.PurchaseOrders", "Purchase orders"),
                            PurchaseOrdersForm.class, Privilege.PURCHASE_MENU, false
                            )
                    );
            add(
                    new OpenInternalFrameMenuItem(
                            I18n.widgetI18n("MenuBar.Tools.OrderLineSearch", "Order line search"),
                            PurchaseOrderLineSearchForm.class, Privilege.TOOLS_ORDERLINE_SEARCH
                            )
                    );
            add(new JSeparator());
        }

        // Added with no privilege argument and no condition, so it is present in every
        // configuration.
        add(
                new OpenInternalFrameMenuItem(
                        I18n.widgetI18n("MenuBar.Purchasing.ThermPaperOrder", "Order thermal paper"),
                        ThermPaperOrderForm.class
                        )
                );

        // Receipt documents, received invoices, bookkeeping, debts, price lists and reports all
        // depend on this flag.
        if (GlobalSettings.getInstance().isInventoryKeepingEnabled()) {
            add(
                    new OpenInternalFrameMenuItem(
                            I18n.widgetI18n("MenuBar.Sales.ReceiptDocuments", "Receipt documents"),
                            ReceiptDocumentsForm.class, Privilege.PURCHASE_MENU, false,
                            KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.ReceiptDocuments.KeyStroke", "control alt P"))

                            )
                    );

            // Received invoices need this organization-unit setting on top of inventory keeping;
            // the same setting later decides whether the book of received invoices report is
            // added.
            if (OrganizationUnitSettings.getInstance().isEnterReceivedInvoices()) {
                add(
                        new OpenInternalFrameMenuItem(
                                I18n.widgetI18n("MenuBar.Sales.ReceivedInvoices", "Received invoices"),
                                ReceivedInvoicesForm.class, Privilege.PURCHASE_MENU, false
                                )
                        );
            }

            // The received-invoice lines table reuses the order line search privilege; the
            // accounts form also needs the extended-features flag on.
            if (GlobalSettings.getInstance().isBookKeepingEnabled()) {
                add(
                        new OpenInternalFrameMenuItem(
                                I18n.widgetI18n("Paprika", "Konti prejetih računov"),
                                ReceivedInvoiceLinesTable.class, Privilege.TOOLS_ORDERLINE_SEARCH
                                )
                        );
                if (advantik40) {
                    add(new OpenInternalFrameMenuItem(
                            I18n.widgetI18n("MenuBar.Lovs.BookKeepingAccounts", "Bookkeeping accounts"),
                            BookKeepingAccountsForm.class, Privilege.BOOKKEEPING_ACCOUNTS_LOV)
                    );
                }
            }

            add(new JSeparator());

            // Debts is skipped for restaurant organization units.
            if (!OrganizationUnitSettings.getInstance().isRestaurant()) {
                add(
                        new OpenInternalFrameMenuItem(
                                I18n.widgetI18n("MenuBar.Sales.Debts", "Debts"),
                                DebtsForm.class, Privilege.DEBTS, false
                                )
                );
            }

            // At most one price-list entry is added: when both modules are enabled the absolute
            // read branch wins. Both branches open the same SupplierPriceListsForm under different
            // labels.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ABSOLUTE_READ)) {
                add(new JSeparator());
                add(
                        new OpenInternalFrameMenuItem(
                                I18n.widgetI18n("MenuBar.Tools.TalvaVio", "Absolute read pricelists"),
                                SupplierPriceListsForm.class
                                )
                );
            } else if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SUPPLIER_PRICELISTS)) {
                add(new JSeparator());
                add(
                        new OpenInternalFrameMenuItem(
                                I18n.widgetI18n("MenuBar.Tools.SupplierPriceLists", "Supplier pricelists"),
                                SupplierPriceListsForm.class
                                )
                );
            }

            // Reports appear only when the extended-features flag is off, the opposite of the
            // bookkeeping accounts condition above.
            if (!advantik40) {
                add(new JSeparator());

                add(
                        new OpenInternalFrameMenuItem(
                                I18n.widgetI18n("MenuBar.Statistics.PurchaseByProducts", "P&urchase by Products"),
                                ProductTypePurchaseReportForm.class, Privilege.PURCHASE_BY_PRODUCTS
                                )
                );
                // Only the label key changes with the number of organization units; both defaults
                // read "&VAT", and the form and privilege are the same.
                add(
                        new OpenInternalFrameMenuItem(
                                Party.defaultParty().hasMultipleOrganizationUnits()
                                ? I18n.widgetI18n("MenuBar.Statistics.SaleByOrgUnits", "&VAT")
                                : I18n.widgetI18n("MenuBar.Statistics.SaleSingleUnit", "&VAT"),
                                VatReportByOrgUnitsForm.class, Privilege.VIEW_VAT_REPORT
                                )
                );

                if (OrganizationUnitSettings.getInstance().isEnterReceivedInvoices()) {
                    // The label and privilege are the same either way, and the default party's
                    // country picks the form class, so any party outside Slovenia gets
                    // CroBookOfReceivedInvoicesReportForm.
                    if (Party.isDefaultPartyInSlovenia()) {
                        add(
                                new OpenInternalFrameMenuItem(
                                        I18n.widgetI18n("MenuBar.Statistics.BookOfReceivedInvoicesReport", "Book of received invoices"),
                                        BookOfReceivedInvoicesReportForm.class, Privilege.VIEW_BOOK_OF_INVOICES_REPORT
                                        )
                        );
                    } else {
                        add(
                                new OpenInternalFrameMenuItem(
                                        I18n.widgetI18n("MenuBar.Statistics.BookOfReceivedInvoicesReport", "Book of received invoices"),
                                        CroBookOfReceivedInvoicesReportForm.class, Privilege.VIEW_BOOK_OF_INVOICES_REPORT
                                        )
                        );
                    }
                }

            }
        }
    }
}
