/*
 * Shows one summary row per product in an inventory, with the quantity, inventory price and value,
 * and lets a row open its inventory history. Before each search, the catalog and date chosen in
 * the filter are stored and the columns are rebuilt. The catalog, date and print-time priceList
 * fields are shared state that the price column providers read while a report is filled. Printing
 * takes one of two paths. In POS mode a condensed report goes to the workstation printer.
 * Otherwise an options dialog fills the report parameters, and MyDataSource feeds the rows visible
 * in the table, in on-screen order, to the Jasper report.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SortOrder;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.util.DefaultFormatFactory;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.EditFormDecorator;
import si.quasara.blagajna.common.gui.EditFormDecoratorAdapter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.ProductLinkTableCellRenderer;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.report.CondensedInventoryReportData;
import si.quasara.blagajna.inventory.report.CondensedInventoryReportPrint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.gui.PriceListColumnProvider;
import si.quasara.blagajna.product.gui.ProductOwnershipFilterType;
import si.quasara.blagajna.product.gui.ProductTypeForm;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;

/**
 * Table form whose rows are InventoryEntrySummary objects and whose edit form is an
 * InventoryEntryForm.
 */
public class InventoryEntriesForm extends JTableAndEditForm<InventoryEntryForm, InventoryEntriesForm.InventoryEntrySummary> implements BigForm {

    /**
     * Kept as a field so that the same instance can be checked with isColumnVisible when a report
     * is printed and when its rows are sorted.
     */
    private PropertyPathTableColumnProvider productTypeGroupColumnProvider;
    /**
     * Stays null until the print options dialog sets it.
     */
    private PriceList priceList; // single price list used for sales price shown in this table
    private Catalog catalog; // single catalog used to limit prices to
    /**
     * Filter date taken before each search and used as the date for sales price lookups.
     */
    private Date onDate;
    /**
     * Chooses the filter form, the column set and the print path.
     */
    private boolean isPosMode;

    public InventoryEntriesForm() {
        this(false);
    }
    public InventoryEntriesForm(boolean isPosMode) {
        // The filter form type depends on the mode, and the rest of the class casts it to
        // InventoryEntriesFilterForm.
        super(I18n.i18n("InventoryEntriesForm.Title", "Inventory entries"), new JSuperTable(),
                isPosMode ? new PosInventoryEntriesFilterForm() : new ManagerInventoryEntriesFilterForm(), false, false, true, false);
        this.isPosMode = isPosMode;
        if (isPosMode)
            setName("PosInventoryEntriesForm");

        // Must be created before getTableColumnProviders runs on the next line, or that method
        // would put null where the group column belongs.
        productTypeGroupColumnProvider = new PropertyPathTableColumnProvider("productTypeGroup", I18n.i18n("InventoryEntriesForm.ProductTypeGroup", "Product type group"),
                ProductTypeGroup.class, "productTypeGroup.name", true);
        // At this point catalog is still null, and performBeforeSearch builds the columns again
        // once a catalog is selected.
        getSuperTable().setTableColumnProviders(getTableColumnProviders());

        getSuperTable().setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                InventoryEntrySummary iess = (InventoryEntrySummary)rowData;
                // A null colour leaves the default text colour, so only rows with negative
                // quantities are tinted.
                return iess.getQuantity().isNegative() ? AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR : null;
            }
        });

        ((InventoryEntriesFilterForm)getFilter()).addDeletedProductsCheckboxListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Deleted rows are those whose product type is deleted, because
                // InventoryEntrySummary.isDeleted delegates to it.
                getSuperTable().setDeletedEntriesVisible(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        setReportFilename("/si/quasara/blagajna/inventory/report/inventory_report.jasper");
        // The report columns are built only once, here in the constructor, from the columns that
        // exist at that moment.
        setReportColumns(createReportColumns());

        getEditAction().setActionI18n(I18n.actionI18n("InventoryEntriesForm.EditAction", "Display", "", "Display inventory history", "Display changes in inventory for this product from sales, purchases and other events affecting inventory", "/icons16/Symbol Edit.png"));
        addTableFooterMessage("InventoryEntriesForm.NegativeInventoryExplanation", "Inventory entries are red, when their inventory level if below zero");
        setNavigationPanelVisible(false);
    }

    @Override
    protected void performBeforeSearch() {
        super.performBeforeSearch();
        // Loads the catalog selected in the filter through the list session, and this happens
        // before every search.
        catalog = (Catalog) HibernateUtils.loadInSession(getListSession(), ((InventoryEntriesFilterForm)getFilter()).getSelectedCatalog());
        onDate = ((InventoryEntriesFilterForm)getFilter()).getDate();
        // Rebuilding the columns here makes the price list columns match the catalog that was just
        // loaded.
        superTable.setTableColumnProviders(getTableColumnProviders());
    }

    @Override
    protected void handlePrint() {
        if (isPosMode)
            printOnPosPrinter();
        else
            showPrintOptionsDialog();
    }

    private void printOnPosPrinter() {
        // The report data is closed in the finally block whichever printer is used, and also when
        // printing throws.
        CondensedInventoryReportData reportData = new CondensedInventoryReportData(this);
        try {
            String posPrinter = Workstation.currentWorkstation().getPosPrinter(); // string identifies draft or paper printer
            // A draft printer gets a DraftPrint text rendering of the condensed report; any other
            // printer goes through PrintUtils.print.
            if (PrintUtils.isDraftPrinter(posPrinter))
                new CondensedInventoryReportPrint(reportData.getParameters(), reportData.getDataSource(), new DraftPrint(posPrinter)).print(false);
            else
                PrintUtils.print(reportData, posPrinter, "Condensed inventory report");

        } finally {
            reportData.close();
        }
    }

    private void showPrintOptionsDialog() { // shows options form before classic printing
        // This reads catalog, so it needs the catalog that performBeforeSearch loads. A null
        // result from the dialog skips printing.
        CodeAndPriceListProductPrintingOptions options =
                CodeAndPriceListProductPrintingOptionsForm.showDialog(this, I18n.i18n("InventoryEntriesForm.DialogTitle", "Options"),
                        catalog.getPriceLists());
        if (options != null) {
            InventoryEntrySearchData filterData = ((InventoryEntriesFilterForm)getFilter()).getFilterData();

            Map<String, Object> parameters = getReportParameterMap();
            parameters.put("title", I18n.i18n("InventoryReport.Title", "Inventory report on:") +
                    " " + I18n.i18n(filterData.getDate(), DateFormatKey.SHORT_DATETIME));
            // list of inventories the report covers
            StringBuilder parties = new StringBuilder();
            // Because a HashSet keeps no order, the order of the names may differ from the
            // filter's order. For inventories A and B the builder holds ", A, B", and substring(2)
            // turns this into "A, B".
            Set<Inventory> inventories = new HashSet<>(filterData.getInventories()); // removes duplicates
            for (Inventory inventory : inventories)
                parties.append(", ").append(inventory.getName());
            parameters.put("orgUnits", parties.length() == 0 ? "" : parties.substring(2));
            parameters.put("date", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE)); // when report is printed
            parameters.put("showCode", options.isShowCodes());
            parameters.put("showBarcode", options.isShowBarcodes());
            // Consigner grouping is on for every ownership filter except ALL.
            parameters.put("showByConsigner", !filterData.getProductOwnershipType().equals(ProductOwnershipFilterType.ALL));
            // Uses the same condition as the MyDataSource constructor, so the report groups rows
            // only when they were sorted by group.
            parameters.put("showByProductTypeGroups", GlobalSettings.getInstance().isUseProductTypesGroups() &&
                    getSuperTable().isColumnVisible(productTypeGroupColumnProvider));
            parameters.put("showSellingPrice", options.isShowSellingPrice());
            parameters.put("showQuantitySum", options.isShowQuantitySummary());
            parameters.put("showMetrics", options.isShowMetrics());
            // sum quantities over all entries in the table model
            BigDecimal totalQuantity = BigDecimal.ZERO;
            // This walks the model's list rather than the visible view rows that MyDataSource
            // uses, and it skips rows with a null quantity. For quantities 2, -1 and null the
            // total is 1.
            for (Object object : getSuperTable().getSuperTableModel().getList()) {
                InventoryEntrySummary summary = (InventoryEntrySummary) object;
                if (summary.getQuantity() != null)
                    totalQuantity = totalQuantity.add(summary.getQuantity().getAmount());
            }
            parameters.put("quantityTotal", I18n.i18n(totalQuantity));

            // Must be set before super.handlePrint, because CatalogProductPriceProvider reads this
            // field while the report is filled.
            priceList = options.getPriceList();
            super.handlePrint();
        }
    }

    @Override
    protected ReportData getReportData() {
        return new AbstractReportData(getReportFilename(), "Table") {
            @Override
            public Map<String, Object> getParameters() {
                // Adds a "<name>Title" parameter for each column. For example, the column
                // "quantity" gives "quantityTitle".
                for (TableColumnProvider provider : getReportColumnProviders()) {
                    // The column lists hold null placeholders for columns hidden by mode or
                    // settings.
                    if (provider != null) // null columns ignored
                        getReportParameterMap().put(provider.getName() + "Title", provider.getTitle());
                }
                // Returns the same map that showPrintOptionsDialog filled, now with the column
                // titles added.
                return getReportParameterMap();
            }

            @Override
            public JRDataSource getDataSource() {
                // A new data source is made on each call, so it takes the table's visible rows as
                // they are at that moment.
                return new MyDataSource();
            }
        };
    }

    @Override
    protected EditFormDecorator<InventoryEntryForm> getEditFormDecorator() {
        return new EditFormDecoratorAdapter<InventoryEntryForm>() {
            @Override
            public void decorateBeforeUpdateForm(InventoryEntryForm editForm) {
                InventoryEntriesFilterForm filterForm = (InventoryEntriesFilterForm)getFilter();
                // Passes the current filter data to the history form, so the history it shows
                // matches the inventories and date chosen in the filter.
                editForm.setSearchData(filterForm.getFilterData());
            }
        };
    }

    private List<? extends TableColumnProvider> createReportColumns() {
        // Raw list so that report-only providers can be added. getTableColumnProviders returns a
        // new ArrayList, so adding to it does not change the on-screen column list.
        List list = getTableColumnProviders(); // let's just start from existing on-screen columns
        // The providers added here have null titles. "value" is already in the on-screen list, so
        // getColumnProvider finds the on-screen one first.
        list.addAll(Arrays.asList(
                new PropertyPathTableColumnProvider("quantityAmount", null, String.class, "quantity.localizedAmountString"),
                new PropertyPathTableColumnProvider("quantityString", null, String.class, "quantityString"),
                new PropertyPathTableColumnProvider("quantityMetricCode", null, String.class, "quantity.metric.code"),
                new PropertyPathTableColumnProvider("unitValue", null, String.class, "unitValue"),
                new PropertyPathTableColumnProvider("value", null, String.class, "value").makeSummable(),
                new CatalogProductPriceProvider(),
                new MPCValueProvider()
        ));
        return list;
    }

    @Override
    protected InventoryEntryForm createEditForm() {
        return new InventoryEntryForm();
    }

    /**
     * Builds a new list on each call. Columns that are off for this mode or these settings stay in
     * the list as null entries, and callers skip them.
     */
    private List<? extends TableColumnProvider> getTableColumnProviders() {
        List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider("productName", I18n.i18n("InventoryEntriesForm.ProductTypeColumn", "Product type"), String.class, "productName",
                        new ProductLinkTableCellRenderer<InventoryEntrySummary>() {

                            @Override
                            protected Long getProductTypeId(InventoryEntrySummary row) {
                                return row.getProductType().getId();
                            }

                            @Override
                            protected void productTypeUpdated(InventoryEntrySummary row, ProductType editData) {
                                // noop
                            }
                        }, null, true, SortOrder.ASCENDING),
                !isPosMode && ProductTypeForm.isCodeFieldVisible() ? new PropertyPathTableColumnProvider("productCode", I18n.i18n("InventoryEntriesForm.ProductCodeColumn", "Product code"), String.class, "productCode") : null,
                !isPosMode && GlobalSettings.getInstance().isUseProductTypesGroups() ? productTypeGroupColumnProvider : null,
                isPosMode ? null : new PropertyPathTableColumnProvider("barcode", I18n.i18n("InventoryEntriesForm.ProductTypeBarcodeColumn", "Bar code"), String.class, "barcode", false),
                isPosMode ? null : new PropertyPathTableColumnProvider("lastEventDate", I18n.i18n("InventoryEntriesForm.LastEventColumn", "Last Event Date"), Date.class, "lastEventDate", false),
                new PropertyPathTableColumnProvider("quantity", I18n.i18n("InventoryEntriesForm.QuantityColumn", "Quantity"), Quantity.class, "quantity"),
                !isPosMode && GlobalSettings.getInstance().isUseCriticalStock() ?
                        new PropertyPathTableColumnProvider("criticalQuantity", I18n.i18n("InventoryEntriesForm.CriticalQuantityColumn", "Critical Qty"), Quantity.class, "productType.criticalQuantity") : null,
                new PropertyPathTableColumnProvider("price", I18n.i18n("InventoryEntriesForm.UnitPriceColumn", "Inventory Price"), Money.class, "unitValue"),
                new PropertyPathTableColumnProvider("value", I18n.i18n("InventoryEntriesForm.ValueColumn", "Inventory Value"), Money.class, "value").makeSummable(),
                isPosMode ? null : new PropertyPathTableColumnProvider("consignerName", I18n.i18n("InventoryEntriesForm.Consigner", "Consigner"), String.class, "consignerName", false)
        ));
        // In manager mode, adds one column for each price list of the current catalog.
        if (!isPosMode)
            list.addAll(PriceListColumnProvider.createColumnProvidersForAllPriceLists(catalog));
        return list;
    }

    /**
     * Wraps a ProductType together with its quantity, unit value and last event date. Its getters
     * serve as the property paths the columns read, and most of them delegate to the product type.
     */
    public static class InventoryEntrySummary implements SoftDeletable, Comparable<InventoryEntrySummary> {
        private ProductType productType;
        private Date lastEventDate;
        private Quantity quantity;
        private Money unitValue;

        public InventoryEntrySummary(Date lastEventDate) {
            setLastEventDate(lastEventDate);
        }

        public String getProductName() {
            return productType.getName();
        }

        public ProductTypeGroup getProductTypeGroup() {
            return productType.getProductTypeGroup();
        }

        public String getBarcode() {
            return productType.getBarcode();
        }

        public Quantity getQuantity() {
            return quantity;
        }

        /**
         * Stores that belong to the current organisation unit show up to three decimals with
         * trailing zeros dropped, and other units always show three. For example, 2.5 becomes
         * "2.5" in the first case and "2.500" in the second.
         */
        public String getQuantityString() {
            if (Party.currentOrganizationUnit().isOrganizationUnitStore()) {
                DefaultFormatFactory defaultFormatFactory = new DefaultFormatFactory();
                NumberFormat numberFormat = defaultFormatFactory.createNumberFormat("#,##0.###;-#,##0.###", null);

                return numberFormat.format(quantity.getAmount());

            } else {
                DefaultFormatFactory defaultFormatFactory = new DefaultFormatFactory();
                NumberFormat numberFormat = defaultFormatFactory.createNumberFormat("#,##0.000;-#,##0.000", null);

                return numberFormat.format(quantity.getAmount());
            }
        }

        public String getConsignerName() {
            Party owner = productType.getOwner();
            return owner != null ? owner.getName() : null;
        }

        public Long getConsignerId() {
            Party owner = productType.getOwner();
            return owner != null ? owner.getId() : null;
        }

        public void setQuantity(Quantity quantity) {
            this.quantity = quantity;
        }

        public Money getUnitValue() {
            // The value is stored at four decimals and rounded again by Money.round() when it is
            // read.
            return unitValue == null ? null : unitValue.round();
        }

        public void setUnitValue(Money unitValue) {
            this.unitValue = unitValue == null ? null : unitValue.round(4);
        }

        public Money getValue() {
            // Multiplies the four-decimal unit value by the quantity and only then rounds. This
            // can differ from the rounded unit price times the quantity; for example, 0.3333 × 3
            // gives 0.9999 before the final rounding.
            return unitValue != null && quantity != null ? unitValue.multiply(quantity.getAmount()).round() : null;
        }

        public Date getLastEventDate() {
            return lastEventDate;
        }

        public void setLastEventDate(Date lastEventDate) {
            this.lastEventDate = lastEventDate;
        }

        public InventoryKeepingMethod getInventoryKeepingMethod() {
            return productType.getInventoryKeepingMethod();
        }

        public String getProductCode() {
            return productType.getCode();
        }

        public ProductType getProductType() {
            return productType;
        }

        public void setProductType(ProductType productType) {
            this.productType = productType;
        }

        @Override
        public void setDeleted(boolean deleted) {
            // we don't support deleted setting for summary entity
        }

        @Override
        public boolean isDeleted() {
            return productType.isDeleted();
        }

        @Override
        public int compareTo(InventoryEntrySummary o) {
            // first compare by product name
            int compare = StringUtils.emptyIfNull(getProductName()).compareTo(StringUtils.emptyIfNull(o.getProductName()));
            if (compare != 0)
                return compare;
            // if equal sort by product type id
            return productType.getId().compareTo(o.productType.getId());
        }
    }

    /**
     * Gives the sales price from the first catalog product in the selected catalog, using the
     * print-time priceList and the filter date. A product that is not in the catalog yields null.
     */
    private class CatalogProductPriceProvider extends AbstractTableColumnProvider {

        public CatalogProductPriceProvider() {
            // A null title marks this as a column used only in reports.
            this("catalogProductPrice", null, Money.class);
        }

        protected CatalogProductPriceProvider(String name, String title, Class dataClass) {
            super(name, title, dataClass);
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            InventoryEntrySummary summary = (InventoryEntrySummary)object;
            CatalogProduct catalogProduct = summary.getProductType().getFirstCatalogProduct(catalog);
            return catalogProduct == null ? null : catalogProduct.getSalesPrice(priceList, onDate);
        }
    }

    /**
     * Multiplies the sales price by the row quantity. Unlike getValue, it does not round the
     * result.
     */
    private class MPCValueProvider extends CatalogProductPriceProvider {

        public MPCValueProvider() {
            super("mpcValue", null, Money.class);
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            InventoryEntrySummary summary = (InventoryEntrySummary) object;
            Money salesPrice = (Money)super.getData(rowIndex, object);
            return salesPrice == null ? null : salesPrice.multiply(summary.getQuantity().getAmount());
        }
    }


    private class MyDataSource implements JRDataSource {

        /**
         * The cursor starts before the first row, so the first call to next moves it to row 0.
         */
        private int row = -1;
        private List sortedList = new ArrayList();

        /**
         * Converts each view row index to its model index, so the rows keep the table's current
         * filtering and sort order.
         */
        private MyDataSource() {
            // the rows in visible table can be filtered and sorted, use only a list of actually visible data rows
            for (int i = 0; i < getSuperTable().getTable().getRowCount(); i++)
                sortedList.add(getSuperTable().getSuperTableModel().getObjectAt(getSuperTable().getTable().getModelIndex(i)));

            if (GlobalSettings.getInstance().isUseProductTypesGroups() && getSuperTable().isColumnVisible(productTypeGroupColumnProvider))
                sort();
        }

        // group report rows by product type group
        private void sort() {
            Collections.sort(sortedList, new Comparator<InventoryEntrySummary>() {
                @Override
                public int compare(InventoryEntrySummary o1, InventoryEntrySummary o2) {
                    // entries without a group come first
                    ProductTypeGroup productTypeGroup1 = o1.getProductTypeGroup();
                    ProductTypeGroup productTypeGroup2 = o2.getProductTypeGroup();
                    // Rows with no group sort before all grouped rows, and two groups are ordered
                    // by ProductTypeGroup.compareTo.
                    if (productTypeGroup1 != null)
                        return productTypeGroup2 == null ? 1 : productTypeGroup1.compareTo(productTypeGroup2);
                    else
                        return productTypeGroup2 == null ? 0 : -1;
                }
            });
        }

        @Override
        public boolean next() throws JRException {
            // With an empty list this returns false on the first call, so the report gets no rows.
            if (row+1 < sortedList.size()) {
                row++;
                return true;
            } else
                return false;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            TableColumnProvider columnProvider = getColumnProvider(jrField);
            // Report fields that match no column provider get null.
            if (columnProvider == null)
                return null;

            Object data = sortedList.get(row);
            // Passes the data source's own row index, not the table's row index.
            return columnProvider.getData(row, data);
        }

        private TableColumnProvider getColumnProvider(JRField jrField) {
            // A linear search by name over the report providers; when two providers share a name,
            // the first match wins.
            for (TableColumnProvider provider : getReportColumnProviders()) {
                if (provider != null && jrField.getName().equals(provider.getName()))
                    return provider;
            }
            return null;
        }
    }
}
