/*
 * Adapts a MutableListModel of row objects to a Swing table, where each TableColumnProvider in the
 * list supplies one column's title, class, cell value, editability and renderer for a row object.
 * A private ListDataListener on the current list model turns its insert, remove and change events
 * into the matching table row events and then notifies SuperTableModelListeners. Replacing the
 * list model fires a full data change, and changing the column providers fires a structure change
 * during which isSettingTableColumnProviders reports true. The remaining methods pass row
 * operations straight to the list model.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.util.ObjectUtils;

public class SuperTableModel extends AbstractTableModel {

    private MutableListModel listModel;
    private List<? extends TableColumnProvider> tableColumnProviders;
    private boolean editable = true;
    /**
     * True only while notifyTableStructureChanged is firing, so code that receives that structure
     * event can tell it came from a column change.
     */
    private boolean settingTableColumnProviders;
    /**
     * Forwards each list event with the same index range as its matching table row event, then
     * always sends the SuperTableModelListener notice as well.
     */
    private ListDataListener listDataListener = new ListDataListener() {
        public void intervalAdded(ListDataEvent e) {
            fireTableRowsInserted(e.getIndex0(), e.getIndex1());
            fireSuperTableModelModified();
        }

        public void intervalRemoved(ListDataEvent e) {
            fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
            fireSuperTableModelModified();
        }

        public void contentsChanged(ListDataEvent e) {
            fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
            fireSuperTableModelModified();
        }
    };

    public SuperTableModel() {
        this(null);
    }

    public SuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
        this(null, tableColumnProviders);
    }

    /**
     * Both setters fire events, but at construction no listeners are registered yet, so nothing is
     * delivered.
     */
    public SuperTableModel(MutableListModel listModel, List<? extends TableColumnProvider> tableColumnProviders) {
        setListModel(listModel);
        setTableColumnProviders(tableColumnProviders);
    }


    public int getRowCount() {
        // With no list model the table shows zero rows.
        return listModel == null ? 0 : listModel.getSize();
    }

    public int getColumnCount() {
        return tableColumnProviders == null ? 0 : tableColumnProviders.size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return getColumn(columnIndex).getTitle();
    }

    public TableColumnProvider getColumn(int columnIndex) {
        return tableColumnProviders.get(columnIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return getColumn(columnIndex).getDataClass();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The model-wide flag overrides the columns: when it is off no cell is editable, and when
        // it is on the column provider decides for each row object.
        if (editable) {

            TableColumnProvider tableColumnProvider = getColumn(columnIndex);
            return tableColumnProvider.isCellEditable(rowIndex, listModel.getElementAt(rowIndex));
        } else {
            return false;

        }
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        Object data = listModel.getElementAt(rowIndex);
        TableColumnProvider tableColumnProvider = getColumn(columnIndex);

        // Row 0 is never blanked. Otherwise the cell is compared with the same column's value in
        // the previous row, so the column values "A", "A", "B" display as "A", null, "B".
        if (tableColumnProvider.isShowRepeatedValuesAsBlank() && rowIndex > 0) {
            Object previousData = listModel.getElementAt(rowIndex - 1);

            Object prevCellValue = tableColumnProvider.getData(rowIndex - 1, previousData);
            Object currCellValue = tableColumnProvider.getData(rowIndex, data);

            return ObjectUtils.isDifferent(prevCellValue, currCellValue) ? currCellValue : null;
        } else {
            return tableColumnProvider.getData(rowIndex, data);
        }
    }

    /**
     * The provider gets the row object and the new value; this method fires no table event itself.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

        Object data = listModel.getElementAt(rowIndex);
        TableColumnProvider tableColumnProvider = getColumn(columnIndex);
        tableColumnProvider.setData(rowIndex, data, aValue);
    }

    public MutableListModel getListModel() {
        return listModel;
    }

    public void setListModel(MutableListModel listModel) {
        // Detaches the listener from the old model first, so events from a model that has been
        // replaced no longer reach this table.
        if (this.listModel != null) {
            this.listModel.removeListDataListener(listDataListener);
        }
        this.listModel = listModel;
        if (listModel != null) {
            listModel.addListDataListener(listDataListener);
        }
        fireTableDataChanged();
        fireSuperTableModelModified();
    }

    public List<? extends TableColumnProvider> getTableColumnProviders() {
        return tableColumnProviders;
    }

    public void setTableColumnProviders(List<? extends TableColumnProvider> tableColumnProviders) {
        // Null providers are dropped. The list that removeNullElements returns is stored and is
        // later mutated by removeTableColumnProvider.
        this.tableColumnProviders = CollectionUtils.removeNullElements(tableColumnProviders);
        notifyTableStructureChanged();
    }

    public void removeTableColumnProvider(TableColumnProvider tableColumnProvider) {
        // Membership and removal both go through the list's equals checks; an absent provider
        // throws instead of being ignored.
        if (!tableColumnProviders.contains(tableColumnProvider)) {
            throw new IllegalArgumentException("No such column: " + tableColumnProvider.getName());
        }

        tableColumnProviders.remove(tableColumnProvider);
        notifyTableStructureChanged();
    }


    private void notifyTableStructureChanged() {
        settingTableColumnProviders = true;
        try {
            fireTableStructureChanged();
        } finally {
            settingTableColumnProviders = false;
        }
    }

    public boolean isSettingTableColumnProviders() {
        return settingTableColumnProviders;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public TableCellRenderer getRenderer(int columnIndex) {
        return getColumn(columnIndex).getRenderer();
    }

    public Object getObjectAt(int rowIndex) {
        return getListModel().getElementAt(rowIndex);
    }

    public int indexOf(Object object) {
        return getListModel().indexOf(object);
    }

    public void addSuperTableModelListener(SuperTableModelListener listener) {
        listenerList.add(SuperTableModelListener.class, listener);
    }

    public void removeSuperTableModelListener(SuperTableModelListener listener) {
        listenerList.remove(SuperTableModelListener.class, listener);
    }

    private void fireSuperTableModelModified() {
        // Uses AbstractTableModel's listenerList, keyed by SuperTableModelListener.class, so these
        // listeners are separate from ordinary TableModelListeners.
        for (SuperTableModelListener listener : listenerList.getListeners(SuperTableModelListener.class)) {
            listener.tableModelModified(this);
        }
    }



    // Delegates:

    public int addElement(Object object) {
        return getListModel().addElement(object);
    }

    public void elementsUpdated(Collection elements) {
        MutableListModel listModel = getListModel();
        // Marks one element at a time, so the list model receives one elementUpdated call per
        // element.
        for (Object e : elements) {
            listModel.elementUpdated(e);
        }
    }

    public boolean removeElement(Object object) {
        return getListModel().removeElement(object);
    }

    public void removeElements(List objects) {
        getListModel().removeElements(objects);
    }

    public void elementUpdated(Object editedObject) {
        getListModel().elementUpdated(editedObject);
    }

    public List getList() {
        return getListModel().getList();
    }

    public boolean isOrdered() {
        // True only when the current list model is a MutableListModelListImpl, so it is false when
        // no list model is set.
        return getListModel() instanceof MutableListModelListImpl;
    }

    public Object removeElementAt(int rowIndex) {
        return getListModel().removeElementAt(rowIndex);
    }

    public void replaceElement(Object element, Object newElement) {
        getListModel().replaceElement(element, newElement);
    }

    public void replaceElementAt(int index, Object newElement) {
        getListModel().replaceElementAt(index, newElement);
    }

    public void elementsUpdated() {
        getListModel().elementsUpdated();
    }

    public int getIdentityHashCodeOfListModel() {
        // Identifies the list model instance regardless of its equals; a null model gives 0.
        return System.identityHashCode(getListModel());
    }
}
