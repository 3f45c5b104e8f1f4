/*
 * Keeps two column lists for a JTable: allTableColumns holds every column in display order, and
 * the inherited tableColumns holds only the shown ones, kept as an ordered subset of the first.
 * Hiding removes a column only from the shown list, and showing puts it back at the slot that
 * keeps that order. PrivacyAwareTableColumn columns store a requested visibility and let their own
 * shouldBeVisible decide, and a PrivacyManager listener reapplies those flags on each privacy
 * change. Visibility changes go to HidingTableColumnModelListener instances in the inherited
 * listenerList.
 */
package si.quasara.common.gui.table;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import si.quasara.blagajna.common.PrivacyManager;
import si.quasara.common.gui.PrivacyAwareTableColumn;

/**
 * TableColumnModel which supports hiding columns, plus subscribes to irivacy changes.
 */
public class HidingTableColumnModel extends DefaultTableColumnModel {

    /**
     * Complete list of table columns.
     */
    protected Vector<TableColumn> allTableColumns = new Vector<>();

    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent event) {
            updateColumnVisibilityBasedOnPrivacy();
        }
    };

    /**
     * Reapplies each privacy-aware column's stored request, hidden ones included, so only the
     * outcome of shouldBeVisible can change; plain columns are left alone.
     */
    private void updateColumnVisibilityBasedOnPrivacy() {
        for (final TableColumn column : allTableColumns) {
            if (column instanceof PrivacyAwareTableColumn) {
                final PrivacyAwareTableColumn tc = (PrivacyAwareTableColumn) column;
                setColumnVisible(column, tc.isConditionalyVisible());
            }
        }
    }

    /**
     * The current privacy state is applied right after registering, so columns are correct before
     * the first change event.
     */
    public void addPrivacyListener() {
        PrivacyManager.getInstance().addChangeListener(changeListener);
        updateColumnVisibilityBasedOnPrivacy();
    }

    public void removePrivacyListener() {
        PrivacyManager.getInstance().removeChangeListener(changeListener);
    }

    /**
     * The lookup covers hidden columns too; an unknown model index throws
     * IllegalArgumentException.
     */
    public void setColumnVisible(final int modelIndex, final boolean visible) {
        final TableColumn column = getColumnByModelIndex(modelIndex);
        setColumnVisible(column, visible);
    }

    public void setColumnVisible(final TableColumn column, boolean visible) {
        // For a privacy-aware column the argument is only stored as the request, and the column's
        // shouldBeVisible result decides what is actually shown.
        if (column instanceof PrivacyAwareTableColumn) {
            final PrivacyAwareTableColumn tc = (PrivacyAwareTableColumn) column;
            tc.setConditionalyVisible(visible);
            visible = tc.shouldBeVisible();
        }

        // Nothing changes and no event fires when the column is already in the wanted state.
        if (isColumnActuallyVisible(column) == visible) {
            return;
        }

        if (!visible) {
            super.removeColumn(column);
        } else {
            // Walks the full list, advancing visibleIndex whenever the full-list column matches
            // the next shown column, so it stops at the slot that keeps full-list order. Example:
            // all [A,B,C,D], shown [A,D], showing C: A matches so visibleIndex is 1, B and C do
            // not match D, so C is appended as [A,D,C] and moved from 2 to 1, giving [A,C,D].
            final int visibleColumnCount = tableColumns.size();
            final int invisibleColumnCount = allTableColumns.size();
            int visibleIndex = 0;

            for (int invisibleIndex = 0; invisibleIndex < invisibleColumnCount; invisibleIndex++) {
                final TableColumn visibleColumn =
                    visibleIndex < visibleColumnCount ? tableColumns.get(visibleIndex) : null;
                final TableColumn testColumn = allTableColumns.get(invisibleIndex);
                if (testColumn == column) {
                    if (visibleColumn != column) {
                        // The inherited add and move are used so allTableColumns stays as it is;
                        // this class's overrides would add a duplicate to it and reorder it.
                        super.addColumn(column);
                        super.moveColumn(tableColumns.size() - 1, visibleIndex);
                        fireColumnVisibilityChanged();
                    }
                    return;
                }
                if (testColumn == visibleColumn) {
                    visibleIndex++;
                }
            }
        }

        fireColumnVisibilityChanged();
    }

    protected void fireColumnVisibilityChanged() {
        for (final HidingTableColumnModelListener listener : listenerList.getListeners(HidingTableColumnModelListener.class)) {
            listener.columnVisibilityChanged();
        }
    }

    public void addHidingTableColumnModelListener(final HidingTableColumnModelListener listener) {
        listenerList.add(HidingTableColumnModelListener.class, listener);
    }

    public void removeHidingTableColumnModelListener(final HidingTableColumnModelListener listener) {
        listenerList.remove(HidingTableColumnModelListener.class, listener);
    }

    /**
     * Must be used carefully because column model order (index) is changes and none listens for that change so far.
     */
    public void setAllColumnsVisible() {
        // Walks both lists by the same index and, where the shown column differs from the
        // full-list one, appends the missing column and moves it there, so the shown list ends
        // equal to the full list. Privacy flags are not touched and no columnVisibilityChanged
        // event fires.
        final int noColumns = allTableColumns.size();
        for (int columnIndex = 0; columnIndex < noColumns; columnIndex++) {
            final TableColumn visibleColumn = columnIndex < tableColumns.size() ? tableColumns.get(columnIndex) : null;
            final TableColumn invisibleColumn = allTableColumns.get(columnIndex);

            if (visibleColumn != invisibleColumn) {
                super.addColumn(invisibleColumn);
                super.moveColumn(tableColumns.size() - 1, columnIndex);
            }
        }
    }

    public TableColumn getColumnByModelIndex(final int modelColumnIndex) {
        for (int columnIndex = 0; columnIndex < allTableColumns.size(); columnIndex++) {
            final TableColumn column = allTableColumns.elementAt(columnIndex);
            if (column.getModelIndex() == modelColumnIndex) {
                return column;
            }
        }
        throw new IllegalArgumentException("This column model contains no column with index "
                + modelColumnIndex);
    }

    /**
     * A privacy-aware column that requires privacy reports its requested visibility even while
     * privacy keeps it hidden; any other column reports whether it is in the shown list.
     */
    public boolean isColumnVisible(final TableColumn aColumn) {
        if (aColumn instanceof PrivacyAwareTableColumn) {
            final PrivacyAwareTableColumn tc = (PrivacyAwareTableColumn) aColumn;
            if (tc.isPrivacyRequired()) {
                return tc.isConditionalyVisible();
            }
        }
        return isColumnActuallyVisible(aColumn);
    }

    private boolean isColumnActuallyVisible(final TableColumn aColumn) {
        return tableColumns.indexOf(aColumn) >= 0;
    }

    @Override
    public void addColumn(final TableColumn column) {
        allTableColumns.addElement(column);
        super.addColumn(column);
    }

    /**
     * Unlike setColumnVisible(false), this drops the column from allTableColumns too, so it cannot
     * be shown again later.
     */
    @Override
    public void removeColumn(final TableColumn column) {
        final int allColumnsIndex = allTableColumns.indexOf(column);
        if (allColumnsIndex != -1) {
            allTableColumns.removeElementAt(allColumnsIndex);
        }
        super.removeColumn(column);
    }

    /**
     * Both indexes count shown columns only; the move is mirrored in allTableColumns by putting
     * the moved column where the target column sat there.
     */
    @Override
    public void moveColumn(final int oldIndex, final int newIndex) {
        if (oldIndex < 0 || oldIndex >= getColumnCount()) {
            throw new IllegalArgumentException("oldIndex out of range " + "(oldIndex:" + oldIndex
                    + "; columnCount:" + getColumnCount());
        }
        if (newIndex < 0 || newIndex >= getColumnCount()) {
            throw new IllegalArgumentException("newIndex out of range " + "(newIndex:" + newIndex
                    + "; columnCount:" + getColumnCount());
        }

        if (oldIndex != newIndex) {
            final TableColumn fromColumn = tableColumns.get(oldIndex);
            final TableColumn toColumn = tableColumns.get(newIndex);
            // Full-list positions are read before the removal shifts entries. Example: all
            // [A,B,C,D], shown [A,C,D], moving 0 to 2: A is at 0 and D at 3, so the full list
            // becomes [B,C,D,A], matching the shown [C,D,A].
            final int allColumnsOldIndex = allTableColumns.indexOf(fromColumn);
            final int allColumnsNewIndex = allTableColumns.indexOf(toColumn);
            allTableColumns.removeElementAt(allColumnsOldIndex);
            allTableColumns.insertElementAt(fromColumn, allColumnsNewIndex);
        }
        super.moveColumn(oldIndex, newIndex);
    }

    /**
     * With onlyVisible false, this and the next accessors use allTableColumns, whose indexes
     * differ from shown indexes once any column is hidden.
     */
    public int getColumnCount(final boolean onlyVisible) {
        final Vector columns = onlyVisible ? tableColumns : allTableColumns;
        return columns.size();
    }

    public Enumeration<TableColumn> getColumns(final boolean onlyVisible) {
        final Vector<TableColumn> columns = onlyVisible ? tableColumns : allTableColumns;
        return columns.elements();
    }

    /**
     * The returned index is within the chosen list, and a missing identifier throws instead of
     * returning -1.
     */
    public int getColumnIndex(final Object identifier, final boolean onlyVisible) {
        if (identifier == null) {
            throw new IllegalArgumentException("Identifier is null");
        }

        final Vector columns = onlyVisible ? tableColumns : allTableColumns;
        final int noColumns = columns.size();

        for (int columnIndex = 0; columnIndex < noColumns; columnIndex++) {
            final TableColumn column = (TableColumn) columns.get(columnIndex);
            if (identifier.equals(column.getIdentifier())) {
                return columnIndex;
            }
        }
        throw new IllegalArgumentException("Identifier not found");
    }

    public TableColumn getColumn(final int columnIndex, final boolean onlyVisible) {
        final Vector<TableColumn> columns = onlyVisible ? tableColumns : allTableColumns;
        return columns.elementAt(columnIndex);
    }

    /**
     * Call this whenever columns are recreated after some change.
     */
    public void columnsRecreated() {
        for (final HidingTableColumnModelListener listener : listenerList.getListeners(HidingTableColumnModelListener.class)) {
            listener.columnsChanged();
        }
    }

}
