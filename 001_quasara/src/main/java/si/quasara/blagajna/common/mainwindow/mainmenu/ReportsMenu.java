/*
 * Builds the Reports menu of the main window in one pass, inside the constructor. It adds a fixed
 * sequence of menu items, and each one ties a localized label to a report form class, in most
 * cases together with a privilege. Global settings, organization unit settings and the default
 * party decide which items are added and which label or form variant is used. They are read only
 * while the menu is built, so a settings change does not alter a menu that already exists.
 * Separators group sale, purchase, inventory and miscellaneous reports, and items supplied by the
 * card plugin come last.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.common.I18n.widgetI18n;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.gui.InventoryReportForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.gui.ProductTypeGroupStatisticsForm;
import si.quasara.blagajna.product.gui.ProductTypeStatisticsForm;
import si.quasara.blagajna.sale.gui.A4MultipleZReportForm;
import si.quasara.blagajna.sale.gui.AccountingSaleReportForm;
import si.quasara.blagajna.sale.gui.AmendOrderLinesReportForm;
import si.quasara.blagajna.sale.gui.BookOfInvoicesReportForm;
import si.quasara.blagajna.sale.gui.BookOfReceivedInvoicesReportForm;
import si.quasara.blagajna.sale.gui.CancelledInvoicesReportForm;
import si.quasara.blagajna.sale.gui.ConsumptionByDocumentsReportForm;
import si.quasara.blagajna.sale.gui.CreditSalePreviewForm;
import si.quasara.blagajna.sale.gui.CroBookOfReceivedInvoicesReportForm;
import si.quasara.blagajna.sale.gui.EnteredAndBilledReportForm;
import si.quasara.blagajna.sale.gui.GoodsConsumptionReportForm;
import si.quasara.blagajna.sale.gui.ProductTypePurchasePreviewForm;
import si.quasara.blagajna.sale.gui.ProductTypePurchaseReportForm;
import si.quasara.blagajna.sale.gui.ProductTypeSalePreviewCompactForm;
import si.quasara.blagajna.sale.gui.ProductTypeSalePreviewForm;
import si.quasara.blagajna.sale.gui.ProductTypeSaleReportForm;
import si.quasara.blagajna.sale.gui.PurchaserSaleReportForm;
import si.quasara.blagajna.sale.gui.ReceiptPrintCountForm;
import si.quasara.blagajna.sale.gui.SaleByDateIntervalReportForm;
import si.quasara.blagajna.sale.gui.SaleByGuestReportForm;
import si.quasara.blagajna.sale.gui.SaleByPurchasePriceReportForm;
import si.quasara.blagajna.sale.gui.SaleBySalesCodeReportForm;
import si.quasara.blagajna.sale.gui.SaleCompareForm;
import si.quasara.blagajna.sale.gui.SaleReportForm;
import si.quasara.blagajna.sale.gui.TipsReportForm;
import si.quasara.blagajna.sale.gui.UserSalePreviewForm;
import si.quasara.blagajna.sale.gui.UserSaleReportForm;
import si.quasara.blagajna.sale.gui.VatReportByOrgUnitsForm;
import si.quasara.blagajna.sale.gui.VatReportForm;
import si.quasara.blagajna.sale.gui.XReportPrintedEventsForm;
import si.quasara.blagajna.till.gui.TillEventsByUserForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;

/**
 * The menu holds no fields or state of its own; all of its content is decided by the constructor
 * below.
 */
public class ReportsMenu extends MgAdaptiveMenu {

    /**
     * The order of the add calls is the order of entries in the menu, so inserting a report means
     * choosing its position among these calls. Each condition is evaluated once, here, against the
     * settings singletons and the default party.
     */
    public ReportsMenu() {
        super(widgetI18n("MenuBar.Reports40", "Reports"));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleByOrganizationUnitsForAccounting",
                "&Accounting sale report"),
                AccountingSaleReportForm.class, Privilege.VIEW_SALE_BY_ORG_UNITS));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleByProducts",
                "Sale by &Products"),
                ProductTypeSaleReportForm.class, Privilege.SALE_BY_PRODUCTS));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleByProductsPreview",
                "Sale by products preview"), ProductTypeSalePreviewForm.class,
                Privilege.SALE_BY_PRODUCTS));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleSingleProduct",
                "Products statistics"),
                ProductTypeStatisticsForm.class, Privilege.SALE_BY_PRODUCTS));
        // The product group statistics item is only offered when product type groups are in use;
        // it shares the SALE_BY_PRODUCTS privilege with the three items above it.
        if (GlobalSettings.getInstance().isUseProductTypesGroups()) {
            add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleSingleProductGroup",
                    "Products group statistics"),
                    ProductTypeGroupStatisticsForm.class, Privilege.SALE_BY_PRODUCTS));
        }
        // This is the only item built with the extra boolean and a keyboard shortcut. The shortcut
        // text comes from a translation key, with "control alt 2" given as the default.
        // KeyStroke.getKeyStroke(String) returns null for text it cannot parse, so a badly
        // translated value yields no shortcut rather than an exception here.
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleByProductsCompactPreview",
                "Sale by days preview"), ProductTypeSalePreviewCompactForm.class,
                Privilege.SALE_BY_PRODUCTS, false, KeyStroke.getKeyStroke(i18n("MenuBar.Lovs.SalesOrdersPreview.KeyStroke",
                "control alt 2"))));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleByOrganizationUnits",
                "&Sale"),
                SaleReportForm.class, Privilege.VIEW_SALE_BY_ORG_UNITS));
        // In a restaurant the label speaks of waiters, otherwise of users. Both branches open the
        // same UserSaleReportForm with the same privilege, so only the wording changes.
        add(new OpenInternalFrameMenuItem(
                (OrganizationUnitSettings.getInstance().isRestaurant() ? widgetI18n("MenuBar.Statistics.SaleByWaiters",
                        "Sale &by waiters")
                        : widgetI18n("MenuBar.Statistics.SaleByUsers", "Sale &by users")),
                UserSaleReportForm.class, Privilege.VIEW_SALE_BY_USERS));
        // This follows the same restaurant switch as the item above, this time for the preview
        // form.
        add(new OpenInternalFrameMenuItem(OrganizationUnitSettings.getInstance().isRestaurant()
                ? widgetI18n("MenuBar.Statistics.SaleByWaitersPreview",
                        "Sale by waiters preview")
                : widgetI18n("MenuBar.Statistics.SaleByUsersPreview", "Sale by users preview"), UserSalePreviewForm.class,
                Privilege.VIEW_SALE_BY_USERS));
        // The tips report appears only when the TIPS module is enabled. It has no privilege of its
        // own and reuses VIEW_SALE_BY_USERS.
        if(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS)) {
            add(new OpenInternalFrameMenuItem(
                    widgetI18n("MenuBar.Statistics.Tips","Tips report"),
                    TipsReportForm.class,
                    Privilege.VIEW_SALE_BY_USERS)
            );
        }
        // Till events are listed only for organization units that use tills.
        if (OrganizationUnitSettings.getInstance().isUseTills()) {
            add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.TillEventsByUsers",
                    "Till Events by Users"),
                    TillEventsByUserForm.class, Privilege.VIEW_TILL_EVENTS_BY_USERS));
        }
        // The separator is added inside this condition, so it appears only together with the
        // credit sale item and never leaves an empty divider.
        if (Party.defaultParty().isMenzaADK()) {
            add(new JSeparator());
            add(new OpenInternalFrameMenuItem(
                    widgetI18n("MenuBar.Statistics.CreditSalePreview", "Credit sale"), CreditSalePreviewForm.class, Privilege.VIEW_SALE_BY_ORG_UNITS));
        }
        // This unconditional separator starts the purchase group.
        add(new JSeparator());
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.PurchaseByProducts",
                "P&urchase by Products"),
                ProductTypePurchaseReportForm.class, Privilege.PURCHASE_BY_PRODUCTS));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.PurchaseByProductsPreview",
                "Purchase by Products preview"), ProductTypePurchasePreviewForm.class,
                Privilege.PURCHASE_BY_PRODUCTS));
        // The received-invoices book is offered only when entering received invoices is enabled.
        // The default party's country then picks the form: Slovenia uses
        // BookOfReceivedInvoicesReportForm and any other party uses the Cro variant. The label key
        // and the privilege are identical in both cases.
        if (OrganizationUnitSettings.getInstance().isEnterReceivedInvoices()) {
            if (Party.isDefaultPartyInSlovenia()) {
                add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.BookOfReceivedInvoicesReport",
                        "Book of received invoices"), BookOfReceivedInvoicesReportForm.class,
                        Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
            } else {
                add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.BookOfReceivedInvoicesReport",
                        "Book of received invoices"), CroBookOfReceivedInvoicesReportForm.class,
                        Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
            }            
        }
        // Inventory keeping adds its own separator plus three consumption and inventory reports.
        // When it is off, none of these appear and the next separator follows the purchase items
        // directly.
        if (GlobalSettings.getInstance().isInventoryKeepingEnabled()) {
            add(new JSeparator());
            add(new OpenInternalFrameMenuItem(
                    widgetI18n("MenuBar.Statistics.GoodsConsumption", "Goods consumption report"),
                    GoodsConsumptionReportForm.class, Privilege.GOODS_CONSUMPTION));
            add(new OpenInternalFrameMenuItem(
                    widgetI18n("MenuBar.Statistics.ConsumptionByDocuments", "Consumption by documents"),
                    ConsumptionByDocumentsReportForm.class, Privilege.VIEW_CONSUMPTION_BY_DOCUMENTS));
            add(new OpenInternalFrameMenuItem(
                    widgetI18n("MenuBar.Statistics.InventoryReport", "Inventory report"),
                    InventoryReportForm.class, Privilege.VIEW_INVENTORY_REPORT));
        }
        // This separator opens the group of remaining sale, VAT, invoice and print-count reports.
        add(new JSeparator());
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleByPurchasePrice",
                "Sale by pu&rchase price"),
                SaleByPurchasePriceReportForm.class, Privilege.SALE_BY_PRODUCTS));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.AmendOrderLinesReport",
                "Amend orderlines report"),
                AmendOrderLinesReportForm.class, Privilege.SALE_BY_PRODUCTS));
        // The two branches use different translation keys but the same default text "&VAT" and the
        // same VatReportByOrgUnitsForm. The number of organization units therefore affects only
        // which translation is looked up.
        add(new OpenInternalFrameMenuItem((Party.defaultParty().hasMultipleOrganizationUnits()
                ? widgetI18n("MenuBar.Statistics.SaleByOrgUnits", "&VAT")
                : widgetI18n("MenuBar.Statistics.SaleSingleUnit", "&VAT")),
                VatReportByOrgUnitsForm.class, Privilege.VIEW_VAT_REPORT));
        // VAT Form O is offered only when the default party is in Slovenia.
        if (Party.isDefaultPartyInSlovenia()) {
            add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.DdvObrazecO",
                    "&VAT Form O"),
                    VatReportForm.class, Privilege.VIEW_VAT_REPORT));
        }
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.PurchaserSaleReport",
                "Sale by purchaser"),
                PurchaserSaleReportForm.class, Privilege.VIEW_SALE_BY_PURCHASER_REPORT));
        // The entered-and-billed report is restaurant-only, using the same isRestaurant check that
        // switches the labels above.
        if (OrganizationUnitSettings.getInstance().isRestaurant()) {
            add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.EnteredAndBilledReport",
                    "Entered and billed report"),
                    EnteredAndBilledReportForm.class, Privilege.VIEW_ENTERED_AND_BILLED_REPORT));
        }
        add(new OpenInternalFrameMenuItem(
                widgetI18n("MenuBar.Statistics.MultipleZReport", "Multiple Z report"), 
                A4MultipleZReportForm.class, Privilege.PRINT_Z_REPORT));
        // The book of invoices is Slovenia-only and shares VIEW_BOOK_OF_INVOICES_REPORT with the
        // received-invoices book.
        if (Party.isDefaultPartyInSlovenia()) {
            add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.BookOfInvoicesReport",
                    "Book of invoices"), BookOfInvoicesReportForm.class,
                    Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
        }
        add(new OpenInternalFrameMenuItem(
                widgetI18n("MenuBar.Statistics.CancelledInvoices", "Cancelled invoices"), 
                CancelledInvoicesReportForm.class,
                Privilege.VIEW_CANCELLED_INVOICES_REPORT));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleByDateIntervalsReport",
                "Sale by time intervals"),
                SaleByDateIntervalReportForm.class, Privilege.VIEW_SALE_BY_DATE_INTERVALS_REPORT));
        add(new OpenInternalFrameMenuItem(widgetI18n("MenuBar.Statistics.SaleCompare",
                "Sale compare"),
                SaleCompareForm.class, Privilege.VIEW_SALE_COMPARE_REPORT));
        add(new OpenInternalFrameMenuItem(
                widgetI18n("MenuBar.Statistics.PrintXReportEvents", "X-Report print events"), 
                XReportPrintedEventsForm.class, Privilege.VIEW_X_REPORT_PRINT_COUNTS));
        add(new OpenInternalFrameMenuItem(
                widgetI18n("MenuBar.Statistics.ReceiptPrintCounts", "Receipt print counts"), 
                ReceiptPrintCountForm.class, Privilege.VIEW_RECEIPT_PRINT_COUNTS));
        // This and the sales code item below are the only items built without a privilege
        // argument. Their presence depends solely on which organization unit settings make the
        // matching fields visible.
        if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
        add(new OpenInternalFrameMenuItem(
                widgetI18n("MenuBar.Statistics.SaleByGuestReport", "Sale by guest report"), 
                SaleByGuestReportForm.class));
        }
        if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
        add(new OpenInternalFrameMenuItem(
                widgetI18n("MenuBar.Statistics.SaleBySalesCodeReport", "Sale by sales code report"), 
                SaleBySalesCodeReportForm.class));
        }
        // Card plugin report items are appended after everything else, with no separator added
        // here. What they contain is up to the plugin that CardPluginFactory returns.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createSalesReportsMenuItems());
    }
}
