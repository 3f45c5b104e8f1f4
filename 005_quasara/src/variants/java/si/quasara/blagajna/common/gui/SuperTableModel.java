/*
 * Adapts a mutable list model to a Swing table model: each list element is a row, and each column
 * provider reads, writes and decides editability for one column. A listener on the list turns each
 * add, remove and change into the matching table event, followed by a SuperTableModelListener
 * notification. Replacing the list model fires a full data change. A column can blank values that
 * equal the row above. The element methods delegate to the list model, so one must be set before
 * they are called.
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
     * This is true only while setTableColumnProviders fires its structure change, so listeners can
     * tell a column reset from other structure events.
     */
    private boolean settingTableColumnProviders;

    public SuperTableModel() {
        this(null);
    }

    public SuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
        this(null, tableColumnProviders);
    }

    public SuperTableModel(MutableListModel listModel,
            List<? extends TableColumnProvider> tableColumnProviders) {
        // The listDataListener field initializer has already run at this point, because field
        // initializers run before the constructor body. That lets setListModel register it.
        setListModel(listModel);
        setTableColumnProviders(tableColumnProviders);
    }

    @Override
    public int getRowCount() {
        return listModel == null ? 0 : listModel.getSize();
    }

    @Override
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
        if (editable) {
            TableColumnProvider tableColumnProvider = getColumn(columnIndex);
            // When editable is false no cell can be edited. Otherwise the provider decides for
            // each row, based on that row's element.
            return tableColumnProvider.isCellEditable(rowIndex, listModel.getElementAt(rowIndex));
        } else {
            return false;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object data = listModel.getElementAt(rowIndex);
        TableColumnProvider tableColumnProvider = getColumn(columnIndex);
        // With blanking on, rows whose values are A, A, B show A, blank, B. Row 0 always shows its
        // value because it has no row above. The comparison uses raw provider values, not
        // displayed ones, so A, A, A shows A, blank, blank.
        if (tableColumnProvider.isShowRepeatedValuesAsBlank() && rowIndex > 0) {
            Object previousData = listModel.getElementAt(rowIndex - 1);
            Object prevCellValue = tableColumnProvider.getData(rowIndex - 1, previousData);
            Object currCellValue = tableColumnProvider.getData(rowIndex, data);
            return ObjectUtils.isDifferent(prevCellValue, currCellValue) ? currCellValue : null;
        } else {
            return tableColumnProvider.getData(rowIndex, data);
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Object data = listModel.getElementAt(rowIndex);
        TableColumnProvider tableColumnProvider = getColumn(columnIndex);
        // The provider writes into the element. No table event is fired here, so any notification
        // must come from the provider or the list model.
        tableColumnProvider.setData(rowIndex, data, aValue);
    }

    public MutableListModel getListModel() {
        return listModel;
    }

    public void setListModel(MutableListModel listModel) {
        // Detaching from the old list first stops it from driving this table after the
        // replacement.
        if (this.listModel != null) {
            this.listModel.removeListDataListener(listDataListener);
        }
        this.listModel = listModel;
        if (listModel != null) {
            listModel.addListDataListener(listDataListener);
        }

        // Both events fire on every call, even when the same list or null is set.
        fireTableDataChanged();
        fireSuperTableModelModified();
    }

    public List<? extends TableColumnProvider> getTableColumnProviders() {
        return tableColumnProviders;
    }

    public void setTableColumnProviders(List<? extends TableColumnProvider> tableColumnProviders) {
        // Null entries are removed, so column indexes count only real providers.
        this.tableColumnProviders = CollectionUtils.removeNullElements(tableColumnProviders);
        settingTableColumnProviders = true;
        try {
            fireTableStructureChanged();
        } finally {
            // The flag is reset in finally, so it cannot stay set if a listener throws.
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
        // listenerList is AbstractTableModel's shared EventListenerList. It is keyed by class, so
        // these listeners sit beside the TableModelListeners without mixing with them.
        for (SuperTableModelListener listener : listenerList.getListeners(SuperTableModelListener.class)) {
            listener.tableModelModified(this);
        }
    }

    private ListDataListener listDataListener = new ListDataListener() {
        public void intervalAdded(ListDataEvent e) {
            // List positions map directly to rows: elements 2 to 4 added become rows 2 to 4
            // inserted.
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

    public int addElement(Object object) {
        return getListModel().addElement(object);
    }

    /**
     * Each element is reported separately through elementUpdated.
     */
    public void elementsUpdated(Collection elements) {
        MutableListModel listModel = getListModel();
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
        // Only the list-backed implementation counts as ordered; any other MutableListModel type
        // is treated as unordered.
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
        // The value depends on the list model instance, not its contents, so it changes only when
        // setListModel installs a different object. It is 0 when no list model is set.
        return System.identityHashCode(getListModel());
    }
}
