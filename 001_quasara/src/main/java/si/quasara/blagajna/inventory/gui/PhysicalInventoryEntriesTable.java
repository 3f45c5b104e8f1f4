/*
 * Provides the Swing table in which the counted quantities of a physical inventory revision are
 * entered and reordered. Rows are grouped: each super row is shown with its sub rows indented
 * beneath it, and the grouping can be narrowed to one department. updateForm stores the revision's
 * row list by reference. refreshTable flattens that list into the table's list model, and the row
 * filter can hide sub rows. The move actions put the table into insert mode, and MyKeyAdapter
 * completes or cancels the move on Enter or Escape by reordering that shared list in place. The
 * barcode listener and the stock quantity loader exist only between addNotify and removeNotify.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.RowObjectTableColumnProvider;
import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannedEvent;
import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.device.barcode.BarcodeScannerAdapter;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.scale.WeightScale;
import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.order.gui.touchscreen.orderform.WeightScaleUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.AsyncStockQuantityLoader;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.Pair;
import si.quasara.common.gui.mgwidget.InformationPopup;
import si.quasara.common.gui.mgwidget.LightBulbPopup;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.table.DecimalTableCellEditor;
import si.quasara.common.gui.table.IntegerTableCellEditor;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;

/**
 * Editing happens inline in the table cells, so the edit form is a DummyForm, and mayOpenEditForm
 * further limits it to rows that are inventory entries.
 */
public class PhysicalInventoryEntriesTable extends JTableAndEditForm<DummyForm<PhysicalInventoryForm.TableRow>, PhysicalInventoryForm.TableRow> {

    public static final Logger LOG = Logger.getLogger(PhysicalInventoryEntriesTable.class);
    /**
     * Kept in a field so that removeNotify can unregister exactly the instance that addNotify
     * registered with the scanner.
     */
    private final BarcodeScannerListener myBarcodeScannerListener = new MyBarcodeScannerListener();
    /**
     * Used only for its row filter; sorting is refused both here and on the super table, so view
     * order always follows the list model.
     */
    private TableRowSorter<TableModel> rowSorter;
    /**
     * Read by the row filter on every evaluation; setSubrowsVisible changes it and then makes the
     * sorter re-filter.
     */
    private boolean subrowsVisible = true;
    private final MoveBeforeAction moveBeforeAction;
    private final MoveBeforeAction moveBeforeWithSearchAction;
    private final MoveAfterAction moveAfterAction;
    private final MoveAfterAction moveAfterWithSearchAction;
    private final ReadWeightFromScaleAction readWeightFromScaleAction;
    /**
     * Hides the move actions when setButtonsEnabled runs; the setter alone does not update their
     * visibility.
     */
    private boolean isClosed;
    /**
     * Null means no department filter; otherwise it limits which rows are shown and which sub rows
     * a move carries.
     */
    private Department department;
    /**
     * Set by MoveAction and cleared by MyKeyAdapter after Enter or Escape, or by updateForm; while
     * it is false, key presses are ignored.
     */
    private boolean isInsertMode;
    /**
     * The group that moved rows are inserted before; null means append them at the end of the
     * list.
     */
    private PhysicalInventoryForm.TableRow insertBeforeSuperRow;
    private Inventory inventory;
    /**
     * One millisecond before the revision timestamp; it is passed to the stock loader and shown as
     * the report's inventory date.
     */
    private Date inventoryRevisionTimestamp;
    private InformationPopup moveInformationPopup;

    /**
     * The same list object that updateForm received, so performMove's reordering is visible to
     * whoever passed it in.
     */
    private List<PhysicalInventoryForm.TableRow> inventoryRevisionRows = Collections.emptyList();
    /**
     * Only consulted by isTableModified, which compares editable prices against the saved
     * revision.
     */
    private Map<ProductType, PhysicalInventoryForm.TableRow> inventoryProductTypeToTableRowMap = Collections.emptyMap();
    /**
     * Created in addNotify and closed and nulled in removeNotify, so it is null whenever the table
     * is not displayed.
     */
    private AsyncStockQuantityLoader asyncStockQuantityLoader;

    public PhysicalInventoryEntriesTable() {
        // The anonymous JSuperTable exists so that its model is a MySuperTableModel, which also
        // repaints parent rows after an edit.
        super(I18n.i18n("PhysicalInventoryEntriesForm.Title", "Physical inventory entries"),
                new JSuperTable() {

                    @Override
                    protected SuperTableModel createSuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
                        return new MySuperTableModel(tableColumnProviders);

                    }
                },
                false, false, false, false);

        getSuperTable().setVisibleRowCount(15);
        getSuperTable().setInlineEditable(true);
        getSuperTable().setSortable(false);
        // Starts without the weighing columns; updateForm later replaces these providers through
        // recreateColumns.
        getSuperTable().setTableColumnProviders(createTableColumnProviders(false));

        rowSorter = new TableRowSorter<TableModel>(getSuperTable().getTable().getModel()) {

            @Override
            public boolean isSortable(int column) {
                return false;
            }

        };

        // The entry identifier is the model row index. When sub rows are hidden, only super rows
        // pass, and the list model itself is left untouched.
        rowSorter.setRowFilter(new RowFilter<TableModel, Integer>() {

            @Override
            public boolean include(RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
                PhysicalInventoryForm.TableRow tableRow = (PhysicalInventoryForm.TableRow)((SuperTableModel)entry.getModel())
                        .getObjectAt(entry.getIdentifier());
                return subrowsVisible ? true : tableRow.isSuperRow();
            }

        });
        getSuperTable().getTable().setRowSorter(rowSorter);

        // The four move actions come in two pairs; the second action of each pair passes true, so
        // it opens the table's search dialog immediately.
        moveBeforeAction = new MoveBeforeAction(I18n.actionI18n("PhysicalInventoryEntriesTable.MoveBeforeAction", "Move before", "F5",
                "Allows you to move any row (and all connected rows) before the current row."), false);
        getSuperTable().addRowAction(moveBeforeAction);

        moveBeforeWithSearchAction = new MoveBeforeAction(I18n.actionI18n("PhysicalInventoryEntriesTable.MoveBeforeActionWithSearch",
                "Move before w/ search", "F6",
                "Allows you to move any row (and all connected rows) before the current row. Opens a search dialog immediately."), true);
        getSuperTable().addRowAction(moveBeforeWithSearchAction);

        moveAfterAction = new MoveAfterAction(I18n.actionI18n("PhysicalInventoryEntriesTable.MoveAfterAction", "Move after", "F7",
                "Allows you to move any row (and all connected rows) after the current row."), false);
        getSuperTable().addRowAction(moveAfterAction);

        moveAfterWithSearchAction = new MoveAfterAction(I18n.actionI18n("PhysicalInventoryEntriesTable.MoveAfterActionWithSearch",
                "Move after w/ search", "F8",
                "Allows you to move any row (and all connected rows) after the current row. Opens a search dialog immediately."), true);
        getSuperTable().addRowAction(moveAfterWithSearchAction);

        readWeightFromScaleAction = new ReadWeightFromScaleAction(I18n.actionI18n("PhysicalInventoryEntriesTable.ReadWeightFromScale",
                "Read weight", "F10", "Reads weight from connected scale."));
        // The weight action is always constructed but is only offered as a row action when the
        // weighing inventory module is enabled.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY)) {
            getSuperTable().addRowAction(readWeightFromScaleAction);
        }

        // Catches Enter and Escape, which finish or cancel a move started by one of the move
        // actions.
        getSuperTable().getTable().addKeyListener(new MyKeyAdapter());

    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    /**
     * Expands the selection to whole groups, so a move never splits a group. For example,
     * selecting two sub rows of group A yields A (when it is an inventory entry) followed by every
     * inventory-entry sub row of A in the department, each listed once. The department filter
     * applies to sub rows only.
     */
    private static List<PhysicalInventoryForm.TableRow> getAllRowsThatNeedToBeMoved(List<PhysicalInventoryForm.TableRow> selectedRows,
            Department department) {
        Set<PhysicalInventoryForm.TableRow> processedSuperRows = new HashSet<>();
        List<PhysicalInventoryForm.TableRow> list = new ArrayList<>();
        for (PhysicalInventoryForm.TableRow row : selectedRows) {
            PhysicalInventoryForm.TableRow superRow = getSuperRow(row);
            // Several selected rows can share a super row; the set makes each group contribute its
            // rows only once.
            if (!processedSuperRows.contains(superRow)) {
                processedSuperRows.add(superRow);
                if (superRow.isInventoryEntry()) {
                    list.add(superRow);
                }
                for (PhysicalInventoryForm.TableRow subRow : superRow.getSubRows()) {
                    if (subRow.isInventoryEntry() && (department == null || department.equals(subRow.getDepartment()))) {
                        list.add(subRow);
                    }
                }
            }
        }
        return list;
    }

    @Override
    protected boolean mayOpenEditForm(PhysicalInventoryForm.TableRow tableRow) {
        return super.mayOpenEditForm(tableRow) && tableRow.isInventoryEntry();
    }

    /**
     * Rows without a parent, including super rows themselves, map to themselves.
     */
    private static PhysicalInventoryForm.TableRow getSuperRow(PhysicalInventoryForm.TableRow tableRow) {
        return tableRow.getSuperRow() == null ? tableRow : tableRow.getSuperRow();
    }

    /**
     * Finds where moved rows are inserted in inventoryRevisionRows. A group without sub rows uses
     * its own index. Otherwise it uses the lowest index among its sub rows in the department: sub
     * rows at 7, 4 and 9 give 4. It throws when no sub row belongs to the department.
     */
    private int getIndexOfFirstInventoryRow(PhysicalInventoryForm.TableRow superRow, Department department) {
        if (superRow.getSubRows().isEmpty()) {
            return inventoryRevisionRows.indexOf(superRow);
        }
        int minIndex = Integer.MAX_VALUE;
        for (PhysicalInventoryForm.TableRow subRow : superRow.getSubRows()) {
            if (department != null && !department.equals(subRow.getDepartment())) {
                continue;
            }
            minIndex = Math.min(minIndex, inventoryRevisionRows.indexOf(subRow));
        }
        if (minIndex == Integer.MAX_VALUE) {
            throw new IllegalStateException("Could not determine min index for " + superRow);
        }
        return minIndex;
    }

    /**
     * The incoming list is kept by reference, not copied. Columns are rebuilt before refreshTable
     * installs the new list model, and any pending move is discarded because its target group may
     * no longer exist.
     */
    public void updateForm(List<PhysicalInventoryForm.TableRow> inventoryRevisionRows,
            Map<ProductType, PhysicalInventoryForm.TableRow> inventoryProductTypeToTableRowMap, InventoryRevision inventoryRevision) {
        this.inventoryRevisionRows = inventoryRevisionRows;
        this.inventoryProductTypeToTableRowMap = inventoryProductTypeToTableRowMap;
        inventory = inventoryRevision.getInventory();
        // For example, a revision timestamp of 1000 ms becomes 999 ms.
        inventoryRevisionTimestamp = new Date(inventoryRevision.getTimestamp().getTime() - 1);

        // The loader exists only while the table is displayed; otherwise addNotify later creates
        // it from these fields.
        if (asyncStockQuantityLoader != null) {
            asyncStockQuantityLoader.setInventory(inventory);
            asyncStockQuantityLoader.setTimestamp(inventoryRevisionTimestamp);
        }

        recreateColumns();
        refreshTable();

        isInsertMode = false;
        insertBeforeSuperRow = null;

        setButtonsEnabled();
        setReportParameters();
    }

    /**
     * Only the four move actions are affected. They show only when the inventory is not closed and
     * reordering is enabled globally; the weight action is untouched.
     */
    public void setButtonsEnabled() {
        boolean reorderingEnabled = GlobalSettings.getInstance().isInventoryReorderingEnabled();
        boolean show = !isClosed && reorderingEnabled;
        moveAfterAction.setVisible(show);
        moveAfterWithSearchAction.setVisible(show);
        moveBeforeAction.setVisible(show);
        moveBeforeWithSearchAction.setVisible(show);
    }

    /**
     * Rebuilds the columns and the list model from the rows already stored by updateForm.
     */
    public void addRows(List<PhysicalInventoryForm.TableRow> inventoryRevisionRows,
            Map<ProductType, PhysicalInventoryForm.TableRow> inventoryProductTypeToTableRowMap, Inventory inventory) {
        recreateColumns();
        refreshTable();
    }

    /**
     * Identifies rows by their department and product type pair, so two rows with the same pair
     * collapse into one element.
     */
    public Set<Pair<Department, ProductType>> getAlreadyIncludedRows() {
        Set<Pair<Department, ProductType>> set = new HashSet<>();
        for (PhysicalInventoryForm.TableRow tableRow : inventoryRevisionRows) {
            set.add(new Pair<>(tableRow.getDepartment(), tableRow.getProductType()));
        }
        return set;
    }

    /**
     * Reports a change when the saved entries (after removing deleted ones) differ in count, in
     * order, in product type or department, or in a row's own values. Swapping two otherwise
     * unchanged rows therefore counts as a modification. It also reports a change when an editable
     * price differs from the revision's price map.
     */
    public boolean isTableModified(InventoryRevision data) {
        List<InventoryRevisionEntry> entries = PhysicalInventoryForm.removeDeletedEntries(data.getEntries(), data, false);
        if (entries.size() != inventoryRevisionRows.size()) {
            return true;
        }
        Iterator<PhysicalInventoryForm.TableRow> tableRowIter = inventoryRevisionRows.iterator();
        Iterator<InventoryRevisionEntry> entryIter = entries.iterator();
        // The sizes were checked equal above, so the entry iterator cannot run out before the row
        // iterator.
        while (tableRowIter.hasNext()) {
            PhysicalInventoryForm.TableRow tableRow = tableRowIter.next();
            InventoryRevisionEntry entry = entryIter.next();
            if (ObjectUtils.isDifferent(tableRow.getProductType(), entry.getProductType())
                    || ObjectUtils.isDifferent(tableRow.getDepartment(), entry.getDepartment())) {
                return true;
            }
            if (tableRow.isModified(entry)) {
                return true;
            }
        }
        Map<ProductType, Money> prices = data.getPrices();
        // Prices are checked per product type through the map, and only where the row allows price
        // editing.
        for (PhysicalInventoryForm.TableRow tableRow : inventoryProductTypeToTableRowMap.values()) {
            if (tableRow.isNetUnitPriceEditable()) {
                Money oldPrice = prices.get(tableRow.getProductType());
                Money newPrice = tableRow.getNetUnitPrice();
                if (ObjectUtils.isDifferent(oldPrice, newPrice)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Restores the selection by view index rather than by row object, and only when that index
     * still exists. After a reorder, the selection can therefore land on a different row.
     */
    public void refreshTable() {
        int selectedViewRow = getSuperTable().getTable().getSelectedViewRow();
        superTable.setListModel(createListModel(createFinalList()));
        if (selectedViewRow != -1 && selectedViewRow < getSuperTable().getTable().getRowCount()) {
            getSuperTable().getTable().setSelectedViewRow(selectedViewRow);
        }
    }

    /**
     * Each super row is followed by its own visible sub rows, in the order of getSubRows rather
     * than their order in inventoryRevisionRows.
     */
    private List<PhysicalInventoryForm.TableRow> createFinalList() {
        List<PhysicalInventoryForm.TableRow> list = new ArrayList<>();
        for (PhysicalInventoryForm.TableRow superRow : createSuperRowList()) {
            list.add(superRow);
            for (PhysicalInventoryForm.TableRow subRow : superRow.getSubRows()) {
                if (shouldBeVisible(subRow)) {
                    list.add(subRow);
                }
            }
        }
        return list;
    }

    /**
     * Super rows appear in the order of the first visible row of each group. For example, [A1, B1,
     * A2], where A1 and A2 belong to group A, gives [A, B]. A group appears only when at least one
     * of its rows is visible.
     */
    private List<PhysicalInventoryForm.TableRow> createSuperRowList() {
        List<PhysicalInventoryForm.TableRow> superRowList = new ArrayList<>();
        Set<PhysicalInventoryForm.TableRow> superRowSet = new HashSet<>();
        for (PhysicalInventoryForm.TableRow tableRow : inventoryRevisionRows) {
            if (shouldBeVisible(tableRow)) {
                PhysicalInventoryForm.TableRow superRow = getSuperRow(tableRow);
                if (!superRowSet.contains(superRow)) {
                    superRowList.add(superRow);
                    superRowSet.add(superRow);
                }
            }
        }
        return superRowList;
    }

    /**
     * Every row is visible when no department is chosen or the inventory has at most one
     * department; otherwise a row must belong to the chosen department.
     */
    private boolean shouldBeVisible(PhysicalInventoryForm.TableRow tableRow) {
        return department == null || inventory.getDepartments().size() <= 1
                || department.equals(tableRow.getDepartment());
    }

    /**
     * Whether the weighing columns are shown depends on the global setting, not on the result of
     * containsWeighingEntries.
     */
    public void recreateColumns() {
        boolean containsWeighingEntries = GlobalSettings.getInstance().isWeighingInventoryEnabled();
        getSuperTable().setTableColumnProviders(createTableColumnProviders(containsWeighingEntries));
    }

    /**
     * True as soon as any row's product type is inventoried by weighing; false for an empty list.
     */
    public boolean containsWeighingEntries() {
        for (PhysicalInventoryForm.TableRow tableRow : inventoryRevisionRows) {
            if (tableRow.getProductType().isInventoryByWeighing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Optional columns that are switched off appear as null entries in the returned list, which
     * keeps the other columns in a fixed relative order.
     */
    private List<? extends TableColumnProvider> createTableColumnProviders(boolean showWeighingColumns) {
        return Arrays.asList(new AbstractTableColumnProvider[] {
                new RowObjectTableColumnProvider("productTypeName", I18n.i18n(
                        "PhysicalInventoryEntriesForm.ProductTypeColumn", "Product type"),
                        PhysicalInventoryForm.TableRow.class, new DefaultTableCellRenderer() {

                            // Sub rows are rendered with a five-space prefix and in italics, so
                            // the group structure can be seen without a tree.
                            @Override
                            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                    int row, int column) {
                                PhysicalInventoryForm.TableRow tableRow = (PhysicalInventoryForm.TableRow)value;
                                boolean isSubRow = tableRow != null && tableRow.isSubRow();
                                value = (isSubRow ? "     " : "") + String.valueOf(tableRow);
                                JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                                label.setFont(label.getFont().deriveFont(isSubRow ? Font.ITALIC : Font.PLAIN));
                                return label;
                            }

                        }),
                GlobalSettings.getInstance().isCodeOnProductTypeOptionVisible() ? new PropertyPathTableColumnProvider("productTypeCode",
                        I18n.i18n("PhysicalInventoryEntriesForm.ProductCodeColumn", "Product Code"), String.class, "productTypeCode")
                        : null,
                GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible() ? new PropertyPathTableColumnProvider("productTypeBarcode",
                        I18n.i18n("PhysicalInventoryEntriesForm.ProductBarcodeColumn", "Product Barcode"), String.class, "productTypeBarcode")
                        : null,
                showWeighingColumns
                        ? new PropertyPathTableColumnProvider("packagingWeight",
                                I18n.i18n("PhysicalInventoryEntriesForm.PackagingWeight", "Packaging weight"), BigDecimal.class,
                                "packagingWeight", false)
                        : null,
                showWeighingColumns ? new PropertyPathTableColumnProvider("addOnName",
                        I18n.i18n("PhysicalInventoryEntriesForm.AddOnNameColumn", "Add-on"), String.class, "addOnName") : null,
                new PropertyPathTableColumnProvider("numberOfFullContainers",
                        showWeighingColumns ? I18n.i18n("PhysicalInventoryEntriesForm.NumberOfFullContainersColumn", "Whole")
                                : I18n.i18n("PhysicalInventoryEntriesForm.Quantity1Column", "Quantity1"), BigDecimal.class,
                        "numberOfFullContainers", new DecimalTableCellEditor()) {

                    // The first quantity column is editable on every row except super rows,
                    // whether or not weighing columns are shown.
                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
                        return !entry.isSuperRow();
                    }

                },
                showWeighingColumns
                        ? new PropertyPathTableColumnProvider("numberOfOpenContainers",
                                I18n.i18n("PhysicalInventoryEntriesForm.NumberOfOpenContainersColumn", "Open"), Integer.class,
                                "numberOfOpenContainers", new IntegerTableCellEditor()) {

                            // The count of open containers can be entered only for rows that are
                            // inventoried by weighing.
                            @Override
                            public boolean isCellEditable(int rowIndex, Object object) {
                                PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
                                return entry.isInventoryByWeighing();
                            }

                        }
                        : null,
                showWeighingColumns
                        ? new PropertyPathTableColumnProvider("weightOfOpenContainers",
                                I18n.i18n("PhysicalInventoryEntriesForm.WeightOfOpenContainersColumn", "Weight of open"), Integer.class,
                                "weightOfOpenContainers", new IntegerTableCellEditor()) {

                            @Override
                            public boolean isCellEditable(int rowIndex, Object object) {
                                PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
                                return entry.isInventoryByWeighing();
                            }

                        }
                        : null,
                showWeighingColumns
                        ? new PropertyPathTableColumnProvider("numberOfAddOns",
                                I18n.i18n("PhysicalInventoryEntriesForm.NumberOfAddOnsColumn", "Number of add-ons"), Integer.class,
                                "numberOfAddOns", new IntegerTableCellEditor()) {

                            // Add-ons are editable only for weighing rows whose product type
                            // defines an add-on weight and which can contain open containers.
                            @Override
                            public boolean isCellEditable(int rowIndex, Object object) {
                                PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
                                return entry.isInventoryByWeighing() && entry.getProductType().getAddOnWeight() != null
                                        && entry.canContainOpenContainers();
                            }

                        }
                        : null,
                new PropertyPathTableColumnProvider("additionalQuantity", I18n.i18n(
                        "PhysicalInventoryEntriesForm.AdditionalAmount", "Additional amount"), BigDecimal.class, "additionalQuantity",
                        new DecimalTableCellEditor() {

                            // The cell value is a Quantity, but the decimal editor works on its
                            // BigDecimal amount; null is passed through as null.
                            @Override
                            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                                    int column) {
                                Quantity quantity = (Quantity)value;
                                value = quantity == null ? null : quantity.getAmount();
                                return super.getTableCellEditorComponent(table, value, isSelected, row, column);

                            }

                        }) {

                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
                        return !entry.isSuperRow();
                    }

                },
                new AbstractTableColumnProvider("currentQuantity", I18n.i18n(
                        "PhysicalInventoryEntriesForm.CurrentQuantityColumn", "Expected Quantity"), BigDecimal.class) {

                    // Shows the expected stock only on rows that are not sub rows. The cell is
                    // blank while the loader is absent or returns no quantity for the product
                    // type.
                    @Override
                    public Object getData(int rowIndex, Object object) {
                        PhysicalInventoryForm.TableRow tableRow = (PhysicalInventoryForm.TableRow)object;
                        if (!tableRow.isSubRow() && asyncStockQuantityLoader != null) {
                            Quantity quantity = asyncStockQuantityLoader.getProductTypeQuantity(tableRow.getProductType().getId());
                            return quantity == null ? null : quantity.getAmount();
                        }
                        return null;
                    }

                },
                new QuantityAmountColumnProvider(),
                new PropertyPathTableColumnProvider("metric",
                        I18n.i18n("PhysicalInventoryEntriesForm.MetricColumn", "Metric"), String.class, "metricCode"),
                new PropertyPathTableColumnProvider("price",
                        I18n.i18n("PhysicalInventoryEntriesForm.PriceColumn", "Price"), Money.class, "netUnitPrice",
                        new DecimalTableCellEditor() {

                            // Unwraps Money to its amount for the decimal editor, the same way the
                            // quantity editor unwraps a Quantity.
                            @Override
                            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                                    int column) {
                                Money money = (Money)value;
                                value = money == null ? null : money.getAmount();
                                return super.getTableCellEditorComponent(table, value, isSelected, row, column);

                            }

                        }) {
                    // Wraps the entered amount in Money and keeps the currency of the existing
                    // price. When the row has no price yet, the currency is null, and a null entry
                    // clears the price.
                    @Override
                    public void setData(int rowIndex, Object object, Object data) {
                        BigDecimal newPrice = (BigDecimal)data;
                        PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
                        entry.setNetUnitPrice(newPrice == null
                                ? null
                                : new Money(newPrice,
                                        entry.getNetUnitPrice() == null ? null : entry.getNetUnitPrice().getCurrency()));
                    }

                    @Override
                    public boolean isCellEditable(int rowIndex, Object object) {
                        PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
                        return entry.isNetUnitPriceEditable();
                    }

                }
        });
    }

    /**
     * The printed report uses a fixed column set whose property paths reach into the product type
     * directly, independent of the on-screen optional columns.
     */
    private static List<? extends TableColumnProvider> createReportColumnProviders() {
        return Arrays.asList(new PropertyPathTableColumnProvider[] {
                new PropertyPathTableColumnProvider("productTypeName",
                        I18n.i18n("PhysicalInventoryEntriesForm.ProductTypeColumn", "Product type"), String.class, "productType.name"),
                new PropertyPathTableColumnProvider("quantityAmount", "quantityAmount", BigDecimal.class, "quantityAmount"),
                new PropertyPathTableColumnProvider("metric", "metric", String.class, "productType.metric.code"),
                new PropertyPathTableColumnProvider("price",
                        I18n.i18n("PhysicalInventoryEntriesForm.PriceColumn", "Price"), Money.class, "netUnitPrice"),

        });
    }

    /**
     * The loader is created at most once per display. It takes whatever inventory and timestamp
     * are stored at that moment, and updateForm later updates them on the same loader.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        BarcodeScanner.getInstance().addBarcodeScannerListener(myBarcodeScannerListener);
        if (asyncStockQuantityLoader == null) {
            asyncStockQuantityLoader = new AsyncStockQuantityLoader(inventory, inventoryRevisionTimestamp) {

                @Override
                protected void quantityLoaded() {
                    // Each loaded quantity triggers a repaint, so the expected-quantity column
                    // fills in without rebuilding the list model.
                    MgWidgetUtils.repaint(PhysicalInventoryEntriesTable.this);
                }

            };
        }
    }

    /**
     * The listener is unregistered and the loader is closed before the component leaves the
     * hierarchy. Nulling the loader makes a later addNotify build a fresh one.
     */
    @Override
    public void removeNotify() {
        BarcodeScanner.getInstance().removeBarcodeScannerListener(myBarcodeScannerListener);
        if (asyncStockQuantityLoader != null) {
            asyncStockQuantityLoader.close();
            asyncStockQuantityLoader = null;
        }
        super.removeNotify();

    }

    @Override
    protected DummyForm<PhysicalInventoryForm.TableRow> createEditForm() {
        return new DummyForm<>();
    }

    /**
     * Editable mode prints the entry form template and read-only mode prints the final report; the
     * report columns are reset on every call.
     */
    public void setTableEditable(boolean enabled) {
        ((SuperTableModel)getSuperTable().getTable().getModel()).setEditable(enabled);

        if (enabled) {
            setReportFilename("/si/quasara/blagajna/inventory/report/PhysicalInventoryEntryForm.jasper");
        } else {
            setReportFilename("/si/quasara/blagajna/inventory/report/PhysicalInventoryReport.jasper");
        }
        setReportColumns(createReportColumnProviders());
    }

    /**
     * The inventory parameter is the adjusted timestamp from updateForm, so updateForm must run
     * first for that field to be set.
     */
    private void setReportParameters() {
        getReportParameterMap().put("inventory", I18n.i18n(inventoryRevisionTimestamp, DateFormatKey.SHORT_DATETIME));
        getReportParameterMap().put("organization", Party.currentOrganizationUnit().getName());
        getReportParameterMap().put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
    }

    /**
     * Department filtering happens while the list model is built, so changing the department
     * rebuilds the model rather than re-running the row filter.
     */
    public void setDepartment(Department department) {
        this.department = department;
        refreshTable();
    }

    /**
     * Only re-evaluates the row filter; the list model and its row order stay the same.
     */
    public void setSubrowsVisible(boolean visible) {
        subrowsVisible = visible;
        rowSorter.allRowsChanged();
    }

    public void stopCellEditing() {
        superTable.stopCellEditing();
    }

    @Override
    protected String getRowCountFieldName() {
        return "row";
    }

    /**
     * Registered only while the table is displayed, so scans arriving at other times do not reach
     * it.
     */
    private class MyBarcodeScannerListener extends BarcodeScannerAdapter {

        @Override
        public void barcodeScanned(BarcodeScannedEvent event) {
            // Walks the list model in model order and handles only the first row whose product
            // barcode matches; the break below ends the search.
            for (int i = 0; i < getListModel().getSize(); i++) {
                PhysicalInventoryForm.TableRow tableRow = (PhysicalInventoryForm.TableRow)getListModel().getElementAt(i);
                if (event.getBarcode().equals(tableRow.getProductType().getBarcode())) {
                    getSuperTable().requestFocusInWindow();
                    getSuperTable().setSelectedModelRow(i);
                    MgTable table = getSuperTable().getTable();
                    TableCellEditor currentEditor = table.getCellEditor();
                    // Ends any edit in progress before changing the row, so that the editor's
                    // pending value is not written back over the new count.
                    if (currentEditor != null) {
                        currentEditor.stopCellEditing();
                    }
                    // A scan of a non-weighing product adds one whole container, with null counted
                    // as 0 (null becomes 1, and 3 becomes 4). It then opens the editor on the
                    // first quantity column so the count can be corrected.
                    if (!tableRow.isInventoryByWeighing()) {
                        tableRow.setNumberOfFullContainers(BigDecimal.ONE
                                .add(ObjectUtils.coalesce(tableRow.getNumberOfFullContainers(), BigDecimal.ZERO)));
                        int j = 0;
                        for (TableColumnProvider tableColumnProvider : getSuperTable().getTableColumnProviders()) {
                            // The counter tracks the model column index; a negative view index
                            // means that column is not shown, so the search continues.
                            if ("numberOfFullContainers".equals(tableColumnProvider.getName()) && table.convertColumnIndexToView(j) >= 0) {
                                table.editCellAt(table.getViewIndex(i), table.convertColumnIndexToView(j));
                                break;
                            }
                            j++;
                        }
                    } else {
                        // A weighing product takes the scale's current gross weight instead. For
                        // example, 250 g stored plus 400 g read gives 650 g, and the count of open
                        // containers goes from 1 to 2.
                        tableRow.setWeightOfOpenContainers(ObjectUtils.coalesce(tableRow.getWeightOfOpenContainers(), 0)
                                + WeightScale.getInstance().getWeighingResult().getGrossWeightInGrams());
                        tableRow.setNumberOfOpenContainers(1
                                + ObjectUtils.coalesce(tableRow.getNumberOfOpenContainers(), 0));
                    }

                    // For a sub row, searches backwards for its super row so that the whole span
                    // from the group header to the scanned row is scrolled into view. The loop
                    // stops at index 0 if no header is found earlier.
                    if (tableRow.isSubRow()) {
                        int j;
                        for (j = i - 1; j > 0; j--) {
                            PhysicalInventoryForm.TableRow superTableRow =
                                    (PhysicalInventoryForm.TableRow)getListModel().getElementAt(j);
                            if (superTableRow.isSuperRow()) {
                                break;
                            }
                        }
                        Rectangle firstRect = table.getCellRect(j, 0, true);
                        Rectangle lastRect = table.getCellRect(i, 0, true);
                        // Zero width and x position give a purely vertical scroll that covers
                        // every row from the header to the scanned row.
                        Rectangle rect = new Rectangle(0, firstRect.y, 0, lastRect.y + lastRect.height - firstRect.y);
                        table.scrollRectToVisible(rect);
                    } else {
                        table.scrollToRow(table.getViewIndex(i));
                    }
                    // Tells the table the row object changed so its cells are redrawn with the new
                    // counts.
                    getSuperTable().updateObject(tableRow);
                    break;
                }
            }
        }

    }

    /**
     * A read-only column showing the row's computed quantity amount; it is given an editor, but
     * isCellEditable always refuses.
     */
    private static class QuantityAmountColumnProvider extends AbstractTableColumnProvider {

        public QuantityAmountColumnProvider() {
            super("quantityAmount", I18n.i18n("PhysicalInventoryEntriesForm.QuantityColumn", "Quantity"), BigDecimal.class, null,
                    new DecimalTableCellEditor(), true, null);
        }

        @Override
        public Object getData(int rowIndex, Object object) {
            PhysicalInventoryForm.TableRow entry = (PhysicalInventoryForm.TableRow)object;
            return entry.getQuantityAmount();
        }

        @Override
        public boolean isCellEditable(int rowIndex, Object object) {
            return false;
        }

    }

    /**
     * After each cell edit, this model also fires an update for the owning super row, so a sub row
     * edit redraws its group header as well.
     */
    private static class MySuperTableModel extends SuperTableModel {

        public MySuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
            super(tableColumnProviders);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            super.setValueAt(aValue, rowIndex, columnIndex);
            fireTableRowsUpdated(rowIndex, rowIndex);
            PhysicalInventoryForm.TableRow tableRow = (PhysicalInventoryForm.TableRow)getObjectAt(rowIndex);
            if (tableRow.getSuperRow() != null) {
                // The parent is refreshed only when it is present in the current list model.
                int superRowIndex = indexOf(tableRow.getSuperRow());
                if (superRowIndex != -1) {
                    fireTableRowsUpdated(superRowIndex, superRowIndex);
                }
            }
        }

    }

    /**
     * Starts a two-step move. It records the target group and shows a hint at the drop position,
     * then leaves the user to select rows; MyKeyAdapter finishes the move on Enter.
     */
    private abstract class MoveAction extends SuperTableAction {

        private boolean openSearch;

        public MoveAction(ActionI18n actionI18n, boolean openSearch) {
            super(ActionGroup.EDIT, actionI18n, true, false, true);
            this.openSearch = openSearch;
        }

        @Override
        public void performAction(ActionEvent e) {
            isInsertMode = true;
            // A null target means the rows go to the end, so the hint is placed at the row index
            // equal to the row count, just below the last row.
            insertBeforeSuperRow = getInsertBeforeSuperRow();
            MgTable table = getSuperTable().getTable();
            int dropTargetRow;
            if (insertBeforeSuperRow == null) {
                dropTargetRow = table.getRowCount();
            } else {
                MutableListModelListImpl listModel = (MutableListModelListImpl)getListModel();
                // The target is found in the list model and converted to a view index, because the
                // hint is positioned in view coordinates.
                dropTargetRow = table.getViewIndex(listModel.indexOf(insertBeforeSuperRow));
            }

            if (openSearch) {
                table.showSearchDialog();
                table.requestFocusInWindow();
            }

            moveInformationPopup = LightBulbPopup.show(table, table.getCellRect(dropTargetRow, 0, false).getLocation(),
                    I18n.i18n("PhysicalInventoryEntriesTable.MoveAfterAction.TooltipText", "Use the mouse or keyboard to select the row(s) you "
                            + "wish to move here and press ENTER.\nIf you do not want to move any rows, press ESCAPE."));

            table.requestFocusInWindow();
        }

        protected abstract PhysicalInventoryForm.TableRow getInsertBeforeSuperRow();

        /**
         * With several departments a department must be chosen, since moves carry only the sub
         * rows of the current department. Before updateForm the inventory is null and the action
         * stays disabled.
         */
        @Override
        public boolean isEnabled() {
            return inventory != null
                    && (inventory.getDepartments().size() <= 1 || department != null)
                    && super.isEnabled();
        }

    }

    /**
     * Invokes readWeightFromScale; it is registered only when the weighing inventory module is
     * enabled.
     */
    private class ReadWeightFromScaleAction extends SuperTableAction {

        public ReadWeightFromScaleAction(ActionI18n actionI18n) {
            super(ActionGroup.EDIT, actionI18n, true, false, false);
        }

        @Override
        public void performAction(ActionEvent e) {
            readWeightFromScale();
        }

    }

    private class MoveBeforeAction extends MoveAction {

        public MoveBeforeAction(ActionI18n actionI18n, boolean openSearch) {
            super(actionI18n, openSearch);
        }

        /**
         * Moving before means inserting ahead of the group that contains the selected row.
         */
        @Override
        protected PhysicalInventoryForm.TableRow getInsertBeforeSuperRow() {
            return getSuperRow(getSelectedData());
        }

    }

    private class MoveAfterAction extends MoveAction {

        public MoveAfterAction(ActionI18n actionI18n, boolean openSearch) {
            super(actionI18n, openSearch);
        }

        /**
         * Scans forward in view order for the first row outside the selected group and returns
         * that row, or null at the end of the table, which means append. For example, with view
         * rows [A, a1, a2, B, b1] and a1 selected, a2 is skipped and B is returned.
         */
        @Override
        protected PhysicalInventoryForm.TableRow getInsertBeforeSuperRow() {
            PhysicalInventoryForm.TableRow selectedSuperRow = getSuperRow(getSelectedData());
            int viewRow = getSuperTable().getSelectedViewRow();
            int rowCount = getSuperTable().getTable().getRowCount();

            while (true) {
                viewRow++;
                if (viewRow == rowCount) {
                    return null;
                }

                PhysicalInventoryForm.TableRow tableRow = (PhysicalInventoryForm.TableRow)getSuperTable().getSuperTableModel()
                        .getObjectAt(getSuperTable().getTable().getModelIndex(viewRow));
                PhysicalInventoryForm.TableRow superRow = getSuperRow(tableRow);
                if (!superRow.equals(selectedSuperRow)) {
                    return tableRow;
                }
            }
        }

    }

    /**
     * Active only in insert mode and only for keys pressed without modifiers. Enter performs the
     * move and Escape cancels it; both end insert mode and consume the event so the table's own
     * key bindings do not also act on it.
     */
    private class MyKeyAdapter extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            if (!isInsertMode) {
                return;
            }
            if (e.getModifiers() != 0) {
                return;
            }
            if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                hideMoveInformationPopup();
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    performMove();
                }
                isInsertMode = false;
                e.consume();
            }
        }

        /**
         * The lead column is saved first because refreshTable replaces the list model, and it is
         * restored afterwards so the caret stays in the same column.
         */
        private void performMove() {
            int anchorColumn = getSuperTable().getTable().getColumnModel().getSelectionModel().getLeadSelectionIndex();

            List<PhysicalInventoryForm.TableRow> selectedRows = getSelectedDataObjects();

            List<PhysicalInventoryForm.TableRow> movingRows = getAllRowsThatNeedToBeMoved(selectedRows, department);
            // The rows are removed before the insertion index is computed, so the index refers to
            // the shortened list. For example, taking rows 7 and 8 out of ten rows and inserting
            // before a group whose first row is at 3 puts them at 3 and 4.
            if (shouldPerformMove(movingRows)) {
                inventoryRevisionRows.removeAll(movingRows);

                if (insertBeforeSuperRow == null) {
                    inventoryRevisionRows.addAll(movingRows);
                } else {
                    inventoryRevisionRows.addAll(getIndexOfFirstInventoryRow(insertBeforeSuperRow, department), movingRows);
                }

                refreshTable();
                // Reselects the moved rows by object, because their view positions have changed.
                setSelectedDataObjects(selectedRows);
                getSuperTable().getTable().getColumnModel().getSelectionModel().setAnchorSelectionIndex(anchorColumn);
                getSuperTable().getTable().getColumnModel().getSelectionModel().setLeadSelectionIndex(anchorColumn);
            }

        }

        /**
         * Refuses the move when any moving row belongs to the target group, since a group cannot
         * be inserted before itself.
         */
        private boolean shouldPerformMove(List<PhysicalInventoryForm.TableRow> movingRows) {
            boolean performMove = true;
            for (PhysicalInventoryForm.TableRow row : movingRows) {
                PhysicalInventoryForm.TableRow superRow = getSuperRow(row);
                if (superRow.equals(insertBeforeSuperRow)) {
                    performMove = false;
                }
            }
            return performMove;
        }

        /**
         * Escape and Enter both close the hint before insert mode ends.
         */
        private void hideMoveInformationPopup() {
            if (moveInformationPopup != null && moveInformationPopup.isVisible()) {
                moveInformationPopup.setVisible(false);
            }
        }

    }

    /**
     * Cancels rather than commits any open edit, so a half-typed value is discarded before the
     * weight is added. Only weighing sub rows are changed, and a null reading leaves the row
     * untouched. For example, 250 g stored plus 400 g read gives 650 g, and the open count rises
     * by one.
     */
    private void readWeightFromScale() {
        TableCellEditor tableCellEditor = getSuperTable().getTable().getCellEditor();
        if (tableCellEditor != null) {
            tableCellEditor.cancelCellEditing();
        }
        PhysicalInventoryForm.TableRow data = getSelectedData();

        if (data.isInventoryByWeighing() && data.isSubRow()) {
            Integer weight = WeightScaleUtils.getGrossWeightInGrams(true, this);
            if (weight != null) {
                data.setWeightOfOpenContainers(ObjectUtils.coalesce(data.getWeightOfOpenContainers(), 0)
                        + weight.intValue());
                data.setNumberOfOpenContainers(1
                        + ObjectUtils.coalesce(data.getNumberOfOpenContainers(), 0));
                getSuperTable().updateObject(data);
            }
        }
    }

}
