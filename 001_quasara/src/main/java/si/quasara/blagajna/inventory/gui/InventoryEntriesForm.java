/*
 * Shows a table of per-product inventory summaries, with a filter form that differs between POS
 * and manager mode, and prints those rows either as a condensed report on the workstation's POS
 * printer or as a Jasper report configured through an options dialog. Each search first runs
 * performBeforeSearch, which reloads the selected catalog and date from the filter and rebuilds
 * the table columns, because the price-list columns depend on the catalog. The catalog, the date
 * and the price list chosen in the print dialog are fields shared with the price column providers
 * that fill the report. The report's data source walks the table rows in their on-screen order and
 * can regroup them by product type group.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Color;
import java.awt.event.ItemEvent;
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
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitBusinessType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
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

public class InventoryEntriesForm extends JTableAndEditForm<InventoryEntryForm, InventoryEntriesForm.InventoryEntrySummary> implements BigForm {
    /**
     * Kept in a field because the same instance is checked for visibility in several places, to
     * decide whether printed output is grouped by product type group.
     */
    private PropertyPathTableColumnProvider productTypeGroupColumnProvider;
    /**
     * Set only by the print options dialog, just before the report is produced, and read by the
     * sales price report columns.
     */
    private PriceList priceList;
    private Catalog catalog;
    /**
     * Date from the filter at the last search, used when looking up catalog sales prices for the
     * report.
     */
    private Date onDate;
    private boolean isPosMode;

    public InventoryEntriesForm() {
        this(false, TransientStockVisibilityMode.INCLUDED);
    }

    public InventoryEntriesForm(boolean isPosMode, TransientStockVisibilityMode transientStockVisibilityMode) {
        super(I18n.i18n("InventoryEntriesForm.Title", "Inventory entries"),
                new JSuperTable(),
                isPosMode ? new PosInventoryEntriesFilterForm(transientStockVisibilityMode) :
                        new ManagerInventoryEntriesFilterForm(),
                false, false, true, false);
        this.isPosMode = isPosMode;
        if (isPosMode) {
            setName("PosInventoryEntriesForm");
        }
        // Must be created before the next line, because getTableColumnProviders puts this field
        // into the column list and would otherwise insert a null column.
        productTypeGroupColumnProvider = new PropertyPathTableColumnProvider("productTypeGroup", I18n.i18n("InventoryEntriesForm.ProductTypeGroup", "Product type group"), ProductTypeGroup.class, "productTypeGroup.name", true);
        getSuperTable().setTableColumnProviders(getTableColumnProviders());
        getSuperTable().setRowDecorator(new TableRowDecorator() {
            public Color getRowTextColor(int rowIndex, Object rowData) {
                InventoryEntrySummary summary = (InventoryEntrySummary) rowData;
                // Rows whose quantity is below zero get the negative-value colour; returning null
                // keeps the table's default text colour.
                return summary.getQuantity().isNegative() ? AdvantikConstants.NEGATIVE_VALUE_COLUMN_COLOR : null;
            }
        });
        ((InventoryEntriesFilterForm) getFilter()).addDeletedProductsCheckboxListener(e -> getSuperTable().setDeletedEntriesVisible(e.getStateChange() == ItemEvent.SELECTED));

        setReportFilename("/si/quasara/blagajna/inventory/report/inventory_report.jasper");
        // The report column list is built once here, from the table columns as they stand now plus
        // columns used only in reports.
        setReportColumns(createReportColumns());
        getEditAction().setActionI18n(
                I18n.actionI18n("InventoryEntriesForm.EditAction", "Display", "",
                        "Display inventory history",
                        "Display changes in inventory for this product from sales, purchases and other events affecting inventory",
                        "/icons16/Symbol Edit.png"));
        addTableFooterMessage("InventoryEntriesForm.NegativeInventoryExplanation",
                "Inventory entries are red, when their inventory level if below zero");

        setNavigationPanelVisible(false);
        // Only a POS form showing exclusively transient stock loads its rows as soon as it is
        // built; every other form waits for the user to search.
        if (transientStockVisibilityMode == TransientStockVisibilityMode.EXCLUSIVE && isPosMode) {
            doSearch();
        }
    }

    protected void performBeforeSearch() {
        super.performBeforeSearch();
        // The catalog is reattached to the list session so that its price lists and products can
        // be read while the table and report are filled.
        catalog = HibernateUtils.loadInSession(getListSession(), ((InventoryEntriesFilterForm) getFilter()).getSelectedCatalog());
        onDate = ((InventoryEntriesFilterForm) getFilter()).getDate();
        // Columns are rebuilt on every search because the price-list columns are produced from the
        // catalog that was just loaded.
        superTable.setTableColumnProviders(getTableColumnProviders());
    }

    protected void handlePrint() {
        if (isPosMode) {
            printOnPosPrinter();
        } else {
            showPrintOptionsDialog();
        }
    }

    private void printOnPosPrinter() {
        // Rows are grouped by product type group only when groups are enabled in the global
        // settings and the group column is visible in the table.
        CondensedInventoryReportData reportData = new CondensedInventoryReportData(this,
                GlobalSettings.getInstance().isUseProductTypesGroups() && getSuperTable().isColumnVisible(productTypeGroupColumnProvider));
        try {
            String posPrinter = Workstation.currentWorkstation().getPosPrinter();
            // Draft printers get the condensed report through a dedicated print class; any other
            // printer gets the same report data printed by PrintUtils.
            if (PrintUtils.isDraftPrinter(posPrinter)) {
                new CondensedInventoryReportPrint(reportData.getParameters(), reportData.getDataSource(), new DraftPrint(posPrinter)).print(false);
            } else {
                PrintUtils.print(reportData, posPrinter, "Condensed inventory report");
            }
        } finally {
            // The report data is closed in finally, so it is released even when printing throws.
            reportData.close();
        }
    }

    private void showPrintOptionsDialog() {
        // The dialog offers the price lists of the catalog loaded by the last search, so it
        // depends on performBeforeSearch having run first.
        CodeAndPriceListProductPrintingOptions options = CodeAndPriceListProductPrintingOptionsForm.showDialog(
                this, I18n.i18n("InventoryEntriesForm.DialogTitle", "Options"), catalog.getPriceLists());
        // A null result means the dialog was dismissed, and nothing is printed.
        if (options != null) {
            InventoryEntrySearchData filterData = ((InventoryEntriesFilterForm) getFilter()).getFilterData();
            Map<String, Object> parameters = getReportParameterMap();
            parameters.put("title", I18n.i18n("InventoryReport.Title", "Inventory report on:") + " " + I18n.i18n(filterData.getDate(), DateFormatKey.SHORT_DATETIME));
            StringBuilder parties = new StringBuilder();
            // Copying into a set drops inventories that appear twice, so each name is listed only
            // once, in no particular order.
            Set<Inventory> inventories = new HashSet<>(filterData.getInventories());
            for (Inventory inventory : inventories) {
                parties.append(", ").append(inventory.getName());
            }
            // Each name was added after a ", " separator, so substring(2) removes the leading one;
            // for inventories A and B the builder holds ", A, B" and the parameter becomes "A, B".
            // With no inventories it is empty.
            parameters.put("orgUnits", parties.length() == 0 ? "" : parties.substring(2));
            parameters.put("date", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE));
            parameters.put("showCode", options.isShowCodes());
            parameters.put("showBarcode", options.isShowBarcodes());
            // Consigner grouping is turned on by any ownership filter other than ALL.
            parameters.put("showByConsigner", !filterData.getProductOwnershipType().equals(ProductOwnershipFilterType.ALL));
            parameters.put("showByProductTypeGroups", GlobalSettings.getInstance().isUseProductTypesGroups() && getSuperTable().isColumnVisible(productTypeGroupColumnProvider));
            parameters.put("showSellingPrice", options.isShowSellingPrice());
            parameters.put("showQuantitySum", options.isShowQuantitySummary());
            parameters.put("showMetrics", options.isShowMetrics());
            // Adds up the raw quantity amounts of every row in the table model, skipping rows
            // whose quantity is null; the sum is printed as a plain number with no unit.
            BigDecimal totalQuantity = BigDecimal.ZERO;
            for (Object row : getSuperTable().getSuperTableModel().getList()) {
                InventoryEntrySummary summary = (InventoryEntrySummary) row;
                if (summary.getQuantity() != null) {
                    totalQuantity = totalQuantity.add(summary.getQuantity().getAmount());
                }
            }
            parameters.put("quantityTotal", I18n.i18n(totalQuantity));

            // Stored before the base print runs, because the report's sales price columns read
            // this field while the data source is filled.
            priceList = options.getPriceList();
            super.handlePrint();
        }
    }

    protected ReportData getReportData() {
        return new AbstractReportData(getReportFilename(), "Table") {
            public Map<String, Object> getParameters() {
                // Adds a parameter named after each report column plus "Title", for example
                // "quantityTitle", holding its caption. Columns built without a title add a null
                // value, and null entries in the list are skipped.
                for (TableColumnProvider columnProvider : getReportColumnProviders()) {
                    if (columnProvider != null) {
                        getReportParameterMap().put(columnProvider.getName() + "Title", columnProvider.getTitle());
                    }
                }
                return getReportParameterMap();
            }

            public JRDataSource getDataSource() {
                // A new data source is created on every call, so each print takes a fresh snapshot
                // of the table.
                return new MyDataSource();
            }
        };
    }

    protected EditFormDecorator<InventoryEntryForm> getEditFormDecorator() {
        return new EditFormDecoratorAdapter<InventoryEntryForm>() {
            // Before the history form is filled, it receives the current filter data, so the
            // displayed history matches the inventories and settings chosen in the list.
            public void decorateBeforeUpdateForm(InventoryEntryForm editForm) {
                InventoryEntriesFilterForm filterForm = (InventoryEntriesFilterForm) getFilter();
                editForm.setSearchData(filterForm.getFilterData());
            }
        };
    }

    private List<? extends TableColumnProvider> createReportColumns() {
        // getTableColumnProviders returns a new list on each call, so adding the report-only
        // columns here does not change the table's columns.
        List<AbstractTableColumnProvider> list = (List) getTableColumnProviders();
        // These columns have no title because they are filled only for the Jasper report; their
        // names must match the report's field names for getFieldValue to find them.
        list.addAll(Arrays.asList(new PropertyPathTableColumnProvider("quantityAmount", null, String.class, "quantity.localizedAmountString"),
                        new PropertyPathTableColumnProvider("quantityString", null, String.class, "quantityString"),
                        new PropertyPathTableColumnProvider("quantityMetricCode", null, String.class, "quantity.metric.code"),
                        new PropertyPathTableColumnProvider("unitValue", null, String.class, "unitValue"),
                        new PropertyPathTableColumnProvider("value", null, String.class, "value").makeSummable(),
                        new CatalogProductPriceProvider(),
                        new MPCValueProvider()
                )
        );
        return list;
    }

    private List<? extends TableColumnProvider> getTableColumnProviders() {
        // Columns that do not apply to the current mode or settings become null entries instead of
        // being left out. Code that walks this list skips nulls, and the order of the list is the
        // column order.
        List<TableColumnProvider> list = new ArrayList<>(Arrays.asList(
                new PropertyPathTableColumnProvider("productName",
                        I18n.i18n("InventoryEntriesForm.ProductTypeColumn", "Product type"), String.class, "productName", true),
                !isPosMode && ProductTypeForm.isCodeFieldVisible() ?
                        new PropertyPathTableColumnProvider("productCode", I18n.i18n("InventoryEntriesForm.ProductCodeColumn", "Product code"), String.class, "productCode") : null,
                GlobalSettings.getInstance().isUseProductTypesGroups() ? productTypeGroupColumnProvider : null,
                isPosMode ? null : new PropertyPathTableColumnProvider("barcode", I18n.i18n("InventoryEntriesForm.ProductTypeBarcodeColumn", "Bar code"), String.class, "barcode", false),
                isPosMode ? null : new PropertyPathTableColumnProvider("lastEventDate", I18n.i18n("InventoryEntriesForm.LastEventColumn", "Last Event Date"), Date.class, "lastEventDate", false),
                new PropertyPathTableColumnProvider("quantity", I18n.i18n("InventoryEntriesForm.QuantityColumn", "Quantity"), Quantity.class, "quantity"),
                !isPosMode && GlobalSettings.getInstance().isUseCriticalStock() ?
                        new PropertyPathTableColumnProvider("criticalQuantity", I18n.i18n("InventoryEntriesForm.CriticalQuantityColumn", "Critical Qty"), Quantity.class, "productType.criticalQuantity") : null,
                new PropertyPathTableColumnProvider("price", I18n.i18n("InventoryEntriesForm.UnitPriceColumn", "Inventory Price"), Money.class, "unitValue"),
                new PropertyPathTableColumnProvider("value", I18n.i18n("InventoryEntriesForm.ValueColumn", "Inventory Value"), Money.class, "value").makeSummable(),
                isPosMode ? null : new PropertyPathTableColumnProvider("consignerName", I18n.i18n("InventoryEntriesForm.Consigner", "Consigner"), String.class, "consignerName", false)
        ));
        // Manager mode adds one column per price list of the loaded catalog, except when the
        // organization unit's business type is a restaurant.
        if (!isPosMode &&
                !OrganizationUnitSettings.getInstance().getOrganizationUnitBusinessType().equals(OrganizationUnitBusinessType.RESTAURANT)) {
            list.addAll(PriceListColumnProvider.createColumnProvidersForAllPriceLists(catalog));
        }
        return list;
    }

    protected InventoryEntryForm createEditForm() {
        return new InventoryEntryForm();
    }

    /**
     * Read-only row object for one product type; most getters read from productType, so
     * setProductType must be called before the row is shown or sorted.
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

        public String getProductTypeGroupName() {
            return productType.getProductTypeGroup() == null ? null : productType.getProductTypeGroup().getName();
        }

        public String getBarcode() {
            return productType.getBarcode();
        }

        public Quantity getQuantity() {
            return quantity;
        }

        public String getQuantityString() {
            // Store organization units show up to three decimals with trailing zeros dropped, so
            // 2.5 prints as "2.5"; all other units always print three decimals, so it prints as
            // "2.500".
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
            // The stored value keeps four decimals, and rounding happens only when it is read.
            return unitValue == null ? null : unitValue.round();
        }

        public void setUnitValue(Money unitValue) {
            // Rounding to four decimals on input keeps enough precision for computing getValue.
            this.unitValue = unitValue == null ? null : unitValue.round(4);
        }

        public Money getValue() {
            // Multiplies the four-decimal stored price by the quantity and rounds only the
            // product, so the result can differ from the displayed rounded price times the
            // quantity. Null is returned when either operand is missing.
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

        /**
         * Deletion state comes only from the product type, so a setter call is ignored.
         */
        public void setDeleted(boolean deleted) {
            // do nothing, view data
        }

        public boolean isDeleted() {
            return productType.isDeleted();
        }

        public int compareTo(InventoryEntrySummary o) {
            // Sorts by product name, treating a null name as empty. When names are equal, the
            // product type id breaks the tie, so two products with the same name never compare as
            // equal.
            int compare = StringUtils.emptyIfNull(getProductName()).compareTo(StringUtils.emptyIfNull(o.getProductName()));
            if (compare != 0) {
                return compare;
            }
            return productType.getId().compareTo(o.productType.getId());
        }
    }

    private class CatalogProductPriceProvider extends AbstractTableColumnProvider {
        public CatalogProductPriceProvider() {
            this("catalogProductPrice", null, Money.class);
        }

        /**
         * Protected so that a subclass can reuse the price lookup under its own column name.
         */
        protected CatalogProductPriceProvider(String name, String title, Class dataClass) {
            super(name, title, dataClass);
        }

        /**
         * Looks up the product type's first entry in the loaded catalog and takes its sales price
         * for the chosen price list on the filter date. A product that is not in the catalog gives
         * null.
         */
        public Object getData(int rowIndex, Object object) {
            InventoryEntrySummary summary = (InventoryEntrySummary) object;
            CatalogProduct catalogProduct = summary.getProductType().getFirstCatalogProduct(catalog);
            return catalogProduct == null ? null : catalogProduct.getSalesPrice(priceList, onDate);
        }
    }

    private class MPCValueProvider extends CatalogProductPriceProvider {
        public MPCValueProvider() {
            super("mpcValue", null, Money.class);
        }

        public Object getData(int rowIndex, Object object) {
            InventoryEntrySummary summary = (InventoryEntrySummary) object;
            // The unit sales price from the parent lookup is multiplied by the row's quantity
            // without rounding, giving the stock's value at selling price.
            Money salesPrice = (Money) super.getData(rowIndex, object);
            return salesPrice == null ? null : salesPrice.multiply(summary.getQuantity().getAmount());
        }
    }

    private class MyDataSource implements JRDataSource {
        /**
         * Starts before the first row, because JasperReports calls next before reading any field.
         */
        private int row = -1;
        private List sortedList = new ArrayList();

        private MyDataSource() {
            // Each view row is converted to its model index, so the snapshot follows the table's
            // current on-screen sort and filtering rather than the model's order.
            for (int i = 0; i < getSuperTable().getTable().getRowCount(); i++) {
                sortedList.add(getSuperTable().getSuperTableModel().getObjectAt(getSuperTable().getTable().getModelIndex(i)));
            }
            if (GlobalSettings.getInstance().isUseProductTypesGroups() && getSuperTable().isColumnVisible(productTypeGroupColumnProvider)) {
                sort();
            }
        }

        private void sort() {
            // Collections.sort is stable, so rows keep their on-screen order within a group. Rows
            // without a group compare as smaller and come first: groups null, B, A print as null,
            // then A and B in their own compareTo order.
            Collections.sort(sortedList, new Comparator<InventoryEntrySummary>() {
                public int compare(InventoryEntrySummary o1, InventoryEntrySummary o2) {
                    ProductTypeGroup productTypeGroup1 = o1.getProductTypeGroup();
                    ProductTypeGroup productTypeGroup2 = o2.getProductTypeGroup();
                    if (productTypeGroup1 != null) {
                        return productTypeGroup2 == null ? 1 : productTypeGroup1.compareTo(productTypeGroup2);
                    }
                    return productTypeGroup2 == null ? 0 : -1;
                }
            });
        }

        public boolean next() throws JRException {
            // Moves forward only while another row exists; an empty table makes the first call
            // return false, so the report has no detail rows.
            if (row + 1 < sortedList.size()) {
                row++;
                return true;
            } else {
                return false;
            }
        }

        public Object getFieldValue(JRField jrField) throws JRException {
            // Report fields are matched to columns by name, and a field with no matching column
            // gets null.
            TableColumnProvider columnProvider = getColumnProvider(jrField);
            if (columnProvider == null) {
                return null;
            }
            Object data = sortedList.get(row);
            // The row index passed to the column is the position in the sorted snapshot, not the
            // index in the table.
            return columnProvider.getData(row, data);
        }

        private TableColumnProvider getColumnProvider(JRField jrField) {
            // Null entries left in the report column list by the column builder are skipped; the
            // first column whose name matches the field is used.
            for (TableColumnProvider columnProvider : getReportColumnProviders()) {
                if (columnProvider != null && jrField.getName().equals(columnProvider.getName())) {
                    return columnProvider;
                }
            }
            return null;
        }
    }
}
