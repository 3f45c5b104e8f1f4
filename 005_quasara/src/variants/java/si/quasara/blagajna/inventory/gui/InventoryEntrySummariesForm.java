/*
 * Shows a table and a chart of InventoryEventSummary rows for one product, with a filter form and
 * a report file. updateForm passes inventories, product type and quantity into the filter and
 * clears the table. Each updateTable call copies the filter's date interval, product name and
 * quantity into the report parameters, and shows the warehouse column unless exactly one inventory
 * is selected. Rows with negative available amount get a distinct text colour. Clicking the event
 * type of a row tied to a sales interval opens an order line search preset to that interval and
 * runs it.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Color;
import java.awt.EventQueue;
import java.math.BigDecimal;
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
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.WorkOrderLinkTableCellRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryEventSummary;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class InventoryEntrySummariesForm extends JTableAndEditForm<DummyForm<InventoryEventSummary>, InventoryEventSummary> {
    /**
     * Must match the id of the warehouse column in getTableColumnProviders, because updateTable
     * looks the column up by this name.
     */
    public static final String WAREHOUSE_COLUMN_NAME = "warehouse";

    public InventoryEntrySummariesForm() {
        // getChart is static because it is called in the super constructor argument list, before
        // the instance exists.
        super(I18n.i18n("InventoryEntryForm.Title", "Inventory entry"), null, new InventoryEntrySummaryFilterForm(), false, false, false, false, getChart());

        setReportFilename("/si/quasara/blagajna/inventory/report/InventoryEntryReport.jasper");
        getSuperTable().setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                InventoryEventSummary summary = (InventoryEventSummary) rowData;
                // Example: an amount available of -2 gives the negative-value colour, while 0 or
                // null returns null, so the default colour is used.
                return summary.getAmountAvailable() != null && summary.getAmountAvailable().signum() == -1 ? AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR : null;
            }
        });
    }

    public void updateForm(Collection<Inventory> inventories, ProductType productType, Quantity quantity) {
        InventoryEntrySummaryFilterForm filter = getFilter();
        filter.updateForm(inventories, productType, quantity);

        // The table is emptied rather than filled; this method loads no events.
        updateTable(Collections.<InventoryEventSummary>emptyList());
    }

    @Override
    public InventoryEntrySummaryFilterForm getFilter() {
        // The cast holds because the constructor passes an InventoryEntrySummaryFilterForm as the
        // filter.
        return (InventoryEntrySummaryFilterForm) super.getFilter();
    }

    @Override
    public void updateTable(Collection<InventoryEventSummary> inventoryEventSummaries) {
        super.updateTable(inventoryEventSummaries);
        InventoryEntrySummaryFilterForm filter = getFilter();
        // Report parameters are refreshed on every table update so a printed report matches the
        // current filter. A missing date interval is passed as null.
        getReportParameterMap().put("dateInterval", filter.getDateInterval() == null ? null : filter.getDateInterval().toLocalizedString());
        getReportParameterMap().put("productTypeName", filter.getProductTypeName());
        getReportParameterMap().put("quantity", filter.getLocalizedQuantity());

        // With zero or several inventories selected, rows may come from different warehouses, so
        // that column is shown. Nothing here hides it again once shown.
        if (filter.getSelectedInventoryCount() != 1) {
            setColumnVisible(WAREHOUSE_COLUMN_NAME, true);
        }
    }

    @Override
    protected JSuperTable createSuperTable() {
        return new JSuperTable(getTableColumnProviders());
    }

    private List<? extends TableColumnProvider> getTableColumnProviders() {
        // Each provider takes a column id, a localized header, a value type and a property path on
        // InventoryEventSummary. The increase and decrease columns are marked summable.
        return Arrays.asList(
                new PropertyPathTableColumnProvider("timestamp", I18n.i18n("InventoryEntryForm.EventDateColumn", "Date"), Date.class, "timestamp"),
                new PropertyPathTableColumnProvider(
                        "type", I18n.i18n("InventoryEntryForm.EventTypeColumn", "Event type"),
                        String.class, "type",
                        new HyperlinkTableCellRenderer<InventoryEventSummary>() {
                            @Override
                            public void actionPerformed(JSuperTable superTable, InventoryEventSummary inventoryEventSummary, int row, int col, Object valueAt) {
                                // Rows without a sales interval ignore the click.
                                if (inventoryEventSummary.getSalesIntervalId() == null) {
                                    return;
                                }

                                // The interval is read while this session is open, because
                                // session.load may return a lazy proxy whose fields are
                                // unavailable after the session closes in the finally block.
                                Session session = HibernateUtils.createSession();
                                try {
                                    SalesInterval salesInterval = (SalesInterval) session.load(SalesInterval.class, inventoryEventSummary.getSalesIntervalId());

                                    final OrderLineSearch orderLineSearchForm = new OrderLineSearch(true, true);
                                    final OrderLineSearchFilterForm filter = ((OrderLineSearchFilterForm) orderLineSearchForm.getFilter());
                                    // The search is preset to this form's product, the row's
                                    // inventory, and the interval's date range and organization
                                    // unit.
                                    filter.setProductType(InventoryEntrySummariesForm.this.getFilter().getProductType());
                                    filter.setInventory(inventoryEventSummary.getInventory());
                                    filter.setDateTimeInterval(salesInterval.getDateInterval());
                                    filter.setOrganizationUnit(salesInterval.getOrganizationUnit());

                                    Application.getMainWindow().openInternalFrame(orderLineSearchForm);
                                    // The search is queued with invokeLater, so it runs after the
                                    // frame has opened and the current event has finished.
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
                new PropertyPathTableColumnProvider("warehouse", I18n.i18n("InventoryEntryForm.Warehouse", "Warehouse"), String.class, "inventory.name", false),
                new PropertyPathTableColumnProvider("amountAvailable", I18n.i18n("InventoryEntryForm.NewAmountAvailable", "New Amount Available"), BigDecimal.class, "amountAvailable", new MgTableCellRenderer(GlobalSettings.getInstance().getAmountMinimumFractionDigits())),
                new PropertyPathTableColumnProvider("totalAmountAvailable", I18n.i18n("InventoryEntryForm.TotalInventoryQuantity", "Quantity across all inventories"), BigDecimal.class, "totalAmountAvailable"),
                new PropertyPathTableColumnProvider("unitValue", I18n.i18n("InventoryEntryForm.EventInventoryPriceColumn", "Inventory Price"), Money.class, "unitValue"),
                new PropertyPathTableColumnProvider("inventoryValue", I18n.i18n("InventoryEntryForm.TotalInventoryValueColumn", "Inventory value"), Money.class, "inventoryValue"),
                new PropertyPathTableColumnProvider("orderNumber", I18n.i18n("InventoryEntryForm.OrderNumberColumn", "Number"), DocumentNumber.class, "orderNumber", new OrderLinkTableCellRenderer<InventoryEventSummary>() {
                    @Override
                    protected Order getOrder(InventoryEventSummary value, Session session) {
                        // Order lookups use the session supplied by the renderer; the same pattern
                        // holds for the transfer and work order columns below.
                        return value.getOrder(session);
                    }
                }),
                new PropertyPathTableColumnProvider("inventoryTransferNumber", I18n.i18n("InventoryEntryForm.InventoryTransferNumberColumn", "Inventory transfer number"), DocumentNumber.class, "inventoryTransferNumber", new InventoryTransferLinkTableCellRenderer<InventoryEventSummary>() {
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
        );
    }

    private static JSuperTimeXYChart getChart() {
        // Both series share the timestamp axis: available amount in blue and unitValue.amount in
        // red.
        JSuperTimeXYChart chart = new JSuperTimeXYChart<InventoryEventSummary>(I18n.i18n("InventoryEntrySummaryForm.Chart.TabName", "Chart view"),
                new ChartTimeXYDatasetProvider(I18n.i18n("InventoryEntrySummaryForm.Chart.AmountAvailableLabel", "Amount available"), "amountAvailable", I18n.i18n("InventoryEntrySummaryForm.Chart.AmountAvailableDomainLabel", "Date"), "timestamp", Color.BLUE, false),
                new ChartTimeXYDatasetProvider(I18n.i18n("InventoryEntrySummaryForm.Chart.PurchasePrice", "Purchase price"), "unitValue.amount", I18n.i18n("InventoryEntrySummaryForm.Chart.AmountAvailableDomainLabel", "Date"), "timestamp", Color.RED, false));
        return chart;
    }

    @Override
    protected DummyForm<InventoryEventSummary> createEditForm() {
        // No edit form is created, so rows are view-only.
        return null;
    }

    public void setProductAndQuantityFieldsVisible(boolean visible) {
        getFilter().setProductAndQuantityFieldsVisible(visible);
    }

}
