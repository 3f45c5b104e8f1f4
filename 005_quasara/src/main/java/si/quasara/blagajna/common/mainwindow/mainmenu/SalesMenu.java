/*
 * Builds the main window's Sales menu, including a nested Reports submenu, and decides item by
 * item what to show from global module flags, organization-unit settings, the default party and
 * the current user. Every condition is evaluated once, while the constructor runs. Each entry is
 * an OpenInternalFrameMenuItem that pairs a localized label (an I18n key with fallback text) with
 * the form class it opens and, for most entries, a required privilege. Separators split the items
 * into groups, and some groups exist only when their condition holds. isGda opens its own
 * Hibernate session to decide whether the document-lines item is enabled. The card plugin
 * contributes items to both the top level and the Reports submenu.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.accounting.gui.SalesOrderLineSearchForm;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.gui.CommentsForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.eslog.gastrodat.GastrodatInvoicesForm;
import si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceReportForm;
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
import si.quasara.blagajna.sale.gui.CroBookOfInvoicesReportForm;
import si.quasara.blagajna.sale.gui.CroConsumptionReportForm;
import si.quasara.blagajna.sale.gui.EnteredAndBilledReportForm;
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
import si.quasara.blagajna.till.gui.CashBookEventsForm;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgAdaptiveMenu;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Adaptive menu whose whole contents are fixed by the constructor; it has no fields and keeps no
 * state beyond the items it adds.
 */
class SalesMenu extends MgAdaptiveMenu {

	/**
	 * Items are added in display order, so moving an add call moves the item on screen. A
	 * condition placed around a group of items hides that whole group.
	 */
	public SalesMenu() {
		// The menu itself is created with Privilege.SALES_MENU, while most child items pass their
		// own, narrower privilege.
		super(I18n.widgetI18n("MenuBar.Sales", "&Sales"), Privilege.SALES_MENU);
		// The Gastrodat invoices item appears only when that export module is enabled, and it is
		// placed above the main Sale item.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.EXPORT_GASTRODAT_INVOICES)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.GastrodatInvoices", "Gastrodat invoices"),
					GastrodatInvoicesForm.class, Privilege.SALE_MENU, false));
		}
		// The shortcut string is itself looked up through I18n with "control alt 1" as the
		// fallback. KeyStroke.getKeyStroke returns null for a string it cannot parse.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Sale", "Sale"), SalesOrdersForm.class,
				Privilege.SALE_MENU, false, KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.SalesOrders.KeyStroke",
						"control alt 1"))));
		// The same isSalesCodeVisible flag also gates the sale-by-sales-code report in
		// createReportsSubMenu, so the two items appear or disappear together.
		if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesChannels", "Sales channels"),
					SalesChannelsForm.class, Privilege.SALE_MENU, true));
		}
		// Direct orders, with their own translatable shortcut, are offered only when the default
		// party reports isQuasara.
		if (Party.defaultParty().isQuasara()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DirectOrders", "Direct orders"),
					AdvantikProxyOrdersForm.class, Privilege.SALE_MENU, false, KeyStroke
							.getKeyStroke(I18n.i18n("MenuBar.Lovs.DirectSalesOrders.KeyStroke", "control alt D"))));
		}
		// This item uses a Tools label key and the TOOLS_ORDERLINE_SEARCH privilege, but it is
		// placed in the Sales menu.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.OrderLineSearch", "Order line search"),
				SalesOrderLineSearchForm.class, Privilege.TOOLS_ORDERLINE_SEARCH));
		MgMenuItem documentLinesMenuItem = new OpenInternalFrameMenuItem(I18n.widgetI18n(
				"MenuBar.Sales.QuickInvoices", "Document lines"), InvoiceLinesForm.class, Privilege.DOCUMENT_LINES);
		// Enabled on a replication master, on any workstation that is not a slave, or for a GDA
		// party. Because || short-circuits, isGda and its database session run only on a slave
		// that is not a master. For example, a master yields true without a query, while a pure
		// slave is decided by the party flag.
		documentLinesMenuItem.setEnabled(ReplicationUtils.isReplicationMaster()
				|| !ReplicationUtils.isReplicationSlave() || isGda());
		add(documentLinesMenuItem);
		add(new JSeparator());
		// When the unit is registered to FURS, the sales book invoice item gets its own group,
		// closed by a separator. When it is not registered, both the item and the extra separator
		// are missing.
		if (OrganizationUnitSettings.getInstance().isRegisteredToFurs()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesBookInvoice",
					"Sales book invoice"), SalesBookInvoiceForm.class, Privilege.ISSUED_DOCUMENTS));
			add(new JSeparator());
		}
		// All issued-document lists, including the conditional ones below, share the
		// ISSUED_DOCUMENTS privilege, so one grant shows or denies all of them.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedInvoices", "Issued invoices"),
				IssuedInvoicesForm.class, Privilege.ISSUED_DOCUMENTS));
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedCreditNotes", "Issued credit notes"),
				IssuedCreditNotesForm.class, Privilege.ISSUED_DOCUMENTS));
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedQuotations", "Issued quotations"),
					IssuedQuotationsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		// ADVANCE_PAYMENT_DOCUMENTS also gates the uninvoiced-orders-with-payments item further
		// down, so both items depend on the same module.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ADVANCE_PAYMENT_DOCUMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedAdvancePayments",
					"Issued advance payments"), IssuedAdvancePaymentsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedDispatchDocuments",
				"Issued dispatch documents"), IssuedDispatchDocumentsForm.class, Privilege.ISSUED_DOCUMENTS));
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Documents", "Sales Documents"),
				DocumentSummariesForm.class, Privilege.ISSUED_DOCUMENTS));
		
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CONSUMPTIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedConsumptions",
					"Issued consumptions"), IssuedConsumptionsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.INTERNAL_CONSUMPTIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IssuedInternalConsumptions",
					"Issued internal consumptions"), IssuedInternalConsumptionsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		// Restaurants get the representations list. Only the label changes when Mediator reports
		// isFerlinc; the form and the privilege stay the same.
		if (OrganizationUnitSettings.getInstance().isRestaurant()) {
			add(new OpenInternalFrameMenuItem(Mediator.getInstance().isFerlinc() ? I18n.widgetI18n(
					"MenuBar.Sales.FerlincIssuedRepresentations", "Interne prenosnice") : I18n.widgetI18n(
					"MenuBar.Sales.IssuedRepresentations", "Issued representations"),
					IssuedRepresentationsForm.class, Privilege.ISSUED_DOCUMENTS));
		}
		add(new JSeparator());
		// The group invoice item opens the list of uninvoiced dispatch documents and has its own
		// GROUP_INVOICE privilege.
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.GroupInvoice", "Group Invoice"),
				UninvoicedDispatchDocumentsForm.class, Privilege.GROUP_INVOICE));
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ADVANCE_PAYMENT_DOCUMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.UninvoicedOrdersWithPayments",
					"Uninvoiced orders with payments"), UninvoicedOrdersWithPayments.class, Privilege.ISSUED_DOCUMENTS));
		}
		// Indebted parties are tied to the bank statement import module rather than to a sales
		// module.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.IndebtedParties", "Indebted parties"),
					IndebtedPartiesForm.class, Privilege.INDEBTED_PARTIES));
		}
		// The separator and the sales interval item appear only when sales intervals are enabled.
		// Cash book events are nested inside this check, so they need both the intervals setting
		// and the CASH_BOOK module.
		if (GlobalSettings.getInstance().isSalesIntervalsEnabled()) {
			add(new JSeparator());
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.SalesInterval", "Sales interval"),
					SalesIntervalsForm.class, Privilege.SALES_INTERVAL));
			if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CASH_BOOK)) {
				add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.CashBookEvents", "Cash book events"),
						CashBookEventsForm.class, Privilege.SALES_INTERVAL));
			}
		}
		add(new JSeparator());
		// The three daily-offer items are added without a privilege argument, unlike most items in
		// this menu.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.DAILY_OFFERS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOfferTypes", "Daily offer types"),
					DailyOfferTypesForm.class));
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOffers", "Daily offers"),
					DailyOffersForm.class));
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DailyOffersGeneratorForm",
					"Generate daily offers"), DailyOffersGeneratorForm.class));
		}
		// Registrations appear when either the organization-unit flag or the global REGISTRATIONS
		// module is on, so either setting alone is enough.
		if (OrganizationUnitSettings.getInstance().isRegistrationModuleEnabled() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.REGISTRATIONS)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.Registrations", "Registrations"),
					MealRegistrationsForm.class));
		}
		// The comments list and the order preparation points list are offered only together with
		// the ORDER_PREPARATION module.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ORDER_PREPARATION)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.Comment", "Comments"), CommentsForm.class,
					Privilege.COMMENTS_LOV));
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.OrderPreparationPoints",
					"Order preparation points"), OrderPreparationPointsForm.class,
					Privilege.AREAS_OF_ORDER_PREPARATION_POINTS_LOV));
		}
		// Service areas are hidden only for NOT_POSSIBLE; every other selection option shows them.
		if (OrganizationUnitSettings.getInstance().getServicePointSelectionOption() != ServicePointSelectionOption.NOT_POSSIBLE) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Lovs.ServiceAreas", "Areas of Service"),
					ServiceAreasForm.class, Privilege.AREAS_OF_SERVICE_LOV));
		}
		
		add(new JSeparator());
		// The meal planner requires MANUFACTURING. Meal ticket printing additionally requires the
		// default party to report isMNZ, so it never appears without the planner.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.MANUFACTURING)) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.MealPlanner", "Meal planner"),
					MealPlansForm.class, Privilege.TOOLS_MEAL_PLANNER));
			if (Party.defaultParty().isMNZ()) {
				add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Tools.MealTicketPrint",
						"Tiskanje prehranskih bonov"), MealTicketPrintForm.class));
			}
		}
		// Both branches use the same label and the same either-of-two-privileges check, and differ
		// only in the form they open. The multi-unit form is chosen only when the party has
		// several units and the current user can access more than one of them; otherwise the
		// standalone form is used.
		if (Party.defaultParty().hasMultipleOrganizationUnits() && User.currentUser().hasMoreThanOneOrganizationUnit()) {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DataAccess", "Data access"),
					SalesDataAccessesSettingsForm.class, Privilege.or(Privilege.SALES_DATA_LOCK_DATE,
							Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE)));
		} else {
			add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Sales.DataAccess", "Data access"),
					StandaloneSalesDataAccessSettingsForm.class, Privilege.or(Privilege.SALES_DATA_LOCK_DATE,
							Privilege.SALES_DATA_OPEN_FOR_BOOKKEEPING_DATE)));
		}
		add(new JSeparator());
		// The card plugin's sales items are inserted at this point, after the separator and before
		// the sale statistics.
		addGroupedMenuItems(CardPluginFactory.getCardPlugin().createSalesMenuItems());
		add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByProducts", "Sale by &Products"),
				ProductTypeSaleReportForm.class, Privilege.SALE_BY_PRODUCTS));

		// The label depends on whether the party has multiple organization units, for example
		// "Sale" for a single unit, but the same SaleReportForm opens in both cases.
		add(new OpenInternalFrameMenuItem(Party.defaultParty().hasMultipleOrganizationUnits() ? I18n.widgetI18n(
				"MenuBar.Statistics.SaleByOrganizationUnits", "&Sale by organization units") : I18n.widgetI18n(
				"MenuBar.Statistics.SaleByOrganizationUnitsSingleUnit", "&Sale"), SaleReportForm.class,
				Privilege.VIEW_SALE_BY_ORG_UNITS));
		// Restaurants see the same user sale report labelled as sale by waiters.
		add(new OpenInternalFrameMenuItem(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.widgetI18n(
				"MenuBar.Statistics.SaleByWaiters", "Sale &by waiters") : I18n.widgetI18n(
				"MenuBar.Statistics.SaleByUsers", "Sale &by users"), UserSaleReportForm.class,
				Privilege.VIEW_SALE_BY_USERS));
		// The Reports submenu is always the last entry, whatever the conditions above produced.
		add(createReportsSubMenu());
	}

	/**
	 * Answers whether the default party is GDA. It opens its own session and always closes it in
	 * the finally block, even when loading fails.
	 */
	private boolean isGda() {
		Session session = HibernateUtils.createSession();
		try {
			// The GDA flag is read from the party as loaded through this session, not directly
			// from the object returned by Party.defaultParty().
			Party defaultParty = HibernateUtils.loadInSession(session, Party.defaultParty());
			return defaultParty.isGDA();
		} finally {
			session.close();
		}
	}

	/**
	 * Builds the Reports submenu. It uses an adaptive menu without a privilege argument, so access
	 * is controlled by the privileges of the individual report items.
	 */
	private MgMenu createReportsSubMenu() {
		MgMenu reportsMenu = new MgAdaptiveMenu(I18n.widgetI18n("MenuBar.Reports", "Reports"));

		// The purchase-price report and the amended-order-lines report reuse the SALE_BY_PRODUCTS
		// privilege instead of having their own.
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByPurchasePrice",
				"Sale by pu&rchase price"), SaleByPurchasePriceReportForm.class, Privilege.SALE_BY_PRODUCTS));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.AmendOrderLinesReport",
				"Amend orderlines report"), AmendOrderLinesReportForm.class, Privilege.SALE_BY_PRODUCTS));
		// The label key depends on whether the party has several organization units, and both
		// fallbacks read "&VAT". The by-units VAT form opens in either case.
		reportsMenu.add(new OpenInternalFrameMenuItem(Party.defaultParty().hasMultipleOrganizationUnits() ? I18n
				.widgetI18n("MenuBar.Statistics.SaleByOrgUnits", "&VAT") : I18n.widgetI18n(
				"MenuBar.Statistics.SaleSingleUnit", "&VAT"), 
				
				VatReportByOrgUnitsForm.class, Privilege.VIEW_VAT_REPORT));

		// Country-specific VAT forms: Slovenia gets Form O, Croatia gets PP-MI-PO, and a party in
		// any other country gets neither. Both use VIEW_VAT_REPORT.
		if (Party.isDefaultPartyInSlovenia()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.DdvObrazecO",
					"&VAT Form O"), VatReportForm.class, Privilege.VIEW_VAT_REPORT));
		} else if (Party.isDefaultPartyInCroatia()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PPMIPOForm",
					"Obrazac PP-MI-PO"), CroConsumptionReportForm.class, Privilege.VIEW_VAT_REPORT));
		}
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PurchaserSaleReport",
				"Sale by purchaser"), PurchaserSaleReportForm.class, Privilege.VIEW_SALE_BY_PURCHASER_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.EnteredAndBilledReport",
				"Entered and billed report"), EnteredAndBilledReportForm.class, Privilege.VIEW_ENTERED_AND_BILLED_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.MultipleZReport",
				"Multiple Z report"), A4MultipleZReportForm.class, Privilege.PRINT_Z_REPORT));
		// Uses the same label key and privilege as the VAT choice above but switches the form by
		// country. Parties outside Slovenia and Croatia get no book-of-invoices report.
		if (Party.isDefaultPartyInSlovenia()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.BookOfInvoicesReport",
					"Book of invoices"), BookOfInvoicesReportForm.class, Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
		} else if (Party.isDefaultPartyInCroatia()) { // book of invoices for croatia
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.BookOfInvoicesReport",
					"Book of invoices"), CroBookOfInvoicesReportForm.class, Privilege.VIEW_BOOK_OF_INVOICES_REPORT));
		}
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.CancelledInvoices",
				"Cancelled invoices"), CancelledInvoicesReportForm.class,
				Privilege.VIEW_CANCELLED_INVOICES_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleByDateIntervalsReport",
				"Sale by time intervals"), SaleByDateIntervalReportForm.class,
				Privilege.VIEW_SALE_BY_DATE_INTERVALS_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.SaleCompare", "Sale compare"),
				SaleCompareForm.class, Privilege.VIEW_SALE_COMPARE_REPORT));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.PrintXReportEvents",
				"X-Report print events"), XReportPrintedEventsForm.class,
				Privilege.VIEW_X_REPORT_PRINT_COUNTS));
		reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.ReceiptPrintCounts",
				"Receipt print counts"), ReceiptPrintCountForm.class, Privilege.VIEW_RECEIPT_PRINT_COUNTS));
		// The guest presence report follows the GUEST_PRESENCES module and carries no privilege
		// argument.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.GUEST_PRESENCES)) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n("MenuBar.Statistics.GuestPresenceReport",
					"Guest presence report"), GuestPresenceReportForm.class));
		}
		// The card plugin's report items are added in the middle of the submenu, before the
		// guest-count and sales-code reports.
		reportsMenu.addGroupedMenuItems(CardPluginFactory.getCardPlugin()
				.createSalesReportsMenuItems());
		// The sale-by-guest report is shown only where the number-of-guests button is visible,
		// since the report relies on guest counts entered at sale time.
		if (OrganizationUnitSettings.getInstance().isNumberOfGuestsButtonVisible()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n(
					"MenuBar.Statistics.SaleByGuestReport", "Sale by guest report"),
					SaleByGuestReportForm.class));
		}
		// This matches the sales channels check in the constructor, so the sales-code report and
		// the channel list appear together.
		if (OrganizationUnitSettings.getInstance().isSalesCodeVisible()) {
			reportsMenu.add(new OpenInternalFrameMenuItem(I18n.widgetI18n(
					"MenuBar.Statistics.SaleBySalesCodeReport", "Sale by sales code report"),
					SaleBySalesCodeReportForm.class));
		}
		return reportsMenu;
	}

}
