/*
 * Builds a Sales menu whose entries each open a form class in an internal frame, most of them
 * guarded by a privilege. The constructor does all the work. It reads the organization unit
 * settings, the global module settings, the default party and the current user once, and adds or
 * leaves out entries accordingly, so later changes to those settings do not alter a menu that has
 * already been built. Separators split the entries into groups, and the card plugin appends its
 * own entries last. A private helper builds a Reports submenu in the same style, and isGda checks
 * the default party inside a Hibernate session.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.accounting.gui.SalesOrderLineSearchForm;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.gui.CommentsForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.inventory.gui.mealplanner.MealPlansForm;
import si.quasara.blagajna.mealregistration.gui.DailyOffersGeneratorForm;
import si.quasara.blagajna.order.gui.DocumentSummariesForm;
import si.quasara.blagajna.order.gui.InvoiceLinesForm;
import si.quasara.blagajna.order.gui.IssuedAdvancePaymentsForm;
import si.quasara.blagajna.order.gui.IssuedConsumptionsForm;
import si.quasara.blagajna.order.gui.IssuedCreditNotesForm;
import si.quasara.blagajna.order.gui.IssuedDispatchDocumentsForm;
import si.quasara.blagajna.order.gui.IssuedInternalConsumptionsForm;
import si.quasara.blagajna.order.gui.IssuedInvoicesForm;
import si.quasara.blagajna.order.gui.IssuedQuotationsForm;
import si.quasara.blagajna.order.gui.IssuedRepresentationsForm;
import si.quasara.blagajna.order.gui.OrderPreparationPointsForm;
import si.quasara.blagajna.order.gui.UninvoicedDispatchDocumentsForm;
import si.quasara.blagajna.order.gui.edit.AdvantikProxyOrdersForm;
import si.quasara.blagajna.order.gui.edit.SalesBookInvoiceForm;
import si.quasara.blagajna.order.gui.edit.SalesChannelsForm;
import si.quasara.blagajna.order.gui.edit.SalesOrdersForm;
import si.quasara.blagajna.order.gui.edit.UninvoicedOrdersWithPayments;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.IndebtedPartiesForm;
import si.quasara.blagajna.party.gui.MealTicketPrintForm;
import si.quasara.blagajna.product.catalog.gui.DailyOfferTypesForm;
import si.quasara.blagajna.product.catalog.gui.DailyOffersForm;
import si.quasara.blagajna.registration.gui.MealRegistrationsForm;
import si.quasara.blagajna.sale.gui.A4MultipleZReportForm;
import si.quasara.blagajna.sale.gui.AmendOrderLinesReportForm;
import si.quasara.blagajna.sale.gui.BookOfInvoicesReportForm;
import si.quasara.blagajna.sale.gui.CancelledInvoicesReportForm;
import si.quasara.blagajna.sale.gui.EnteredAndBilledReportForm;
import si.quasara.blagajna.sale.gui.ProductTypeSalePreviewCompactForm;
import si.quasara.blagajna.sale.gui.ProductTypeSalePreviewForm;
import si.quasara.blagajna.sale.gui.PurchaserSaleReportForm;
import si.quasara.blagajna.sale.gui.ReceiptPrintCountForm;
import si.quasara.blagajna.sale.gui.SaleByDateIntervalReportForm;
import si.quasara.blagajna.sale.gui.SaleByGuestReportForm;
import si.quasara.blagajna.sale.gui.SaleByPurchasePriceReportForm;
import si.quasara.blagajna.sale.gui.SaleBySalesCodeReportForm;
import si.quasara.blagajna.sale.gui.SaleCompareForm;
import si.quasara.blagajna.sale.gui.SalesDataAccessesSettingsForm;
import si.quasara.blagajna.sale.gui.SalesIntervalsForm;
import si.quasara.blagajna.sale.gui.ServiceAreasForm;
import si.quasara.blagajna.sale.gui.StandaloneSalesDataAccessSettingsForm;
import si.quasara.blagajna.sale.gui.VatReportByOrgUnitsForm;
import si.quasara.blagajna.sale.gui.VatReportForm;
import si.quasara.blagajna.sale.gui.XReportPrintedEventsForm;
import si.quasara.blagajna.till.gui.CashBookEventsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Package-private, so it can only be created from this package; it inherits from MgAdaptiveMenu,
 * which receives every add and addGroupedMenuItems call below.
 */
class SalesMenu extends MgAdaptiveMenu {

    /**
     * The unchecked warnings come from calls made while the menu is built; the annotation silences
     * them for the whole constructor.
     */
    @SuppressWarnings("unchecked")
    public SalesMenu() {
        // The menu's own label and its guarding privilege, SALES_MENU, are passed up before any
        // entry is added; each entry below carries its own privilege in addition.
        super(I18n.widgetI18n("MenuBar.Sales", "&Sales"), Privilege.SALES_MENU);

        // Sales menu
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Sale40", "All documents and open orders"), SalesOrdersForm.class, Privilege.SALE_MENU, false,
                KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.SalesOrders.KeyStroke", "control alt 1"))));
        // The same sales-code visibility flag also decides whether the sales-by-sales-code report
        // is added in createReportsSubMenu.
        if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesChannels", "Sales channels"), SalesChannelsForm.class, Privilege.SALE_MENU, true));
        }
        // Only added when the default party's isQuasara check is true; its key stroke comes from a
        // separate translation key, so its default binding is control alt D rather than the
        // binding used by the first entry.
        if (Party.defaultParty().isQuasara()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DirectOrders", "Direct orders"), AdvantikProxyOrdersForm.class, Privilege.SALE_MENU, false,
                    KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.DirectSalesOrders.KeyStroke", "control alt D"))));
        }
        // The menu key sits under Tools, but the entry is placed in this Sales menu; the privilege
        // TOOLS_ORDERLINE_SEARCH is what guards it.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.OrderLineSearch", "Order line search"), SalesOrderLineSearchForm.class, Privilege.TOOLS_ORDERLINE_SEARCH));

        // Kept in a local variable instead of being added directly because its enabled state must
        // be set before it is added.
        MgMenuItem documentLinesMenuItem = new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.QuickInvoices", "Document lines"), InvoiceLinesForm.class,
                Privilege.DOCUMENT_LINES);
        // Enabled on a replication master, on any node that is not a replication slave, or when
        // isGda is true. The checks short-circuit, so isGda and its database session only run for
        // a slave that is not a master. For example, a slave that is not a master gets an enabled
        // entry only if the party check returns true; otherwise the entry is shown disabled rather
        // than left out.
        documentLinesMenuItem.setEnabled(ReplicationUtils.isReplicationMaster() || !ReplicationUtils.isReplicationSlave()
                || isGda());
        add(documentLinesMenuItem);

        // Closes the first group of entries before the issued-documents group starts.
        add(new JSeparator());
        // When the registration flag is set, the sales book invoice entry gets a group of its own;
        // the second separator is inside the block so no empty group appears when the flag is off.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesBookInvoice", "Sales book invoice"), SalesBookInvoiceForm.class, Privilege.ISSUED_DOCUMENTS));
            add(new JSeparator());
        }
        // Issued invoices, credit notes, dispatch documents and the sales documents summary are
        // always added; the other issued-document entries depend on module flags or on the
        // restaurant setting. All of them share the ISSUED_DOCUMENTS privilege.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedInvoices", "Issued invoices"), IssuedInvoicesForm.class, Privilege.ISSUED_DOCUMENTS));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedCreditNotes", "Issued credit notes"), IssuedCreditNotesForm.class, Privilege.ISSUED_DOCUMENTS));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedQuotations", "Issued quotations"), IssuedQuotationsForm.class, Privilege.ISSUED_DOCUMENTS));
        }
        // The same advance-payment module flag also gates the uninvoiced-orders-with-payments
        // entry in the next group.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ADVANCE_PAYMENT_DOCUMENTS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedAdvancePayments", "Issued advance payments"),
                    IssuedAdvancePaymentsForm.class, Privilege.ISSUED_DOCUMENTS));
        }
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedDispatchDocuments", "Issued dispatch documents"),
                IssuedDispatchDocumentsForm.class, Privilege.ISSUED_DOCUMENTS));
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Documents", "Sales Documents"), DocumentSummariesForm.class, Privilege.ISSUED_DOCUMENTS));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CONSUMPTIONS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedConsumptions", "Issued consumptions"), IssuedConsumptionsForm.class,
                    Privilege.ISSUED_DOCUMENTS));
        }
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.INTERNAL_CONSUMPTIONS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedInternalConsumptions", "Issued internal consumptions"),
                    IssuedInternalConsumptionsForm.class, Privilege.ISSUED_DOCUMENTS));
        }
        // The restaurant setting also gates the entered-and-billed report in createReportsSubMenu.
        if (OrganizationUnitSettings.getInstance().isRestaurant()) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedRepresentations", "Issued representations"),
                    IssuedRepresentationsForm.class, Privilege.ISSUED_DOCUMENTS));
        }
        add(new JSeparator());
        // Group invoicing has its own privilege, GROUP_INVOICE, while the entry opens the
        // uninvoiced dispatch documents form.
        add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.GroupInvoice", "Group Invoice"), UninvoicedDispatchDocumentsForm.class, Privilege.GROUP_INVOICE));
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ADVANCE_PAYMENT_DOCUMENTS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.UninvoicedOrdersWithPayments", "Uninvoiced orders with payments"), UninvoicedOrdersWithPayments.class, Privilege.ISSUED_DOCUMENTS));
        }

        // The indebted parties entry is tied to the bank statement module flag rather than to a
        // sales module.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IndebtedParties", "Indebted parties"), IndebtedPartiesForm.class, Privilege.INDEBTED_PARTIES));
        }

        // Both the POS module and the sales intervals setting must be on. The separator is inside
        // the block, so no separator is added when the group is empty.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS) && GlobalSettings.getInstance().isSalesIntervalsEnabled()) {
            add(new JSeparator());
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesInterval", "Sales interval"), SalesIntervalsForm.class, Privilege.SALES_INTERVAL));
            // Nested, so cash book events need the POS module, sales intervals and the cash book
            // module all enabled; the entry reuses the SALES_INTERVAL privilege.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CASH_BOOK)) {
                add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.CashBookEvents", "Cash book events"), CashBookEventsForm.class, Privilege.SALES_INTERVAL));
            }
        }

        // Lovs
        add(new JSeparator());
        // These three entries are added without a privilege argument, unlike most others in the
        // menu.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOfferTypes", "Daily offer types"), DailyOfferTypesForm.class));
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOffers", "Daily offers"), DailyOffersForm.class));
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOffersGeneratorForm", "Generate daily offers"), DailyOffersGeneratorForm.class));
        }
        // Added if either the organization-unit registration flag or the global registrations
        // module is on; no privilege argument is passed.
        if (OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REGISTRATIONS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Registrations", "Registrations"), MealRegistrationsForm.class));
        }
        // Comments and order preparation points appear together under one module flag but have
        // separate privileges.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Comment", "Comments"), CommentsForm.class, Privilege.COMMENTS_LOV));
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.OrderPreparationPoints", "Order preparation points"), OrderPreparationPointsForm.class,
                    Privilege.AREAS_OF_ORDER_PREPARATION_POINTS_LOV));
        }
        // Added for every service point selection option except NOT_POSSIBLE.
        if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() != ServicePointSelectionOption.NOT_POSSIBLE) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.ServiceAreas", "Areas of Service"), ServiceAreasForm.class, Privilege.AREAS_OF_SERVICE_LOV));
        }

        add(new JSeparator());
        // The meal planner is added when either the manufacturing or the daily offers module is
        // on.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING) || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS)) {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.MealPlanner", "Meal planner"), MealPlansForm.class, Privilege.TOOLS_MEAL_PLANNER));
            // The meal ticket print entry needs the meal planner condition above and also the
            // default party's isMNZ check; its default label is kept as written and has no
            // privilege argument.
            if (Party.defaultParty().isMNZ()) {
                add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.MealTicketPrint", "Tiskanje prehranskih bonov"), MealTicketPrintForm.class));
            }
        }
        // Both conditions must hold to get the multi-unit form; in every other case the same label
        // opens the standalone form. For example, a party with several units but a user assigned
        // to only one gets the standalone form.
        if (Party.defaultParty().hasMultipleOrganizationUnits() && User.currentUser().hasMoreThanOneOrganizationUnit()) {
            // Privilege.or combines the two privileges, so one entry serves for either the lock
            // date or the bookkeeping date privilege.
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DataAccess", "Data access"), SalesDataAccessesSettingsForm.class,
                    Privilege.or(Privilege.SALES_DATA_LOCK_DATE, Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE)));
        } else {
            add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DataAccess", "Data access"), StandaloneSalesDataAccessSettingsForm.class,
                    Privilege.or(Privilege.SALES_DATA_LOCK_DATE, Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE)));
        }
        add(new JSeparator());
        // Entries supplied by the card plugin are placed after a final separator, so they always
        // come last in the menu.
        addGroupedMenuItems(CardPluginFactory.getCardPlugin().createSalesMenuItems());
    }

    /**
     * Opens its own session for every call and closes it in the finally block, so the session is
     * released even if loading the party or the isGDA check throws.
     */
    private boolean isGda() {
        Session session = HibernateUtils.createSession();
        try {
            // The default party is loaded into this fresh session before it is queried, so isGDA
            // runs against the instance that the session manages.
            Party defaultParty = HibernateUtils.loadInSession(session, Party.defaultParty());
            return defaultParty.isGDA();
        } finally {
            session.close();
        }
    }

    /**
     * Builds and returns a separate adaptive Reports menu; nothing is added to this menu here, so
     * attaching the result is up to the caller.
     */
    @SuppressWarnings("unchecked")
    private MgMenu createReportsSubMenu() {
        // Unlike the Sales menu, this submenu is created with only a label and no privilege.
        MgMenu reportsMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Reports", "Reports"));
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByPurchasePrice", "Sale by pu&rchase price"), SaleByPurchasePriceReportForm.class,
                Privilege.SALE_BY_PRODUCTS));
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.AmendOrderLinesReport", "Amend orderlines report"), AmendOrderLinesReportForm.class,
                Privilege.SALE_BY_PRODUCTS));
        // Both label keys default to the same text, but each uses its own translation key
        // depending on whether the default party has several organization units; the same form
        // opens in either case.
        reportsMenu.add(new OpenInternalFrameMenuItem(Party.defaultParty().hasMultipleOrganizationUnits()
                ? I18n.widgetI18n("MenuBar.Statistics.SaleByOrgUnits", "&VAT")
                : I18n.widgetI18n("MenuBar.Statistics.SaleSingleUnit", "&VAT"), VatReportByOrgUnitsForm.class,
                Privilege.VIEW_VAT_REPORT));
        // The VAT form entry and the book of invoices entry further down are added only when
        // Party.isDefaultPartyInSlovenia returns true.
        if (Party.isDefaultPartyInSlovenia()) {
            reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.DdvObrazecO", "&VAT Form O"), VatReportForm.class,
                    Privilege.VIEW_VAT_REPORT));
        }
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PurchaserSaleReport", "Sale by purchaser"), PurchaserSaleReportForm.class,
                Privilege.VIEW_SALE_BY_PURCHASER_REPORT));
        if (OrganizationUnitSettings.getInstance().isRestaurant()) {
            reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.EnteredAndBilledReport", "Entered and billed report"), EnteredAndBilledReportForm.class,
                    Privilege.VIEW_ENTERED_AND_BILLED_REPORT));
        }
        // The multiple Z report is guarded by the same privilege that controls printing Z reports.
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.MultipleZReport", "Multiple Z report"), A4MultipleZReportForm.class,
                Privilege.PRINT_Z_REPORT));
        if (Party.isDefaultPartyInSlovenia()) {
            reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.BookOfInvoicesReport", "Book of invoices"), BookOfInvoicesReportForm.class,
                    Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
        }
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.CancelledInvoices", "Cancelled invoices"), CancelledInvoicesReportForm.class,
                        Privilege.VIEW_CANCELLED_INVOICES_REPORT));
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByDateIntervalsReport", "Sale by time intervals"),
                SaleByDateIntervalReportForm.class, Privilege.VIEW_SALE_BY_DATE_INTERVALS_REPORT));
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleCompare", "Sale compare"), SaleCompareForm.class, Privilege.VIEW_SALE_COMPARE_REPORT));
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PrintXReportEvents", "X-Report print events"), XReportPrintedEventsForm.class,
                Privilege.VIEW_X_REPORT_PRINT_COUNTS));
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.ReceiptPrintCounts", "Receipt print counts"), ReceiptPrintCountForm.class,
                Privilege.VIEW_RECEIPT_PRINT_COUNTS));
        // These two conditional reports, sale by guest and sale by sales code, are added without a
        // privilege argument.
        if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
            reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByGuestReport", "Sale by guest report"), SaleByGuestReportForm.class));
        }
        if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
            reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleBySalesCodeReport", "Sale by sales code report"), SaleBySalesCodeReportForm.class));
        }
        reportsMenu.add(new JSeparator());
        // The card plugin's report entries go after this separator. Because the two product
        // preview entries are added afterwards, they end up below the plugin's group.
        reportsMenu.addGroupedMenuItems(CardPluginFactory.getCardPlugin().createSalesReportsMenuItems());

        // Both product preview entries reuse SALE_BY_PRODUCTS, the privilege that also guards the
        // purchase price and amended order lines reports at the top of this submenu.
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByProductsPreview", "Sale by products preview"), ProductTypeSalePreviewForm.class,
                Privilege.SALE_BY_PRODUCTS));
        reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByProductsCompactPreview", "Sale by days preview"),
                ProductTypeSalePreviewCompactForm.class, Privilege.SALE_BY_PRODUCTS));

        // The submenu is returned fully populated; its contents are fixed by the settings that
        // held when this method ran.
        return reportsMenu;
    }
}
