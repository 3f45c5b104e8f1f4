/*
 * Builds the main window's Sales menu once, in its constructor, from global settings,
 * organization-unit settings, enabled modules, the default party and the current user. Each entry
 * is an OpenInternalFrameMenuItem that pairs a localized label (an i18n key plus fallback text)
 * with the form class it opens and, for most entries, a required privilege. Items are added in a
 * fixed order, with separators between groups, followed by entries from the card plugin. Unless
 * the 4.0 feature flag is set, statistics entries and a Reports submenu built by
 * createReportsSubMenu come last. Only isGda touches the database, and it does so through its own
 * short-lived Hibernate session.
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
import si.quasara.blagajna.inventory.gui.reservation.ReservationTypesForm;
import si.quasara.blagajna.inventory.gui.reservation.ReservationsForm;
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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.IndebtedPartiesForm;
import si.quasara.blagajna.party.gui.MealTicketPrintForm;
import si.quasara.blagajna.product.catalog.gui.DailyOfferTypesForm;
import si.quasara.blagajna.product.catalog.gui.DailyOffersForm;
import si.quasara.blagajna.registration.gui.RegistrationsForm;
import si.quasara.blagajna.sale.gui.A4MultipleZReportForm;
import si.quasara.blagajna.sale.gui.AmendOrderLinesReportForm;
import si.quasara.blagajna.sale.gui.BookOfInvoicesReportForm;
import si.quasara.blagajna.sale.gui.CancelledInvoicesReportForm;
import si.quasara.blagajna.sale.gui.CroBookOfInvoicesReportForm;
import si.quasara.blagajna.sale.gui.CroConsumptionReportForm;
import si.quasara.blagajna.sale.gui.EnteredAndBilledReportForm;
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
import si.quasara.blagajna.sale.gui.SalesDataAccessesSettingsForm;
import si.quasara.blagajna.sale.gui.SalesIntervalsForm;
import si.quasara.blagajna.sale.gui.ServiceAreasForm;
import si.quasara.blagajna.sale.gui.StandaloneSalesDataAccessSettingsForm;
import si.quasara.blagajna.sale.gui.UserSaleReportForm;
import si.quasara.blagajna.sale.gui.VatReportByOrgUnitsForm;
import si.quasara.blagajna.sale.gui.VatReportForm;
import si.quasara.blagajna.sale.gui.XReportPrintedEventsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Adaptive menu whose own visibility is tied to Privilege.SALES_MENU. Which items it contains is
 * decided only while it is being constructed.
 */
@SuppressWarnings("unchecked")
class SalesMenu extends MgAdaptiveMenu {

	/**
	 * Reads the settings singletons and Party.defaultParty() many times instead of caching them,
	 * so every condition uses whatever those calls return at construction time. The order of the
	 * add calls is the order shown to the user.
	 */
	public SalesMenu() {
		super(I18n.widgetI18n("MenuBar.Sales", "&Sales"), Privilege.SALES_MENU);

		// Read once here and checked near the end, where a true value leaves out all the
		// statistics entries and the Reports submenu.
		boolean advantik40 = GlobalSettings.getInstance().isShowAdvantik40Features();

		// The label switches on the same 4.0 flag. The key stroke comes from an i18n key, so it
		// can be localized, and falls back to "control alt 1".
		add(new OpenInternalFrameMenuItem(GlobalSettings.getInstance().isShowAdvantik40Features() ? I18n.widgetI18n("MenuBar.Sales.Sale40",
				"All documents and open orders") : I18n.widgetI18n("MenuBar.Sales.Sale", "Sale"), SalesOrdersForm.class, Privilege.SALE_MENU, false,
				KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.SalesOrders.KeyStroke", "control alt 1"))));

		// The same isSalesCodeVisible setting also controls the sales-code report in the Reports
		// submenu.
		if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesChannels", "Sales channels"), SalesChannelsForm.class, Privilege.SALE_MENU,
					true));
		}

		// Direct orders are offered only when the default party reports isQuasara(), and they
		// carry their own key stroke.
		if (Party.defaultParty().isQuasara()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DirectOrders", "Direct orders"), AdvantikProxyOrdersForm.class, Privilege.SALE_MENU,
					false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.DirectSalesOrders.KeyStroke", "control alt D"))));
		}

		// Sits in the Sales menu but is guarded by a tools privilege, TOOLS_ORDERLINE_SEARCH.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.OrderLineSearch", "Order line search"), SalesOrderLineSearchForm.class, Privilege.TOOLS_ORDERLINE_SEARCH));

		// The item is always added and only its enabled state varies, so it stays visible even
		// when it cannot be used.
		MgMenuItem documentLinesMenuItem = new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.QuickInvoices", "Document lines"), InvoiceLinesForm.class, Privilege.DOCUMENT_LINES);
		// Enabled on a replication master, on any workstation that is not a slave, or when isGda()
		// is true. Because || short-circuits, isGda() and its database session run only on a slave
		// that is not a master. For example, master=false, slave=true and a default party whose
		// isGDA() is false gives false, so the item is disabled. With master=true it is enabled at
		// once and no session is opened.
		documentLinesMenuItem.setEnabled(ReplicationUtils.isReplicationMaster() || !ReplicationUtils.isReplicationSlave() || isGda());
		add(documentLinesMenuItem);

		add(new JSeparator());

		// The separator sits inside the condition, so no extra separator appears when this item is
		// left out.
		if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesBookInvoice", "Sales book invoice"), SalesBookInvoiceForm.class, Privilege.ISSUED_DOCUMENTS));
			add(new JSeparator());
		}
		// Every issued-document entry from here on needs the same Privilege.ISSUED_DOCUMENTS.
		// Invoices, credit notes, dispatch documents and the document summaries are always
		// present. Quotations, advance payments, consumptions and internal consumptions each
		// depend on their module being enabled.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedInvoices", "Issued invoices"), IssuedInvoicesForm.class, Privilege.ISSUED_DOCUMENTS));
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedCreditNotes", "Issued credit notes"), IssuedCreditNotesForm.class, Privilege.ISSUED_DOCUMENTS));

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedQuotations", "Issued quotations"), IssuedQuotationsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ADVANCE_PAYMENT_DOCUMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedAdvancePayments", "Issued advance payments"), IssuedAdvancePaymentsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedDispatchDocuments", "Issued dispatch documents"), IssuedDispatchDocumentsForm.class, Privilege.ISSUED_DOCUMENTS));

		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Documents", "Sales Documents"), DocumentSummariesForm.class, Privilege.ISSUED_DOCUMENTS));

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CONSUMPTIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedConsumptions", "Issued consumptions"), IssuedConsumptionsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.INTERNAL_CONSUMPTIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedInternalConsumptions", "Issued internal consumptions"), IssuedInternalConsumptionsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		// Representations depend on the organization unit's restaurant setting, not on a module
		// flag.
		if (OrganizationUnitSettings.getInstance().isRestaurant()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedRepresentations", "Issued representations"), IssuedRepresentationsForm.class, Privilege.ISSUED_DOCUMENTS));
		}

		add(new JSeparator());

		// The Group Invoice entry opens the form of uninvoiced dispatch documents under its own
		// privilege.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.GroupInvoice", "Group Invoice"), UninvoicedDispatchDocumentsForm.class, Privilege.GROUP_INVOICE));

		// Indebted parties are tied to the bank-statement import module rather than to a sales
		// module.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IndebtedParties", "Indebted parties"), IndebtedPartiesForm.class, Privilege.INDEBTED_PARTIES));
		}

		// This separator is added only together with the sales interval item. The separator that
		// follows is unconditional, so the group boundary remains when the interval item is
		// absent.
		if (GlobalSettings.getInstance().isSalesIntervalsEnabled()) {
			add(new JSeparator());
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesInterval", "Sales interval"), SalesIntervalsForm.class, Privilege.SALES_INTERVAL));
		}

		add(new JSeparator());

		// These three daily-offer entries use the constructor that takes no privilege argument,
		// unlike most items in this menu.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOfferTypes", "Daily offer types"), DailyOfferTypesForm.class));
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOffers", "Daily offers"), DailyOffersForm.class));
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOffersGeneratorForm", "Generate daily offers"), DailyOffersGeneratorForm.class));
		}

		// Shown when either the organization-unit registration setting or the global REGISTRATIONS
		// module is on.
		if (OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REGISTRATIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Registrations", "Registrations"), RegistrationsForm.class));
		}

		// Comments and order preparation points use label keys from the Lovs menu but are listed
		// here when the ORDER_PREPARATION module is enabled.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Comment", "Comments"), CommentsForm.class, Privilege.COMMENTS_LOV));
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.OrderPreparationPoints", "Order preparation points"), OrderPreparationPointsForm.class, Privilege.AREAS_OF_ORDER_PREPARATION_POINTS_LOV));
		}

		// Service areas appear for every service-point selection option except NOT_POSSIBLE.
		if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() != ServicePointSelectionOption.NOT_POSSIBLE) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.ServiceAreas", "Areas of Service"), ServiceAreasForm.class, Privilege.AREAS_OF_SERVICE_LOV));
		}

		// Both reservation entries share the RESERVATIONS_ARCHIVE privilege.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.RESERVATIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.Reservations", "&Reservations"), ReservationsForm.class, Privilege.RESERVATIONS_ARCHIVE));
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.ReservationTypes", "Reservation types"), ReservationTypesForm.class, Privilege.RESERVATIONS_ARCHIVE));
		}

		add(new JSeparator());

		// The meal planner needs either manufacturing or daily offers. The meal-ticket print entry
		// is nested here, so it also needs isMNZ() on the default party and carries no privilege
		// argument.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING) || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.MealPlanner", "Meal planner"), MealPlansForm.class, Privilege.TOOLS_MEAL_PLANNER));
			if (Party.defaultParty().isMNZ()) {
				add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.MealTicketPrint", "Tiskanje prehranskih bonov"), MealTicketPrintForm.class));
			}
		}

		// Both branches add an entry with the same label and the same privilege, either of the two
		// data-access privileges combined with Privilege.or. Only the form differs. The multi-unit
		// form is chosen only when the default party has several organization units and the
		// current user has more than one. For example, a party with three units and a user
		// assigned to one unit gets StandaloneSalesDataAccessSettingsForm.
		if (Party.defaultParty().hasMultipleOrganizationUnits() && User.currentUser().hasMoreThanOneOrganizationUnit()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DataAccess", "Data access"), SalesDataAccessesSettingsForm.class, Privilege.or(new Privilege[] { Privilege.SALES_DATA_LOCK_DATE, Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE })));
		} else {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DataAccess", "Data access"), StandaloneSalesDataAccessSettingsForm.class, Privilege.or(new Privilege[] { Privilege.SALES_DATA_LOCK_DATE, Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE })));
		}

		add(new JSeparator());

		// The card plugin supplies its own sales items, which are passed to addGroupedMenuItems
		// after the last separator.
		addGroupedMenuItems(CardPluginFactory.getCardPlugin().createSalesMenuItems());

		// When the 4.0 flag is off, four entries are appended. Two of their labels depend on
		// settings: the organization-unit sale label changes when the party has a single unit, and
		// the user sale label reads "waiters" for restaurants.
		if (!advantik40) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByProducts", "Sale by &Products"), ProductTypeSaleReportForm.class, Privilege.SALE_BY_PRODUCTS));
			add(new OpenInternalFrameMenuItem(Party.defaultParty().hasMultipleOrganizationUnits() ? I18n.widgetI18n("MenuBar.Statistics.SaleByOrganizationUnits", "&Sale by organization units") : I18n.widgetI18n("MenuBar.Statistics.SaleByOrganizationUnitsSingleUnit", "&Sale"), SaleReportForm.class, Privilege.VIEW_SALE_BY_ORG_UNITS));
			add(new OpenInternalFrameMenuItem(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.widgetI18n("MenuBar.Statistics.SaleByWaiters", "Sale &by waiters") : I18n.widgetI18n("MenuBar.Statistics.SaleByUsers", "Sale &by users"), UserSaleReportForm.class, Privilege.VIEW_SALE_BY_USERS));
			add(createReportsSubMenu());
		}
	}

	/**
	 * Opens a new Hibernate session, loads the default party into it and reads isGDA() from that
	 * loaded instance. The finally block closes the session whether the load succeeds or throws,
	 * and an exception from the load reaches the constructor. It is called only from the
	 * enabled-state check of the document lines item.
	 */
	private boolean isGda() {
		Session session = HibernateUtils.createSession();
		try {
			Party defaultParty = HibernateUtils.loadInSession(session, Party.defaultParty());
			return defaultParty.isGDA();
		} finally {
			session.close();
		}
	}

	/**
	 * Builds the Reports submenu as a separate adaptive menu created without a privilege argument.
	 * Country-specific entries use if/else-if pairs: a Slovenian default party gets the Slovenian
	 * forms, a Croatian one gets the Croatian forms, and any other country gets neither.
	 */
	private MgMenu createReportsSubMenu() {
		MgMenu reportsMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Reports", "Reports"));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByPurchasePrice", "Sale by pu&rchase price"), SaleByPurchasePriceReportForm.class, Privilege.SALE_BY_PRODUCTS));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.AmendOrderLinesReport", "Amend orderlines report"), AmendOrderLinesReportForm.class, Privilege.SALE_BY_PRODUCTS));
		// Both branches fall back to "&VAT" but use different i18n keys, so translations can tell
		// the multi-unit and single-unit cases apart. Both open VatReportByOrgUnitsForm.
		reportsMenu.add(new OpenInternalFrameMenuItem(Party.defaultParty().hasMultipleOrganizationUnits() ? I18n.widgetI18n("MenuBar.Statistics.SaleByOrgUnits", "&VAT") : I18n.widgetI18n("MenuBar.Statistics.SaleSingleUnit", "&VAT"), VatReportByOrgUnitsForm.class, Privilege.VIEW_VAT_REPORT));
		if (Party.isDefaultPartyInSlovenia()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.DdvObrazecO", "&VAT Form O"), VatReportForm.class, Privilege.VIEW_VAT_REPORT));
		} else if (Party.isDefaultPartyInCroatia()) {
			// On the Croatian path the VAT form slot is filled by the PP-MI-PO consumption report
			// under the same VIEW_VAT_REPORT privilege.
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PPMIPOForm", "Obrazac PP-MI-PO"), CroConsumptionReportForm.class, Privilege.VIEW_VAT_REPORT));
		}
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PurchaserSaleReport", "Sale by purchaser"), PurchaserSaleReportForm.class, Privilege.VIEW_SALE_BY_PURCHASER_REPORT));
		if (OrganizationUnitSettings.getInstance().isRestaurant()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.EnteredAndBilledReport", "Entered and billed report"), EnteredAndBilledReportForm.class, Privilege.VIEW_ENTERED_AND_BILLED_REPORT));
		}
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.MultipleZReport", "Multiple Z report"), A4MultipleZReportForm.class, Privilege.PRINT_Z_REPORT));
		if (Party.isDefaultPartyInSlovenia()) {
			// Both countries share the "Book of invoices" label key but open different form
			// classes.
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.BookOfInvoicesReport", "Book of invoices"), BookOfInvoicesReportForm.class, Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
		} else if (Party.isDefaultPartyInCroatia()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.BookOfInvoicesReport", "Book of invoices"), CroBookOfInvoicesReportForm.class, Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
		}
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.CancelledInvoices", "Cancelled invoices"), CancelledInvoicesReportForm.class, Privilege.VIEW_CANCELLED_INVOICES_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByDateIntervalsReport", "Sale by time intervals"), SaleByDateIntervalReportForm.class, Privilege.VIEW_SALE_BY_DATE_INTERVALS_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleCompare", "Sale compare"), SaleCompareForm.class, Privilege.VIEW_SALE_COMPARE_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PrintXReportEvents", "X-Report print events"), XReportPrintedEventsForm.class, Privilege.VIEW_X_REPORT_PRINT_COUNTS));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.ReceiptPrintCounts", "Receipt print counts"), ReceiptPrintCountForm.class, Privilege.VIEW_RECEIPT_PRINT_COUNTS));
		// The guest and sales-code reports follow the same organization-unit settings that control
		// the guest button and the sales channels item. Neither carries a privilege argument.
		if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByGuestReport", "Sale by guest report"), SaleByGuestReportForm.class));
		}
		if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleBySalesCodeReport", "Sale by sales code report"), SaleBySalesCodeReportForm.class));
		}
		// Card-plugin report items are placed after this separator. The product previews that
		// follow therefore always come after the plugin's entries.
		reportsMenu.add(new JSeparator());
		reportsMenu.addGroupedMenuItems(CardPluginFactory.getCardPlugin().createSalesReportsMenuItems());
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n(
						"MenuBar.Statistics.SaleByProductsPreview",
						"Sale by products preview"),
				ProductTypeSalePreviewForm.class, Privilege.SALE_BY_PRODUCTS));
		// The compact preview by days is added only when the default party reports isArgentino(),
		// and it uses the same SALE_BY_PRODUCTS privilege as the full preview.
		if (Party.defaultParty().isArgentino()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n(
							"MenuBar.Statistics.SaleByProductsCompactPreview",
							"Sale by days preview"),
					ProductTypeSalePreviewCompactForm.class, Privilege.SALE_BY_PRODUCTS));
		}
		return reportsMenu;
	}
}
