/*
 * Saves a managed table's column order, visibility, widths, primary sort key and auto-resize mode
 * as one delimited string in the current user's internal properties, and restores it onto the
 * table. The constructor attaches listeners and then loads once. Later moves, resizes, visibility
 * changes and sort-order changes each call saveTableState, which rewrites the whole string. A
 * change of column set or row sorter reloads the state instead. The loadingTableState and
 * tableStateLoaded flags keep the column and sorter changes made by a load, or made before the
 * first load, from being written back. The stored string reads
 * "columnCount;rowCount;viewIndex,visible,width,sortOrder;...;autoResizeMode", with one group per
 * column in model order.
 */
package si.quasara.common.gui.statemanagement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.gui.table.HidingTableColumnModelListener;

/**
 * This class maintain user's prefered resizing, ordering, hiding and sorting for
 * managed tables.
 */
public class MgTableStateManager {

    /**
     * Used only to log a stored string that could not be read or parsed.
     */
    public static final Logger LOG = Logger.getLogger(MgTableStateManager.class);

    private MgTable table;
    /**
     * Prefix of the property name built in getColumnInfoKey; manage only constructs with a
     * non-null key.
     */
    private String key;
    
    private MyRowSorterListener myRowSorterListener = new MyRowSorterListener();
    private MyTableColumnModelListener tableColumnModelListener = new MyTableColumnModelListener();
    private MyHidingTableColumnModelListener hidingTableColumnModelListener = new MyHidingTableColumnModelListener();
    
    /**
     * True only while loadTableStateImpl runs; saveTableState then returns early, so the moves,
     * resizes and sort changes the load makes are not saved again.
     */
    private boolean loadingTableState;
    /**
     * Stays false until the first load completes, so events fired before then save nothing.
     */
    private boolean tableStateLoaded;
    
    /**
     * Listeners are registered before the first load, so they fire during it; the
     * loadingTableState flag makes those saves no-ops.
     */
    private MgTableStateManager(MgTable table, String key) {
        this.table = table;
        this.key = key;
        
        table.getColumnModel().addColumnModelListener(tableColumnModelListener);
        // Hiding events can only be received when the column model supports them.
        if (table.getColumnModel() instanceof HidingTableColumnModel) {
            HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) table.getColumnModel();
            hidingTableColumnModel.addHidingTableColumnModelListener(hidingTableColumnModelListener);
        }
        // Only moves the column listeners to a new column model; it does not reload state.
        table.addPropertyChangeListener("columnModel", new TableColumnModelPropertyChangeListener());
        
        // A table may have no row sorter yet; the rowSorter property listener attaches one later.
        if (table.getRowSorter() != null)
            table.getRowSorter().addRowSorterListener(myRowSorterListener);
        table.addPropertyChangeListener("rowSorter", new TableSorterPropertyChangeListener());

        // Restores state once the table is fully wired.
        loadTableState();
    }

    /** 
     * Loads (sets the state of) a table using it's last state
     * stored as table property in user's internal properties
     */
    private synchronized void loadTableState() {
        // Guards against re-entry on the same thread, for example when a load changes columns and
        // columnsChanged calls back here; synchronized alone would not stop this because Java
        // locks are reentrant.
        if (loadingTableState)
            //loadTableState is already running
            return;
        loadingTableState = true;
        try {
            // The finally block resets the flag even if the load throws, so later saves are not
            // blocked forever.
            loadTableStateImpl();
        } finally {
            loadingTableState = false;
        }
    }
    
    private void loadTableStateImpl() {
        ColumnInfo info = getColumnInfo();
        // Stored state is used only when its column count matches the model; otherwise column
        // defaults are taken from the model.
        if (info != null && info.isValid(getTableModel())) {
            loadFromInfo(info);
        } else
            loadWithoutInfo();

        // tableStateLoaded is set only after the load, so saving starts after the first restored
        // layout.
        table.revalidate();
        tableStateLoaded = true;
    }

    private void loadFromInfo(ColumnInfo info) {
        HidingTableColumnModel columnModel = getColumnModel();
        // All columns are shown first so arrangeColumns can place each one by view index; hidden
        // ones are hidden again in resizeColumnWidths.
        columnModel.setAllColumnsVisible();
        arrangeColumns(info);
        resizeColumnWidths(info);
        sortColumns(info);

        // A non-zero stored rowCount means the state was saved while the table had rows; the
        // client property records that for the table.
        if (info.rowCount > 0)
            table.putClientProperty("ColumnWidthsInitialized", true);

        table.setAutoResizeMode(info.tableAutoResizeMode);
    }

    /**
     * Stored arrays are indexed by model index. Example: sortOrders [null, DESCENDING, null] gives
     * one key, DESCENDING on model column 1.
     */
    private void sortColumns(ColumnInfo info) {
        List<SortKey> sortKeys = new ArrayList<SortKey>();
        for (int i = 0; i < info.columnCount; i++) {
            TableColumn column = getColumnModel().getColumnByModelIndex(i);
            if (table.getRowSorter() != null && info.sortOrders[i] != null) {
                sortKeys.add(new SortKey(column.getModelIndex(), info.sortOrders[i]));
            }
        }
        // An empty list is still applied, which clears any current sorting.
        if (isTableSortable())
            sortTable(sortKeys);
    }

    private boolean isTableSortable() {
        // Sorting is remembered unless the client property is set to Boolean.FALSE; an absent
        // property counts as enabled.
        return table.getClientProperty("RememberSorting") != Boolean.FALSE && table.getRowSorter() != null;
    }

    private void resizeColumnWidths(ColumnInfo info) {
        HidingTableColumnModel columnModel = getColumnModel();
        for (int i = 0; i < info.columnCount; i++) {
            TableColumn column = columnModel.getColumnByModelIndex(i);
            columnModel.setColumnVisible(column, info.visibilities[i]);
            // Widths and visibility come from the same model-indexed slot.
            column.setPreferredWidth(info.widths[i]);
        }
    }

    /** arrange columns according to stored columnInfo */
    private void arrangeColumns(ColumnInfo info) {
        // modelIndexes maps each target view index to a model index. Filling slots from left to
        // right means each move leaves already placed columns untouched. Example: modelIndexes
        // [2,0,1] moves model 2 to view 0, then model 0 to view 1; model 1 ends up at view 2.
        HidingTableColumnModel columnModel = getColumnModel();
        for (int viewIndex = 0; viewIndex < info.columnCount; viewIndex++) {
            int modelIndex = info.modelIndexes[viewIndex];
            TableColumn column = columnModel.getColumnByModelIndex(modelIndex);
            // Every column is visible at this point because loadFromInfo showed them all first.
            if (columnModel.isColumnVisible(column)) {
                int currentViewIndex = columnModel.getColumnIndex(column.getIdentifier(), true);
                columnModel.moveColumn(currentViewIndex, viewIndex);
            }
        }
    }

    private TableModel getTableModel() {
        return table.getModel();
    }

    private HidingTableColumnModel getColumnModel() {
        // The cast throws ClassCastException if the table uses a plain column model.
        return (HidingTableColumnModel) table.getColumnModel();
    }

    /** set columns in table according TableColumnProviders */
    private void loadWithoutInfo() {
        // Provider order is taken as model column order. Each provider that has a sort order
        // replaces the sort keys, so the last such provider decides the final sort.
        TableModel tableModel = getTableModel();
        if (tableModel instanceof SuperTableModel) {
            SuperTableModel superTableModel = (SuperTableModel) tableModel;
            List<? extends TableColumnProvider> tableColumnProviders = superTableModel.getTableColumnProviders();
            if (tableColumnProviders != null) {
                int colIndex = 0;
                HidingTableColumnModel columnModel = getColumnModel();
                for (TableColumnProvider columnProvider : tableColumnProviders) {
                    columnModel.setColumnVisible(colIndex, columnProvider.isVisibleByDefault());
                    if (columnProvider.getSortOrder() != null && isTableSortable()) {
                        List<SortKey> sortKeys = Arrays.asList( 
                                new SortKey(colIndex, columnProvider.getSortOrder()) );
                        sortTable(sortKeys);
                    }

                    colIndex++;
                }
            }
        }
    }

    private void sortTable(List<SortKey> sortKeys) {
        // Replaces all existing keys; callers check isTableSortable first, so the sorter is
        // non-null here.
        table.getRowSorter().setSortKeys(sortKeys);
    }

    /**
     * Reads and returns the columnInfo string from user's property
     * or null if property does not exists or could not be read.
     */
    private ColumnInfo getColumnInfo() {
        // Any failure, including a malformed string from ColumnInfo.parse, yields null, and the
        // caller falls back to defaults.
        try {
            String str = User.currentUser().getInternalProperties().getProperty(getColumnInfoKey());
            return str == null ? null : new ColumnInfo(str);
        } catch (Exception ex) {
            LOG.warn("Error while reading column info", ex);
            return null;
        }
    }

    /**
     * Returns the name of the property that contains a compressed information for this
     * tableStateManager. This name is composed in a way so that it prevents name clashes.
     */
    private String getColumnInfoKey() {
        // Builds the name from the key plus all column names. Example: key "orders" with columns
        // "Id" and "Name, full" gives "orders.columns[Id,Name_ full]". Commas in names become
        // underscores so they cannot be mistaken for separators. Renaming or adding a column
        // produces a new name, so old state is ignored.
        TableModel model = getTableModel();
        StringBuffer sbuf = new StringBuffer(key + ".columns[");
        for (int i = 0; i < model.getColumnCount(); i++) {
            String columnName = model.getColumnName(i);
            columnName = columnName.replace(",", "_");
            sbuf.append(columnName).append(",");
        }
        // With zero columns there is no trailing comma to remove, giving "orders.columns[]".
        if (model.getColumnCount() > 0)
            sbuf.setLength(sbuf.length() - 1); // remove last comma
        sbuf.append("]");
        return sbuf.toString();
    }

    /**
     * saves table's columnInfo to user's properties
     */
    public void saveTableState() {
        if (loadingTableState || !tableStateLoaded)
            return;

        HidingTableColumnModel columnModel = getColumnModel();
        // The previous string is read only to carry forward its row-count flag.
        ColumnInfo columnInfo = getColumnInfo();

        StringBuffer sbuf = new StringBuffer();

        sbuf.append(columnModel.getColumnCount(false)).append(";");
        // Once a non-zero count has been stored, this writes 1 from then on. Example: saves with 0
        // rows, then 12 rows, then 0 rows write 0, then 12, then 1.
        sbuf.append(columnInfo != null && columnInfo.rowCount != 0 ? 1 : table.getRowCount()).append(";");

        // Only the first sort key is stored; secondary keys are lost on reload.
        SortKey primarySortKey = table.getRowSorter() == null || table.getRowSorter().getSortKeys().isEmpty() ?
                null : table.getRowSorter().getSortKeys().get(0);

                // The set only feeds the duplicate-name assertion; identifiers must be Strings or
                // the cast throws.
                Set<String> columnIdentifiers = new HashSet<String>();

                for (int modelIndex = 0; modelIndex < columnModel.getColumnCount(false); modelIndex++) {
                    TableColumn tableColumn = columnModel.getColumnByModelIndex(modelIndex);
                    String columnIdentifier = (String) tableColumn.getIdentifier();
                    assert !columnIdentifiers.contains(columnIdentifier) : "table contains duplicate column name: " + columnIdentifier;
                    columnIdentifiers.add(columnIdentifier);
                    // Writes one group per column in model order, such as "2,true,80,ASCENDING;".
                    // A column that is not the primary sort column gets "null", because appending
                    // a null object writes that text. parse reads the tokens back in this same
                    // order.
                    sbuf.append(columnModel.getColumnIndex(columnIdentifier, false)).append(","). //view index
                    append(columnModel.isColumnVisible(tableColumn)).append(","). //visibility
                    append(tableColumn.getWidth()).append(","). //width
                    append(primarySortKey != null && primarySortKey.getColumn() == modelIndex ? //sort order
                            primarySortKey.getSortOrder() : null).append(";");
                }

                // Last field; parse falls back to AUTO_RESIZE_LAST_COLUMN when it is missing.
                sbuf.append(table.getAutoResizeMode());

                // Written under the same name getColumnInfo reads, so the name changes whenever
                // the model's column names change.
                User.currentUser().getInternalProperties().setProperty(getColumnInfoKey(), sbuf.toString());
    }

    /**
     * TableColumnModelListener that invokes table state save.
     */
    private class MyTableColumnModelListener implements TableColumnModelListener {

        public void columnAdded(TableColumnModelEvent e) { }

        public void columnRemoved(TableColumnModelEvent e) { }

        public void columnMoved(TableColumnModelEvent e) {
            // A move with the same source and target index changes no order, so nothing is saved.
            if (e.getFromIndex() != e.getToIndex())
                saveTableState();
        }

        /**
         * Fires on width changes; every step of a drag-resize rewrites the property.
         */
        public void columnMarginChanged(ChangeEvent e) {
            saveTableState();
        }

        public void columnSelectionChanged(ListSelectionEvent e) { }

    }

    /**
     * HidingTableColumnModelListener that reloads table state when columns change
     * and saves it when column visibility changes.
     */
    private class MyHidingTableColumnModelListener implements HidingTableColumnModelListener
    {
        public void columnsChanged() {
            // Column set changes invalidate positions, so state is reapplied rather than saved.
            loadTableState();
        }

        public void columnVisibilityChanged() {
            saveTableState();
        }
    }

    /**
     * RowSorterListener that invokes table state save.
     */
    private class MyRowSorterListener implements RowSorterListener  {
        public void sorterChanged(RowSorterEvent e) {
            // Only explicit sort-order changes are stored, not the SORTED events that follow data
            // changes.
            if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                Object model = e.getSource().getModel();
                if (model instanceof SuperTableModel) {
                    SuperTableModel superTableModel = (SuperTableModel) model;
                    // Sorting applied while the model installs its column providers is not saved
                    // as a user choice.
                    if (superTableModel.isSettingTableColumnProviders())
                        // Do not remember sort order when user loads predefined table.
                        return;
                }
                saveTableState();
            }
        }
    }

    /**
     * Little helper class that conveniently stores and parses 
     * a list of column information for one table.<br>
     * This list will be referred as "columnInfoString" in the documentation.
     */
    private static class ColumnInfo {
        private int columnCount;
        private int rowCount;
        private int[] modelIndexes;
        private boolean[] visibilities;
        private int[] widths;
        private SortOrder[] sortOrders;
        private int tableAutoResizeMode;

        public ColumnInfo(String columnInfoString) {
            parse(columnInfoString);
        }

        private void parse(String columnInfoString) {
            try {
                // Both delimiters split tokens, and empty tokens are skipped, so the format
                // depends only on token order.
                StringTokenizer tokenizer = new StringTokenizer(columnInfoString, ",;");
                columnCount = Integer.parseInt(tokenizer.nextToken());
                rowCount = Integer.parseInt(tokenizer.nextToken());
                int[] viewIndexes = new int[columnCount];
                modelIndexes = new int[columnCount];
                visibilities = new boolean[columnCount];
                widths = new int[columnCount];
                sortOrders = new SortOrder[columnCount];

                for (int modelIndex = 0; modelIndex < columnCount; modelIndex++) {
                    int viewIndex = Integer.parseInt(tokenizer.nextToken()); 
                    viewIndexes[modelIndex] = viewIndex;
                    // Stored data gives each model column its view index; this inverts it.
                    // Example: tokens "1,...;0,..." give modelIndexes[1]=0 and modelIndexes[0]=1.
                    // A view index outside the column count throws here.
                    modelIndexes[viewIndex] = modelIndex;
                    visibilities[modelIndex] = Boolean.valueOf(tokenizer.nextToken());
                    widths[modelIndex] = Integer.parseInt(tokenizer.nextToken());
                    sortOrders[modelIndex] = parseSortOrderToken(tokenizer.nextToken());
                }
                // Strings without a trailing auto-resize field still parse.
                tableAutoResizeMode = tokenizer.hasMoreTokens() ? 
                        Integer.parseInt(tokenizer.nextToken()) : JTable.AUTO_RESIZE_LAST_COLUMN;

            } catch (Exception ex) {
                // Wraps every parse failure, including too few tokens, so getColumnInfo catches a
                // single exception type.
                throw new RuntimeException("Could not parse columnInfoString: " + columnInfoString, ex);
            }
        }

        private SortOrder parseSortOrderToken(String token) {
            // "null" is what saveTableState writes for columns that are not sorted.
            if ("null".equals(token))
                return null;
            try {
                //look for a Sort order name in an enum
                return SortOrder.valueOf(token);
            } catch (IllegalArgumentException ex) {
                //old integer sort order format
                int oldSortOrder = Integer.parseInt(token);
                // Numeric tokens map -1 to DESCENDING, 1 to ASCENDING and any other number to
                // UNSORTED; a non-numeric token throws NumberFormatException, which parse wraps.
                switch(oldSortOrder) {
                case -1:
                    return SortOrder.DESCENDING;
                case 1:
                    return SortOrder.ASCENDING;        
                default:
                    return SortOrder.UNSORTED;        
                }
            }
        }

        public boolean isValid(TableModel tableModel) {
            // Only the column count is compared; widths and indexes are not checked against the
            // model.
            return tableModel.getColumnCount() == columnCount;
        }
    }

    private class TableSorterPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // Moves the save listener from the old sorter to the new one, then reloads so the
            // stored sort applies to the new sorter.
            RowSorter oldSorter = (RowSorter) evt.getOldValue();
            if (oldSorter != null)
                oldSorter.removeRowSorterListener(myRowSorterListener);

            RowSorter newSorter = (RowSorter) evt.getNewValue();
            if (newSorter != null)
                newSorter.addRowSorterListener(myRowSorterListener);

            loadTableState();
        }
    }

    private class TableColumnModelPropertyChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            // Both old and new models are dereferenced without null checks, so the column model
            // property must never be null.
            TableColumnModel oldTableColumnModel = (TableColumnModel) evt.getOldValue();
            oldTableColumnModel.removeColumnModelListener(tableColumnModelListener);
            if (oldTableColumnModel instanceof HidingTableColumnModel) {
                HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) oldTableColumnModel;
                hidingTableColumnModel.removeHidingTableColumnModelListener(hidingTableColumnModelListener);
            }
            TableColumnModel newTableColumnModel = (TableColumnModel) evt.getNewValue();
            newTableColumnModel.addColumnModelListener(tableColumnModelListener);
            if (newTableColumnModel instanceof HidingTableColumnModel) {
                HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) newTableColumnModel;
                hidingTableColumnModel.addHidingTableColumnModelListener(hidingTableColumnModelListener);
            }
        }
    }

    /**
     * Manage table with specified key.<br>
     * If key is null, the table will NOT be managed and null will be
     * returned.
     */
    public static MgTableStateManager manage(MgTable table, String key) {
        // A null key leaves the table unmanaged: no listeners are attached and nothing is loaded
        // or saved.
        if (key != null)
            return new MgTableStateManager(table, key);

        return null;
    }
}
