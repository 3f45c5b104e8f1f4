/*
 * Shows a read-only table of inventory event summaries for one product, built on the generic
 * table-and-edit form with a dedicated filter form. Callers push inventories, product type and
 * quantity through updateForm, which fills the filter and empties the table. Each later
 * updateTable copies the filter's date interval, product name and quantity into the report
 * parameters. Several columns are left out when the database holds exactly one inventory; that
 * count is queried once and cached in isSingleInventory. Hyperlink cells open the related order,
 * inventory transfer or work order, or an order-line search for the event's sales interval.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Color;
import java.awt.EventQueue;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.accounting.gui.OrderLineSearch;
import si.quasara.blagajna.accounting.gui.OrderLineSearchFilterForm;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.ChartTimeXYDatasetProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.InventoryTransferLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JSuperTimeXYChart;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PrintAction;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.WorkOrderLinkTableCellRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryEventSummary;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class InventoryEntrySummariesForm extends
		JTableAndEditForm<DummyForm<InventoryEventSummary>, InventoryEventSummary> {

	
	/**
	 * Key of the warehouse column. getTableColumnProviders uses it to create the column and
	 * updateTable uses it to show the column again, so both must use this same value.
	 */
	public static final String WAREHOUSE_COLUMN_NAME = "warehouse";
	/**
	 * Stays null until isSingleInventory first runs. After that it holds whether exactly one
	 * inventory exists, so the count query runs at most once per form.
	 */
	private Boolean isSingleInventory;
	
	/**
	 * Sets the title, the filter form and the report file, then adds row coloring, a footer note
	 * and, for some default parties, an extra print action.
	 */
	public InventoryEntrySummariesForm() {
		super(I18n.i18n("InventoryEntryForm.Title", "Inventory entry"),
		      null, new InventoryEntrySummaryFilterForm(), false, false, false,
		      false);
		this.setReportFilename("/si/quasara/blagajna/inventory/report/InventoryEntryReport.jasper");
		// Colors a row only when its new available amount is negative. For -2, signum is -1 and
		// the row gets the negative-value color. For 0 or null the decorator returns null, which
		// leaves the table's default color.
		getSuperTable().setRowDecorator(new TableRowDecorator() {

			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				InventoryEventSummary summary = (InventoryEventSummary) rowData;
				return (summary.getAmountAvailable() != null && summary.getAmountAvailable().signum() == -1)
				                ? AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR : null;
			}
		});
		addTableFooterMessage("InventoryEntryForm.RedColorMessageExplanation",
		                      "Entries are colored red, if inventory on that date was negative.");
		// When the default party passes this check, the toolbar gets a print action whose default
		// table printing is turned off. Its one custom option prints the current data with a
		// different jasper report.
		if (Party.defaultParty().isDrKonekt()) {
			PrintAction printAction = new PrintAction(this);
			printAction.setDefaultTablePrintOptionEnabled(false);
			printAction.setActionI18n(I18n.actionI18n("InventoryEntryForm.DrKonektReport", "DrKonekt report"));
			printAction.addTableLevelOption("custom", new Runnable(){
				
				@Override
				public void run() {
					handlePrint(getReportData("/si/quasara/blagajna/inventory/report/DrKonektInventoryEntryReport.jasper"));
				}
			});
			getSuperTable().addTableAction(printAction);
	    }
	}

	/**
	 * No edit form is built, so summaries can only be viewed.
	 */
	protected DummyForm<InventoryEventSummary> createEditForm() {
		return null;
	}

	/**
	 * Clearing the table stops rows for the previous product or inventories from staying on screen
	 * before a new search runs.
	 */
	public void updateForm(Collection<Inventory> inventories, ProductType productType,
			Quantity quantity) {
		InventoryEntrySummaryFilterForm filter = getFilter();
		filter.updateForm(inventories, productType, quantity);
		updateTable(Collections.EMPTY_LIST);
	}

	@Override
	public InventoryEntrySummaryFilterForm getFilter() {
		// The cast holds because the constructor always passes an InventoryEntrySummaryFilterForm
		// to the superclass.
		return (InventoryEntrySummaryFilterForm) super.getFilter();
	}

	@Override
	public void updateTable(Collection<InventoryEventSummary> inventoryEventSummaries) {
		// The superclass fills the table first. The report parameters are then refreshed from the
		// filter, so a later print shows the filter values that match the rows shown.
		super.updateTable(inventoryEventSummaries);
		InventoryEntrySummaryFilterForm filter = getFilter();
		// With no date interval the parameter is stored as null instead of a localized string.
		getReportParameterMap().put("dateInterval", filter.getDateInterval() == null ? null
		                : filter.getDateInterval().toLocalizedString());
		getReportParameterMap().put("productTypeName", filter.getProductTypeName());
		getReportParameterMap().put("quantity", filter.getLocalizedQuantity());
		// With zero or several selected inventories, rows can come from different warehouses, so
		// the warehouse column is shown. With exactly one, its visibility is left as it is.
		if (filter.getSelectedInventoryCount() != 1) {
			setColumnVisible(WAREHOUSE_COLUMN_NAME, true);
		}

	}

	/**
	 * Creates the table with this form's column providers.
	 */
	@Override
	protected JSuperTable createSuperTable() {
		return new JSuperTable(getTableColumnProviders());
	}

	/**
	 * Builds the providers in display order. The warehouse, total quantity, inventory value and
	 * transfer number entries are null when only one inventory exists. Retail columns are added at
	 * the end under the same default-party check as in the constructor.
	 */
	private List<? extends TableColumnProvider> getTableColumnProviders() {
		List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();
		list.addAll(Arrays.asList(
			new PropertyPathTableColumnProvider("timestamp", I18n.i18n("InventoryEntryForm.EventDateColumn", "Date"), Date.class, "timestamp"),
			new PropertyPathTableColumnProvider("type", I18n.i18n("InventoryEntryForm.EventTypeColumn", "Event type"), String.class, "type", new HyperlinkTableCellRenderer<InventoryEventSummary>() {

				@Override
				public void actionPerformed(JSuperTable superTable, final InventoryEventSummary inventoryEventSummary,
				                            int row, int col, Object valueAt) {
					// Only events linked to a sales interval can be followed. Other rows ignore
					// the click.
					if (inventoryEventSummary.getSalesIntervalId() == null)
						return;

					// The session is opened only to read the sales interval and is closed in
					// finally, even when opening the search frame fails.
					Session session = HibernateUtils.createSession();
					try {
						// load may return a lazy proxy, so every property of the interval is read
						// here, before the session is closed.
						SalesInterval salesInterval = (SalesInterval) session.load(SalesInterval.class, inventoryEventSummary.getSalesIntervalId());
						OrderLineSearch orderLineSearchForm = new OrderLineSearch(true, true);
						final OrderLineSearchFilterForm filter = (OrderLineSearchFilterForm) orderLineSearchForm.getFilter();
						// The search is narrowed to this form's product, the row's inventory, and
						// the interval's date range and organization unit.
						filter.setProductType(getFilter().getProductType());
						filter.setInventory(inventoryEventSummary.getInventory());
						filter.setDateTimeInterval(salesInterval.getDateInterval());
						filter.setOrganizationUnit(salesInterval.getOrganizationUnit());
						Application.getMainWindow().openInternalFrame(orderLineSearchForm);

						// The search runs on a later event-queue turn, after the new internal
						// frame has been opened, not inside this click handler.
						EventQueue.invokeLater(new Runnable() {
							@Override
							public void run() {
								filter.doSearch();
							}
						});

					} finally {
						session.close();
					}
				}
			}),
			new PropertyPathTableColumnProvider("actualPrice", I18n.i18n("InventoryEntryForm.EventActualPriceColumn", "Actual Price"), Money.class, "actualPrice"),
			new PropertyPathTableColumnProvider("amountIncrease", I18n.i18n("InventoryEntryForm.EventQuantityIncreaseColumn", "Increase"), BigDecimal.class, "amountIncrease", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
			new PropertyPathTableColumnProvider("amountDecrease", I18n.i18n("InventoryEntryForm.EventQuantityDecreaseColumn", "Decrease"), BigDecimal.class, "amountDecrease", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())).makeSummable(),
			isSingleInventory() ? null : new PropertyPathTableColumnProvider(WAREHOUSE_COLUMN_NAME, I18n.i18n("InventoryEntryForm.Warehouse", "Warehouse"), String.class, "inventory.name", false),
			new PropertyPathTableColumnProvider("amountAvailable", I18n.i18n("InventoryEntryForm.NewAmountAvailable", "New Amount Available"), BigDecimal.class, "amountAvailable", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
			isSingleInventory() ? null : new PropertyPathTableColumnProvider("totalAmountAvailable", I18n.i18n("InventoryEntryForm.TotalInventoryQuantity", "Quantity across all inventories"), BigDecimal.class, "totalAmountAvailable"),
			new PropertyPathTableColumnProvider("unitValue", I18n.i18n("InventoryEntryForm.EventInventoryPriceColumn", "Inventory Price"), Money.class, "unitValue"),
			isSingleInventory() ? null : new PropertyPathTableColumnProvider("inventoryValue", I18n.i18n("InventoryEntryForm.TotalInventoryValueColumn", "Inventory value"), Money.class, "inventoryValue"),
			new PropertyPathTableColumnProvider("orderNumber", I18n.i18n("InventoryEntryForm.OrderNumberColumn", "Number"), DocumentNumber.class, "orderNumber", new OrderLinkTableCellRenderer<InventoryEventSummary>() {
				@Override
				protected Order getOrder(InventoryEventSummary value, Session session) {
					// Each document-link renderer gets the linked entity from the summary through
					// the session that the renderer supplies.
					return value.getOrder(session);
				}
			}),
			isSingleInventory() ? null : new PropertyPathTableColumnProvider("inventoryTransferNumber", I18n.i18n("InventoryEntryForm.InventoryTransferNumberColumn", "Inventory transfer number"), DocumentNumber.class, "inventoryTransferNumber", new InventoryTransferLinkTableCellRenderer<InventoryEventSummary>() {
				@Override
				protected InventoryTransfer getInventoryTransfer(InventoryEventSummary value, Session session) {
					return value.getInventoryTransfer(session);
				}
			}),
			new PropertyPathTableColumnProvider("workOrderNumber", I18n.i18n("InventoryEntryForm.WorkOrderNumberNumberColumn", "Workorder number"), DocumentNumber.class, "workOrderNumber", new WorkOrderLinkTableCellRenderer<InventoryEventSummary>() {
				@Override
				protected WorkOrder getWorkOrder(InventoryEventSummary value, Session session) {
					return value.getWorkOrder(session);
				}
			}),
			new PropertyPathTableColumnProvider("partyName", I18n.i18n("InventoryEntryForm.PartySummaryColumn", "Customer"), String.class, "partyName"),
			new PropertyPathTableColumnProvider("salesAgentName", I18n.i18n("InventoryEntryForm.SalesAgentColumn", "SalesAgent"), String.class, "salesAgentName", false)
			));
		// These retail price and value columns exist only for default parties that pass this
		// check. They are appended after all the standard columns.
		if (Party.defaultParty().isDrKonekt()) {
			list.add(new PropertyPathTableColumnProvider("retailPrice", I18n.i18n("InventoryEntryForm.RetailPriceColumn", "Retail price"), Money.class, "retailPrice", true));
			list.add(new PropertyPathTableColumnProvider("retailNetPrice", I18n.i18n("InventoryEntryForm.RetailNetPriceColumn", "Retail net price"), Money.class, "retailNetPrice", true));
			list.add(new PropertyPathTableColumnProvider("retailValue", I18n.i18n("InventoryEntryForm.RetailValueColumn", "Retail value"), Money.class, "retailValue", true));
			list.add(new PropertyPathTableColumnProvider("retailNetValue", I18n.i18n("InventoryEntryForm.RetailNetValueColumn", "Retail net value"), Money.class, "retailNetValue", true));
		}
		return list;
	}

	/**
	 * The first call counts every inventory in its own short session and caches the result. Every
	 * later call returns the cached value without a query.
	 */
	private boolean isSingleInventory() {
		if (isSingleInventory == null) {
			Session session = HibernateUtils.createSession();
			try {
				// Exactly one inventory gives true. Zero or two or more give false, which keeps
				// the multi-inventory columns.
				isSingleInventory = (InventoryDAO.getInstance(session).countAll() == 1);
			} finally {
				session.close();
			}
		}	
		return isSingleInventory;
	}

	@SuppressWarnings("unused")
	private static JSuperTimeXYChart getChart() {
		// Plots amountAvailable in blue and unitValue.amount in red, both against each summary's
		// timestamp, on a tab named for the chart view.
		JSuperTimeXYChart chart = new JSuperTimeXYChart<InventoryEventSummary>(I18n.i18n("InventoryEntrySummaryForm.Chart.TabName", "Chart view"), 

		new ChartTimeXYDatasetProvider(I18n.i18n("InventoryEntrySummaryForm.Chart.AmountAvailableLabel", "Amount available"), "amountAvailable", I18n.i18n("InventoryEntrySummaryForm.Chart.AmountAvailableDomainLabel", "Date"),
                "timestamp", Color.BLUE, false
		),
		new ChartTimeXYDatasetProvider(I18n.i18n("InventoryEntrySummaryForm.Chart.PurchasePrice", "Purchase price"), "unitValue.amount", I18n.i18n("InventoryEntrySummaryForm.Chart.AmountAvailableDomainLabel", "Date"),
		          "timestamp", Color.RED, false
		)
		);
		
		return chart;
}

	/**
	 * Passes the flag to the filter, which shows or hides its product and quantity fields. The
	 * table columns stay as they are.
	 */
	public void setProductAndQuantityFieldsVisible(boolean visible) {
		getFilter().setProductAndQuantityFieldsVisible(visible);
	}
}
