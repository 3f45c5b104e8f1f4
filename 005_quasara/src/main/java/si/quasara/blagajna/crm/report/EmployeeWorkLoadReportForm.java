/*
 * Builds the employee work-load report table, deriving its columns from the rows it is given.
 * updateTable first builds column providers from the entries, then passes the entries to the base
 * table. The fixed columns show the party, the communication count and duration, and the
 * work-order count; one more column is added for each metric found in any entry. Count, duration
 * and quantity cells are hyperlinks that open a new communications or work-orders window for the
 * row's party. That window uses the filter's current date interval and, for a metric cell, that
 * column's metric.
 */
package si.quasara.blagajna.crm.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingConstants;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableForm;
import si.quasara.blagajna.crm.CommunicationsForm;
import si.quasara.blagajna.crm.report.EmployeeWorkLoadReportGenerator.Entry;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.workorder.WorkOrdersForm;
import si.quasara.common.gui.HyperlinkTableCellRenderer;

public class EmployeeWorkLoadReportForm extends TableForm<EmployeeWorkLoadReportFilterForm, DummyForm<Entry>, Entry> {

    public EmployeeWorkLoadReportForm() {
        super("Pregled dela", new JSuperTable(), new EmployeeWorkLoadReportFilterForm(),
                false, false, false, false);
    }

    @Override
    public void updateTable(Collection<Entry> entries) {
        // Columns must be replaced before the rows are loaded, because the metric columns depend
        // on these entries; e.g. if no entry carries a metric, only the four fixed columns remain.
        getSuperTable().setTableColumnProviders(createTableColumnProviders(entries));
        super.updateTable(entries);
    }

    private List<? extends TableColumnProvider> createTableColumnProviders(Collection<Entry> entries) {
        List<TableColumnProvider> list = new ArrayList<TableColumnProvider>();
        // Reads party.name from each Entry. The header text is taken from the filter's grouping
        // choice when the columns are built, not from how the entries were gathered.
        list.add(new PropertyPathTableColumnProvider(getFilter().isGroupedByEmployees()?"Uporabnik":"Stranka", String.class, "party.name"));
        // Count and duration use the same renderer class, so clicking either cell opens the same
        // communications list for the row's party.
        list.add(new PropertyPathTableColumnProvider("Št. komunikacij", Integer.class, "communicationCount", new CommunicationsHyperlinkRenderer()));
        list.add(new PropertyPathTableColumnProvider("Trajanje komun.", Duration.class, "communicationDuration", new CommunicationsHyperlinkRenderer()));
        // The work-order count link calls showWorkOrders with neither a product type nor a metric.
        list.add(new PropertyPathTableColumnProvider("Št. nalogov", Integer.class, "workOrderCount", new WorkOrdersHyperlinkRenderer()));
        // Metric columns go after the fixed ones in HashSet iteration order, so their order may
        // change between refreshes.
        initMetricColumns(entries, list);
        return list;
    }

    private void initProductTypeColumns(Collection<Entry> entries, List<TableColumnProvider> list) {
        Set<ProductType> productTypes = getAllProductTypesFrom(entries);
        for (ProductType productType : productTypes)
            list.add(new ProductQuantityColumnProvider(productType));
    }

    private void initMetricColumns(Collection<Entry> entries, List<TableColumnProvider> list) {
        Set<Metric> metrics = getAllMetricsFrom(entries);
        for (Metric metric : metrics)
            list.add(new MetricQuantityColumnProvider(metric));
    }

    private Set<ProductType> getAllProductTypesFrom(Collection<Entry> entries) {
        Set<ProductType> productTypes = new HashSet<ProductType>();
        for (Entry entry : entries)
            productTypes.addAll(entry.getProductTypes());
        return productTypes;
    }

    /**
     * Merges the metrics of all entries so that each metric gets one column even when several rows
     * share it; an empty collection yields no metric columns.
     */
    private Set<Metric> getAllMetricsFrom(Collection<Entry> entries) {
        Set<Metric> metrics = new HashSet<Metric>();
        for (Entry entry : entries)
            metrics.addAll(entry.getMetrics());
        return metrics;
    }

    /**
     * Used by every work-order link. Callers pass null for whichever of productType and metric
     * does not apply. The date interval is read from the filter at click time, not when the table
     * was filled.
     */
    private void showWorkOrders(Entry value, ProductType productType, Metric metric) {
        WorkOrdersForm form = new WorkOrdersForm();
        form.showWorkOrders(value.getParty(), productType, metric, getFilter().getDateInterval());
        Application.getMainWindow().openInternalFrame(form);
    }

    private class ProductQuantityColumnProvider extends AbstractTableColumnProvider {

        private final ProductType productType;

        public ProductQuantityColumnProvider(ProductType productType) {
            super(productType.getName(), productType.getName()+" ["+productType.getMetric().getCode()+"]", BigDecimal.class, new ProductQuantityCellRenderer(productType));
            this.productType = productType;
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            Entry entry = (Entry) object;
            return entry.getQuantity(productType);
        }
    }

    /**
     * Column for one metric: each cell asks the row's Entry for its summed quantity in that
     * metric, which is null when the total is zero.
     */
    private class MetricQuantityColumnProvider extends AbstractTableColumnProvider {

        private final Metric metric;

        public MetricQuantityColumnProvider(Metric metric) {
            super(metric.getName(), metric.getName(), BigDecimal.class, new MetricQuantityCellRenderer(metric));
            this.metric = metric;
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            Entry entry = (Entry) object;
            return entry.getQuantity(metric);
        }
    }

    private class ProductQuantityCellRenderer extends HyperlinkTableCellRenderer<Entry> {

        public ProductType productType;

        private ProductQuantityCellRenderer(ProductType productType) {
            super();
            setHorizontalAlignment(SwingConstants.RIGHT);
            this.productType = productType;
        }

        @Override
        protected String getText(Object value) {
            return value == null?null:I18n.i18n((BigDecimal) value)+" "+productType.getMetric().getCode();
        }

        @Override
        public void actionPerformed(JSuperTable superTable, Entry value, int row, int col, Object valueAt) {
            showWorkOrders(value, productType, null);
        }
    }

    /**
     * Right-aligned cell that shows a metric quantity as the I18n-formatted number, a space and
     * the metric's code. A null value, which Entry returns for a zero total, shows no text.
     */
    private class MetricQuantityCellRenderer extends HyperlinkTableCellRenderer<Entry> {

        public Metric metric;

        private MetricQuantityCellRenderer(Metric metric) {
            super();
            setHorizontalAlignment(SwingConstants.RIGHT);
            this.metric = metric;
        }

        @Override
        protected String getText(Object value) {
            return value == null?null:I18n.i18n((BigDecimal) value)+" "+metric.getCode();
        }

        @Override
        public void actionPerformed(JSuperTable superTable, Entry value, int row, int col, Object valueAt) {
            // Clicking opens the work orders of the row's party for this column's metric.
            showWorkOrders(value, null, metric);
        }
    }

    private class CommunicationsHyperlinkRenderer extends HyperlinkTableCellRenderer<Entry> {

        private CommunicationsHyperlinkRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public void actionPerformed(JSuperTable superTable, Entry value, int row, int col, Object valueAt) {
            // A new communications form is created and opened on every click, so repeated clicks
            // open separate frames.
            CommunicationsForm communicationsForm = new CommunicationsForm();
            communicationsForm.showCommunicationsFor(value.getParty(), getFilter().getDateInterval());
            Application.getMainWindow().openInternalFrame(communicationsForm);
        }
    }

    private class WorkOrdersHyperlinkRenderer extends HyperlinkTableCellRenderer<Entry> {

        private WorkOrdersHyperlinkRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public void actionPerformed(JSuperTable superTable, Entry value, int row, int col, Object valueAt) {
            showWorkOrders(value, null, null);
        }
    }
}
