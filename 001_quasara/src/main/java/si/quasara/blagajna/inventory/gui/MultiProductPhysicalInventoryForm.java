/*
 * Shows the rows of a physical inventory in one table whose count cells are edited directly, so no
 * single row is ever passed between tabs. The caller supplies the row list through updateForm or
 * addRows, and edits in the cells are written into those TableRow objects. isModified compares
 * each row with its entry in a revision. An entry matches a row when both the product type and the
 * department agree.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.inventory.gui.PhysicalInventoryForm.TableRow;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.util.ObjectUtils;

/**
 * All counted products of a physical inventory in one table, where the counts are entered
 * directly in the cells. The rows are shared with the physical inventory form.
 */
public class MultiProductPhysicalInventoryForm extends PhysicalInventorySubForm {

    /**
     * Columns are product type, code, department, full containers, open containers, add-ons,
     * additional quantity, quantity and unit. Only the four count columns can be edited.
     */
    private final JSuperTable table;
    /**
     * The caller's row list; it stays null until updateForm is called, which the null checks below
     * rely on.
     */
    private List<TableRow> rows;

    public MultiProductPhysicalInventoryForm() {
        // Quantity and unit are read-only, so users can change them only through the editable
        // count columns.
        table = new JSuperTable(Arrays.asList(
                new PropertyPathTableColumnProvider("productTypeName", I18n.i18n("SingleProductPhysicalInventoryForm.ProductTypeColumn", "Product type"), String.class, "productTypeName"),
                new PropertyPathTableColumnProvider("productTypeCode", I18n.i18n("PhysicalInventoryEntriesForm.ProductCodeColumn", "Product Code"), String.class, "productTypeCode"),
                new PropertyPathTableColumnProvider("departmentName", I18n.i18n("SingleProductPhysicalInventoryForm.DepartmentNameColumn", "Department"), String.class, "departmentName"),
                new PropertyPathTableColumnProvider("numberOfFullContainers", I18n.i18n("MultiProductPhysicalInventoryForm.FullContainersColumn", "Full containers"), BigDecimal.class, "numberOfFullContainers").makeEditable(),
                new PropertyPathTableColumnProvider("numberOfOpenContainers", I18n.i18n("MultiProductPhysicalInventoryForm.OpenContainersColumn", "Open containers"), Integer.class, "numberOfOpenContainers").makeEditable(),
                new PropertyPathTableColumnProvider("numberOfAddOns", I18n.i18n("MultiProductPhysicalInventoryForm.AddOnsColumn", "Add-ons"), Integer.class, "numberOfAddOns").makeEditable(),
                new AdditionalAmountColumnProvider(),
                new PropertyPathTableColumnProvider("quantityAmount", I18n.i18n("MultiProductPhysicalInventoryForm.QuantityColumn", "Quantity"), BigDecimal.class, "quantityAmount"),
                new PropertyPathTableColumnProvider("metricCode", I18n.i18n("MultiProductPhysicalInventoryForm.MetricColumn", "Unit"), String.class, "metricCode")
        ));
        add(table, BorderLayout.CENTER);
    }

    /**
     * Leaving the tab keeps what is typed in the open cell; no single row is handed on.
     */
    public TableRow stopEditing() {
        // Commits the value still being typed into its row before the tab is left; without this,
        // the last edit would not reach the row.
        table.stopCellEditing();
        return null;
    }

    /**
     * All rows are editable in place, so coming to the tab only shows their current values.
     */
    public void startEditing(TableRow row) {
        // The row argument is ignored because every row is already visible and editable.
        refreshTable();
    }

    public void updateForm(InventoryRevision inventoryRevision, List<TableRow> rows, Map<ProductType, TableRow> rowsByProductType) {
        this.rows = rows;
        // A new list model is built around the given rows, so the table shows exactly this list
        // and writes cell edits into its TableRow objects.
        table.setListModel(new MutableListModelListImpl(rows));
    }

    public void addRows(InventoryRevision inventoryRevision, List<TableRow> rows, Map<ProductType, TableRow> rowsByProductType) {
        // Rows are not appended one by one: the whole list is shown again, and the revision and
        // map arguments are not used.
        updateForm(inventoryRevision, rows, rowsByProductType);
    }

    /**
     * Shows the rows again in their current order and with their current values.
     */
    public void refreshTable() {
        // Does nothing before the first updateForm, when no rows are known.
        if (rows != null) {
            table.setListModel(new MutableListModelListImpl(rows));
        }
    }

    /**
     * True when a row differs from its entry in the revision, or has no entry yet.
     */
    public boolean isModified(InventoryRevision inventoryRevision) {
        // With no rows loaded, nothing counts as modified.
        if (rows == null) {
            return false;
        }
        for (TableRow row : rows) {
            // Each row needs its own linear search of the entries, so n rows against m entries
            // take n×m comparisons in the worst case.
            InventoryRevisionEntry entry = findEntry(inventoryRevision, row);
            // A row without an entry counts as modified. The first such row, or the first row that
            // differs from its entry, ends the loop with true.
            if (entry == null || row.isModified(entry)) {
                return true;
            }
        }
        return false;
    }

    private static InventoryRevisionEntry findEntry(InventoryRevision inventoryRevision, TableRow row) {
        for (InventoryRevisionEntry entry : inventoryRevision.getEntries()) {
            // Returns the first entry whose product type and department are both not different
            // from the row's, according to ObjectUtils.isDifferent.
            if (!ObjectUtils.isDifferent(entry.getProductType(), row.getProductType()) && !ObjectUtils.isDifferent(entry.getDepartment(), row.getDepartment())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A custom provider because the value is read through getAdditionalAmount but written through
     * setAdditionalQuantity, and those two names differ.
     */
    private static class AdditionalAmountColumnProvider extends AbstractTableColumnProvider {

        AdditionalAmountColumnProvider() {
            super("additionalAmount", I18n.i18n("MultiProductPhysicalInventoryForm.AdditionalAmountColumn", "Additional quantity"), BigDecimal.class);
            makeEditable();
        }

        public Object getData(int rowIndex, Object object) {
            // The object is the TableRow behind the table row; rowIndex is not needed.
            return ((TableRow) object).getAdditionalAmount();
        }

        @Override
        public void setData(int rowIndex, Object object, Object data) {
            ((TableRow) object).setAdditionalQuantity((BigDecimal) data);
        }
    }
}
