/*
 * Shows a read-only trade stock report as a table of TradeReportLine rows, filtered through a
 * TradeReportFilterForm and with no edit form. The constructor builds the columns, turns off
 * sorting and points printing at a Jasper report. handlePrint copies the filter's date range,
 * inventory, price list and tax flag into the report parameters before the base class prints. An
 * extra view action collects the price-change rows from the table as shown and opens them in a
 * separate price-changes report.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrderLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.inventory.data.PriceChangeRecord;
import si.quasara.blagajna.inventory.data.TradeReportLine;
import si.quasara.blagajna.inventory.data.TradeReportLineType;
import si.quasara.blagajna.inventory.report.PriceChangesReport;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.JasperUtils;

public class TradeReportForm extends JTableAndEditForm<DummyForm<TradeReportLine>, TradeReportLine> {
    
    public TradeReportForm() {
        // The filter form is created here and read back later through getFilter(), so the casts
        // further down rely on this exact type.
        super(I18n.i18n("TradeReportForm.Title", "Trade stock report form"), new JSuperTable(createTableColumnProviders()),
                new TradeReportFilterForm(), false, false, false, false);
        // With sorting off, the order seen in the price-change action below is the order the rows
        // were loaded in.
        getSuperTable().setSortable(false);
        setReportFilename("/si/quasara/blagajna/inventory/report/TradeReport.jasper");
        // A second call builds a fresh provider list, so the printed report gets the same columns
        // as the table but not the same provider objects.
        setReportColumns(createTableColumnProviders());
        
        getSuperTable().addTableAction(new SuperTableAction(ActionGroup.VIEW, I18n.actionI18n("TradeReportForm.PriceChangeRecords", "Price change records", null, 
                "Prints price change records from current table view."), true, true, true) {
            @Override
            public void performAction(ActionEvent e) {
                List<PriceChangeRecord> data = new ArrayList();
                // The filter is read when the action runs, so the report header reflects the
                // filter as it stands at that moment.
                TradeReportFilterData filterData = ((TradeReportFilterForm) TradeReportForm.this.getFilter()).getFilterData();
                for (Object lineObject : TradeReportForm.this.getSuperTable().getObjectsAsSortedByUser()) {
                    TradeReportLine line = (TradeReportLine) lineObject;
                    // Only PRICE_CHANGE lines contribute a record; if the view holds none, the
                    // report is still built, with an empty list.
                    if (line.getType() == TradeReportLineType.PRICE_CHANGE)
                        data.add(line.getPriceChangeRecord());
                }
                ReportData reportData = new PriceChangesReport(data, filterData.getDateInterval(), filterData.getInventory(), filterData.getPriceList());
                // The finally block closes the report data even when showing the report throws.
                try {
                    JasperUtils.showReport(TradeReportForm.this, reportData);
                } finally {
                    reportData.close();
                }
            }
        });
    }

    @Override
    protected DummyForm<TradeReportLine> createEditForm() {
        // No edit form is supplied; the table is only viewed and printed.
        return null;
    }


    @Override
    protected void handlePrint() {
        TradeReportFilterData filterData = ((TradeReportFilterForm) getFilter()).getFilterData();
        // The base class's parameter map is filled first so the values are present when
        // super.handlePrint runs the report.
        Map<String,Object> parameters = getReportParameterMap();
        parameters.put("fromDate", filterData.getDateInterval().getFromDate());
        parameters.put("toDate", filterData.getDateInterval().getToDate());
        parameters.put("printTimestamp", new Date());
        // The printing user is recorded by the name of the party linked to the current user.
        parameters.put("printedByUser", User.currentUser().getParty().getName());
        parameters.put("inventory", filterData.getInventory().getName());
        parameters.put("priceList", filterData.getPriceList().getName());
        parameters.put("includeTax", filterData.isIncludeTax());
        super.handlePrint();
    }


    //*******************************************************************
    //                 Helper classes and functions
    //*******************************************************************

    private static List<? extends TableColumnProvider> createTableColumnProviders() {
        // The list order sets the column order in both the table and the printed report. Only the
        // purchase and sale amounts are marked summable; the new stock value column is not.
        return Arrays.asList(new AbstractTableColumnProvider[] {
                // tradeReportTimestamp
                new PropertyPathTableColumnProvider("tradeReportTimestamp", I18n.i18n("TradeReportForm.TradeReportTimestamp", "Trade report timestamp"),
                        Date.class, "tradeReportTimestamp"),
                // orderNumber
                new PropertyPathTableColumnProvider("orderNumber", I18n.i18n("TradeReportForm.OrderNumber", "Order number"), DocumentNumber.class,
                        "orderNumber", new OrderLinkTableCellRenderer<TradeReportLine>() {
                    @Override
                    protected Order getOrder(TradeReportLine value, Session session) {
                        // The order link renderer gets the row's order through the line itself,
                        // using the session it is handed.
                        return value.getOrder(session);
                    }       
                }),
                // inventoryAuditTimestamp
                new PropertyPathTableColumnProvider("inventoryAuditTimestamp", I18n.i18n("TradeReportForm.InventoryAuditTimestamp", "Inventory audit timestamp"), Date.class,
                        "inventoryAuditTimestamp"),
                // type
                new PropertyPathTableColumnProvider("type", I18n.i18n("TradeReportForm.TypeDescription", "Type / Description"), String.class,
                        "type.localizedString"),
                // purchaser
                new PropertyPathTableColumnProvider("purchaser", I18n.i18n("TradeReportForm.Purchaser", "Purchaser"), PartySummary.class,
                        "purchaser"),
                // purchaseAmount
                new PropertyPathTableColumnProvider("purchaseAmount", I18n.i18n("TradeReportForm.PurchaseAmount", "Purchase"), Money.class,
                        "purchaseAmount").makeSummable(),
                // saleAmount
                new PropertyPathTableColumnProvider("saleAmount", I18n.i18n("TradeReportForm.SaleAmount", "Sale by purchase price"), Money.class,
                        "saleAmount").makeSummable(),
                // newStockValue
                new PropertyPathTableColumnProvider("newStockValue", I18n.i18n("TradeReportForm.NewStockValue", "New stock value"), Money.class,
                        "newStockValue"),
                
        });
    }
}
