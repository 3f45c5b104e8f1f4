/*
 * Shows a list of row objects in a JTable and also exposes them as a ListModel, so one model can
 * back both a table and a list view. Rows live in a List, either the caller's own list or a Set
 * wrapped in MySetAsList, and subclasses turn each row object into cell values through getColumn
 * and setColumn. Every table row event fired here is followed by the matching ListDataEvent, and
 * both listener kinds share the inherited listenerList, keyed by listener class.
 */
package si.quasara.common.gui.table.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

public abstract class ListTableModel<OBJECT_TYPE> extends AbstractTableModel implements ListModel {
    /**
     * When a List is passed in, this is that same list, so changes made to it elsewhere show up in
     * the table without any event.
     */
    private List<OBJECT_TYPE> list;
    /**
     * May be null, in which case getColumnClass falls back to AbstractTableModel, which returns
     * Object.
     */
    private List<Class<?>> columnClasses;
    /**
     * Its size is the column count; a non-null columnClasses list is indexed by the same column
     * numbers.
     */
    private List<String> columnNames;

    /**
     * Constructor.
     * @param columnClasses classes this columns represents
     * @param columnNames titles of columns
     */
    public ListTableModel(final List<Class<?>> columnClasses, final List<String> columnNames) {
        // Starts with an empty ArrayList so rows can be added later.
        this(new ArrayList(), columnClasses, columnNames);
    }

    /**
     * Constructor.
     * @param objects initial data to show in table
     * @param columnClasses classes this columns represents
     * @param columnNames titles of columns
     */
    public ListTableModel(final Collection<OBJECT_TYPE> objects,
        final List<Class<?>> columnClasses, final List<String> columnNames) {
        // The event fired by setCollection reaches no one here, since no listener can be
        // registered before construction ends.
        setCollection(objects);
        this.columnClasses = columnClasses;
        this.columnNames = columnNames;
    }

    @Override
    public int getSize() {
        return list.size();
    }

    @Override
    public Object getElementAt(final int index) {
        return get(index);
    }

    @Override
    public void addListDataListener(final ListDataListener l) {
        listenerList.add(ListDataListener.class, l);
    }

    @Override
    public void removeListDataListener(final ListDataListener l) {
        listenerList.remove(ListDataListener.class, l);
    }

    @Override
    public String getColumnName(final int column) {
        return columnNames.get(column);
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        return columnClasses == null ? super.getColumnClass(columnIndex) : columnClasses.get(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getRowCount() {
        return list.size();
    }

    /**
     * Cells are resolved by fetching the row object and handing it to getColumn, so subclasses
     * define only the per-object mapping.
     */
    @Override
    public final Object getValueAt(final int row, final int col) {
        final Object object = get(row);
        return getColumn(object, col);
    }

    @Override
    public final void setValueAt(final Object value, final int row, final int col) {
        final Object object = get(row);
        setColumn(value, object, col);
    }

    public abstract Object getColumn(final Object object, final int colIndex);

    public abstract void setColumn(final Object value, final Object object, final int colIndex);

    @Override
    public boolean isCellEditable(final int row, final int col) {
        return false;
    }

    public OBJECT_TYPE get(final int row) {
        return list.get(row);
    }

    public int indexOf(final OBJECT_TYPE object) {
        return list.indexOf(object);
    }

    public void add(final OBJECT_TYPE value) {
        list.add(value);
        // lastIndexOf finds the just-appended row even when an equal element sits earlier in the
        // list.
        final int indexOfAddedRow = list.lastIndexOf(value);
        fireTableRowsInserted(indexOfAddedRow, indexOfAddedRow);
    }
    
    /**
     * Each element fires its own insert event, one row at a time.
     */
    public void addAll(final Collection<OBJECT_TYPE> collectionToAdd) {
        for (final OBJECT_TYPE object_type : collectionToAdd) {
            add(object_type);
        }
    }

    @Override
    public void fireTableRowsInserted(final int firstRow, final int lastRow) {
        super.fireTableRowsInserted(firstRow, lastRow);
        fireIntervalAdded(firstRow, lastRow);
    }

    @Override
    public void fireTableRowsDeleted(final int firstRow, final int lastRow) {
        super.fireTableRowsDeleted(firstRow, lastRow);
        fireIntervalRemoved(firstRow, lastRow);
    }

    @Override
    public void fireTableDataChanged() {
        super.fireTableDataChanged();
        // On an empty list the range is 0 to -1.
        fireContentsChanged(0, getSize() - 1);
    }

    @Override
    public void fireTableRowsUpdated(final int firstRow, final int lastRow) {
        super.fireTableRowsUpdated(firstRow, lastRow);
        fireContentsChanged(firstRow, lastRow);
    }

    @Override
    public void fireTableCellUpdated(final int row, final int column) {
        super.fireTableCellUpdated(row, column);
        fireContentsChanged(row, row);
    }

    private void fireIntervalAdded(int firstRow, int lastRow) {
        final ListDataEvent event =
            new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, firstRow, lastRow);
        for (final ListDataListener listDataListener : listenerList.getListeners(ListDataListener.class)) {
            listDataListener.intervalAdded(event);
        }
    }

    private void fireIntervalRemoved(int firstRow, int lastRow) {
        final ListDataEvent event =
            new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, firstRow, lastRow);
        for (final ListDataListener listDataListener : listenerList.getListeners(ListDataListener.class)) {
            listDataListener.intervalRemoved(event);
        }
    }

    private void fireContentsChanged(int firstRow, int lastRow) {
        final ListDataEvent event =
            new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, firstRow, lastRow);
        for (final ListDataListener listDataListener : listenerList.getListeners(ListDataListener.class)) {
            listDataListener.contentsChanged(event);
        }
    }

    public OBJECT_TYPE remove(final int index) {
        final OBJECT_TYPE object = list.remove(index);
        fireTableRowsDeleted(index, index);
        return object;
    }

    /**
     * An absent value gives index -1, which the list rejects before any event fires.
     */
    public void remove(final OBJECT_TYPE value) {
        final int indexOfObject = list.indexOf(value);
        remove(indexOfObject);
    }

    public void removeAll() {
        // This clears the caller's list when a List was supplied.
        list.clear();
        fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    public void setCollection(final Collection<OBJECT_TYPE> collection) {
        // A List is used directly and a Set is wrapped; any other type throws
        // IllegalArgumentException, and a null collection fails with NullPointerException on
        // getClass.
        if (collection instanceof List) {
            list = (List<OBJECT_TYPE>) collection;
        } else if (collection instanceof Set) {
            list = new MySetAsList<OBJECT_TYPE>((Set<OBJECT_TYPE>) collection);
        } else {
            throw new IllegalArgumentException("Unsupported collection type: "
                    + collection.getClass().getName());
        }
        fireTableDataChanged();
    }
}
