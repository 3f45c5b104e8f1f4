package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.BusyCursorUtils;
import si.quasara.common.gui.ColorUtils;
import si.quasara.common.gui.DefaultTableCellRenderer;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.gui.dnd.LocalObjectDataFlavor;
import si.quasara.common.gui.mgwidget.JFooterTable;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgMenuItem;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.mgwidget.TransactionalFooterTableModel;
import si.quasara.common.gui.table.HidingTableColumnModel;

/**
 * <p/>
 * Table panel with row/table actions, an optional summing footer, drag and drop and hiding of deleted rows.
 * <p/>
 * <p/>
 * <p/>
 * A double-click or Enter on a single selected row is recorded with {@link ActionCommandLog}.
 *
 */
public class JSuperTable extends JPanel {
    private static final Logger LOG = Logger.getLogger(JSuperTable.class);

    private JPanel mainPanel;
    private MgTable table;
    private JPanel tableButtonPanel;
    private JPanel rowButtonPanel;
    private JPanel specialButtonPanel;
    private JPanel bottomPanel;
    private JScrollPane tableScrollPane;
    private JPanel footerSpacer;
    private JPanel footerFrame;
    private JPanel tableFooterFrame;
    private JToolBar rightSideToolbar;
    private JPanel bottomLeftPanel;
    private JPanel bottomRightPanel;
    private JPanel footerPanel;

    private boolean inlineEditable;
    private boolean deletedEntriesVisible = false;
    private RowDeletedStatusProvider rowDeletedStatusProvider = new MyRowDeletedStatusProvider();
    private ImportHandler importHandler = new NullImportHandler();
    private TableRowDecorator rowDecorator;
    private JFooterTable footerTable;
    private List<SuperTableAction> tableActions = new LinkedList<SuperTableAction>();
    private List<SuperTableAction> rowActions = new LinkedList<SuperTableAction>();
    private MoveRowAction[] moveRowActions;
    private boolean isRowMovingEnabled;
    private JCheckBoxMenuItem showDeletedEntriesCheckboxMenuItem;
    private SuperTableModelListener superTableModelListener = new MySuperTableModelListener();
    private Action doubleClickAction;
    private TransactionalListSelectionListener listSelectionListener;

    public JSuperTable() {
        this(null);
    }

    public JSuperTable(Class dataClass, List shortHandTableColumns) {
        this(createTableColumnProviders(dataClass, shortHandTableColumns));
    }

    public JSuperTable(List<? extends TableColumnProvider> tableColumnProviders) {


        super(new BorderLayout());

        $$$setupUI$$$();

        add(mainPanel);

        footerPanel.putClientProperty("MustRemainOpaque", true);

        footerFrame.setVisible(false);

        tableFooterFrame.setVisible(false);

        tableButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        tableButtonPanel.setVisible(false);
        rowButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        rowButtonPanel.setVisible(false);
        specialButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        specialButtonPanel.setVisible(false);

        JPopupMenu popupMenu = new JPopupMenu("Edit row");
        table.setComponentPopupMenu(popupMenu);


        // Row move actions
        this.moveRowActions = new MoveRowAction[]{new MoveToTopRowAction(this), new MoveUpRowAction(this), new MoveDownRowAction(this), new MoveToBottomRowAction(this),};
        for (MoveRowAction action : moveRowActions) {
            addRowAction(action);
        }

        // Set the table columns
        setTableColumnProviders(tableColumnProviders == null ? Collections.<TableColumnProvider>emptyList() : tableColumnProviders);


        /** Define table appearance and behaviour. */
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);

        // Mouse adapter
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                MgTable table = (MgTable) e.getSource();

                if (e.getClickCount() == 1) {
                    handleSingleClick(e, table);

                } else if (table.getSelectedRowCount() == 1 && e.getClickCount() == 2) {
                    ActionCommandLog.add(JSuperTable.this, null, "Double-click on row " + table.getSelectedViewRow());
                    handleDoubleClick();
                }
            }
        });

        // Keyboard stroke support
        table.registerKeyboardAction(new EnterKeyStrokeActionListener(), KeyStroke.getKeyStroke("ENTER"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        enableOrDisableActions();

        table.setVisibleRowCount(6);

        listSelectionListener = new TransactionalListSelectionListener();
        table.getViewSelectionModel().addListSelectionListener(listSelectionListener);

        /** Drag and drop support. */
        initDragAndDrop();

        // Default to sortable
        setSortable(true);
        super.setFocusable(false);

        // Make sure the list model is not null
        setListModel(new MutableListModelListImpl(new ArrayList()));


        /** Scroll pane features. */
        getTable().setFillsViewportHeight(true);


        /** Setup correct visibility. */
        showOrHideBottomPanel();


        /** Make filtering possible. */
        ((MgTable.MyTableRowSorter) getTable().getRowSorter()).setRowFilter(new MyRowFilter());

        /** Make deleted entries hidden by default */
        initDeletedEntriesCheckbox();


        /** Show deleted rows in the deleted entity color. */
        setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                return isRowDeleted(rowData) ? AdvantikConstants.DELETED_ENTITY_ROW_COLOR : null;
            }
        });
    }

    private void handleSingleClick(MouseEvent e, MgTable table) {

        /** Components other than the JTextField still want to be notified of cell click events. For example, checkboxes
         * will change their value when the user clicks anywhere inside the checkbox field.*/

        int viewCol = table.columnAtPoint(e.getPoint());
        int viewRow = table.rowAtPoint(e.getPoint());

        if (viewCol == -1 || viewRow == -1) {
            return;
        }

        // What part of the cell did user click?
        Rectangle rect = table.getCellRect(viewRow, viewCol, false);
        final Point clickLocationInsideCell = new Point(e.getPoint().x - rect.x, e.getPoint().y - rect.y);

        final TableColumnProvider tableColumnProvider = getTableColumnProviders().get(getTable().convertColumnIndexToModel(viewCol));
        tableColumnProvider.cellClicked(viewRow, getObjectAt(viewRow), clickLocationInsideCell);
    }

    private void handleDoubleClick() {
        if (doubleClickAction == null) {
            fireRowDoubleClicked();
        } else {
            doubleClickAction.actionPerformed(new ActionEvent(this, 0, "DoubleClick"));
        }
    }

    private void initDeletedEntriesCheckbox() {
        showDeletedEntriesCheckboxMenuItem = new JCheckBoxMenuItem(I18n.i18n("JSuperTable.ShowDeletedEntriesCheckboxMenuItem.Text", "Show deleted entries"));

        showDeletedEntriesCheckboxMenuItem.setState(deletedEntriesVisible);
        showDeletedEntriesCheckboxMenuItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setDeletedEntriesVisible(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        if (User.currentUser().isHardcoded()) {
            table.getComponentPopupMenu().add(showDeletedEntriesCheckboxMenuItem);
        }
    }

    /**
     * @return True if row is 'deleted'
     */
    public boolean isRowDeleted(Object rowData) {
        return rowDeletedStatusProvider.isRowDeleted(rowData);
    }

    public RowDeletedStatusProvider getRowDeletedStatusProvider() {
        return rowDeletedStatusProvider;
    }

    public void setRowDeletedStatusProvider(RowDeletedStatusProvider rowDeletedStatusProvider) {
        this.rowDeletedStatusProvider = rowDeletedStatusProvider;
    }

    private void initDragAndDrop() {
        table.setDragEnabled(true);
        table.setDropMode(DropMode.INSERT_ROWS);
        table.setTransferHandler(new SuperTableTransferHandler());
    }


    /***
     * @return True if deleted database entries are visible
     * @see #isRowDeleted
     */
    public boolean isDeletedEntriesVisible() {
        return deletedEntriesVisible;
    }

    public void setDeletedEntriesVisible(boolean deletedEntriesVisible) {
        this.deletedEntriesVisible = deletedEntriesVisible;
        showDeletedEntriesCheckboxMenuItem.setState(deletedEntriesVisible);

        table.getRowSorter().allRowsChanged();

        updateFooterTable();
    }

    public void setShowDeletedEntriesCheckboxVisible(boolean visible) {
        showDeletedEntriesCheckboxMenuItem.setVisible(visible);
    }

    public ImportHandler getImportHandler() {
        return importHandler;
    }

    public void setImportHandler(ImportHandler importHandler) {
        this.importHandler = importHandler;
    }

    protected SuperTableModel createSuperTableModel(List<? extends TableColumnProvider> tableColumnProviders) {
        return new SuperTableModel(tableColumnProviders);
    }

    public boolean isInlineEditable() {
        return inlineEditable;
    }

    public void setInlineEditable(boolean inlineEditable) {
        this.inlineEditable = inlineEditable;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        return getTable().getToolTipLocation(event);
    }

    public void setFooterTableModel(TableModel footerTableModel) {

        if (footerTable != null) {
            footerFrame.remove(footerTable);
        }

        footerTable = createFooterTable(footerTableModel);

        footerPanel.setBorder(BorderFactory.createEtchedBorder());
        footerSpacer.setPreferredSize(new Dimension(table.getRowHeader() == null ? 0 : table.getRowHeader().getFixedCellWidth(), 0));

        footerFrame.add(footerTable);
        footerFrame.setVisible(true);
    }

    protected JFooterTable createFooterTable(TableModel footerTableModel) {
        return new JFooterTable(footerTableModel, table);
    }

    public JFooterTable getFooterTable() {
        return footerTable;
    }

    public TableRowDecorator getRowDecorator() {
        return rowDecorator;
    }

    public void setRowDecorator(TableRowDecorator tableRowTextDecorator) {
        this.rowDecorator = tableRowTextDecorator;
    }

    @Override
    public void setFocusable(boolean focusable) {
        table.setFocusable(focusable);
    }

    @Override
    public boolean requestFocusInWindow() {
        return table.requestFocusInWindow();
    }

    private void showOrHideBottomPanel() {
        boolean visible = false;

        for (SuperTableAction tableAction : tableActions) {
            if (tableAction.isVisible()) {
                visible = true;
            }
        }
        for (SuperTableAction rowAction : rowActions) {
            if (rowAction.isVisible() && !rowAction.isDisplayedNextToTable()) {
                visible = true;
            }
        }

        bottomPanel.setVisible(specialButtonPanel.isVisible() || visible);
    }

    public void addTableActionButton(JButton button) {
        tableButtonPanel.add(button);
        tableButtonPanel.setVisible(true);
        bottomPanel.setVisible(true);
    }

    public void addTableButtonComponent(JComponent component) {
        tableButtonPanel.add(component);
        tableButtonPanel.setVisible(true);
        bottomPanel.setVisible(true);
    }

    public void addRowActionButton(JComponent button) {
        if (rowButtonPanel.isVisible()) {
            rowButtonPanel.add(Box.createHorizontalStrut(3));
        }

        rowButtonPanel.add(button);
        rowButtonPanel.setVisible(true);
        showOrHideBottomPanel();

        enableOrDisableButtons();
    }

    protected void enableOrDisableButtons() {
        enableOrDisableActions();
    }

    public void addSpecialActionButton(JComponent button) {
        if (specialButtonPanel.isVisible()) {
            specialButtonPanel.add(Box.createHorizontalStrut(3));
        }

        specialButtonPanel.add(button);
        specialButtonPanel.setVisible(true);
        showOrHideBottomPanel();
    }

    public void setVisibleRowCount(int rows) {
        table.setVisibleRowCount(rows);
    }

    public int getVisibleRowCount() {
        return table.getVisibleRowCount();
    }

    public boolean isSortable() {
        return table.isSortable();
    }

    public void setSortable(boolean sorted) {
        table.setSortable(sorted);
    }

    public void setListModel(MutableListModel model) {
        getSuperTableModel().setListModel(model);
        showOrHideRowMovingActions();
        enableOrDisableButtons();

        updateFooterTable();
    }

    private void updateFooterTable() {
        if (footerTable != null && footerTable.getModel() instanceof SummableFooterTableModel) {
            SummableFooterTableModel summableFooterTableModel = (SummableFooterTableModel) footerTable.getModel();
            summableFooterTableModel.update(getSuperTableModel().getList());
        }
    }

    private void showOrHideRowMovingActions() {
        boolean ordered = getSuperTableModel().isOrdered();
        for (MoveRowAction action : moveRowActions) {
            action.setVisible(ordered && isRowMovingEnabled);
        }
    }

    public boolean isRowMovingEnabled() {
        return isRowMovingEnabled;
    }

    /**
     * Ordered lists only.
     *
     * @param rowMovingEnabled
     */
    public void setRowMovingEnabled(boolean rowMovingEnabled) {
        this.isRowMovingEnabled = rowMovingEnabled;
        showOrHideRowMovingActions();
    }

    public SuperTableModel getSuperTableModel() {
        return (SuperTableModel) table.getModel();
    }

    public void setTableColumnProviders(List<? extends TableColumnProvider> tableColumnProviders) {
        if (table.getModel() instanceof SuperTableModel) {
            getSuperTableModel().setTableColumnProviders(tableColumnProviders);
        } else {
            setSuperTableModel(createSuperTableModel(tableColumnProviders));
        }

        if (tableColumnProvidersIncludeSummableColumns(tableColumnProviders)) {
            setFooterTableModel(createSummableFooterTableModel());
        }
    }

    /**
     * Warning: Unregisters {@link #superTableModelListener} from the previous model
     *
     * @param superTableModel
     */
    private void setSuperTableModel(SuperTableModel superTableModel) {

        if (table.getModel() instanceof SuperTableModel) {
            getSuperTableModel().removeSuperTableModelListener(superTableModelListener);  // Detach previous listener
        }

        table.setModel(superTableModel);
        superTableModel.addSuperTableModelListener(superTableModelListener);
    }

    private void fireTableModified() {
        for (SuperTableListener listener : listenerList.getListeners(SuperTableListener.class)) {
            listener.tableModified(this);
        }
    }

    private boolean isRowVisible(Object row) {
        return isDeletedEntriesVisible() || !isRowDeleted(row);
    }

    protected SummableFooterTableModel createSummableFooterTableModel() {
        return new SummableFooterTableModel(this);
    }

    private boolean tableColumnProvidersIncludeSummableColumns(List<? extends TableColumnProvider> tableColumnProviders) {
        for (TableColumnProvider columnProvider : tableColumnProviders) {
            if (columnProvider != null && columnProvider.isSummable()) {
                return true;
            }
        }

        return false;
    }

    public List<? extends TableColumnProvider> getTableColumnProviders() {
        return getSuperTableModel().getTableColumnProviders();
    }

    @Override
    public void setName(String name) {
        table.setName(name);
        super.setName(name);
    }

    public Object getSelectedObject() {
        int selectedRow = table.getSelectedModelRow();
        if (selectedRow == -1) {
            return null;
        }

        return getSuperTableModel().getObjectAt(selectedRow);
    }

    public Object getLeadSelectedObject() {
        int selectedRow = table.getLeadSelectedModelRow();
        if (selectedRow == -1) {
            return null;
        }

        return getSuperTableModel().getObjectAt(selectedRow);
    }

    public List<? extends Object> getSelectedObjects() {
        int[] selectedRows = table.getSelectedModelRows();

        List list = new ArrayList(selectedRows.length);
        for (int selectedRow : selectedRows) {
            list.add(getSuperTableModel().getObjectAt(selectedRow));
        }

        return list;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    public void addSuperTableListener(SuperTableListener tableListener) {
        listenerList.add(SuperTableListener.class, tableListener);
    }

    public void removeSuperTableListener(TableListener tableListener) {
        if (tableListener instanceof SuperTableListener) {
            listenerList.remove(SuperTableListener.class, (SuperTableListener) tableListener);
        }
    }

    public void deleteObject(Object object) {
        getSuperTableModel().removeElement(object);
    }

    public void deleteObjects(List selectedObjects) {
        getSuperTableModel().removeElements(selectedObjects);
    }

    public void deleteSelectedObject() {
        int selectedRow = table.getSelectedViewRow();
        getSuperTableModel().removeElementAt(table.getModelIndex(selectedRow));

        int rowCount = table.getRowCount();

        if (rowCount > 0) {
            if (selectedRow < rowCount) {
                table.setViewRowSelectionInterval(selectedRow, selectedRow);
            } else {
                table.setViewRowSelectionInterval(rowCount - 1, rowCount - 1);
            }
        }
    }

    public void updateObject(Object editedObject) {
        getSuperTableModel().elementUpdated(editedObject);
    }

    public void updateObjects(Collection selectedObjects) {
        getSuperTableModel().elementsUpdated(selectedObjects);
        table.getRowSorter().allRowsChanged();
    }

    public void addObject(Object addedObject) {
        int rowIndex = getSuperTableModel().addElement(addedObject);
        table.setModelRowSelectionInterval(rowIndex, rowIndex);
    }

    protected void enableOrDisableActions() {
        for (SuperTableAction tableAction : tableActions) {
            tableAction.tableContentsChanged(this);
        }

        for (SuperTableAction rowAction : rowActions) {
            rowAction.tableSelectionChanged(this);
        }
    }

    public void clearSelection() {
        table.getViewSelectionModel().clearSelection();
    }

    public void setSelectedItem(Object object) {
        if (object == null) {
            table.clearSelection();

        } else {
            int index = getSuperTableModel().indexOf(object);
            if (index != -1) {
                table.setModelRowSelectionInterval(index, index);
            }
        }
    }

    public boolean contains(Object object) {
        return getSuperTableModel().indexOf(object) != -1;
    }

    public void setSelectedItems(Collection objects) {
        table.clearSelection();

        if (objects == null || objects.isEmpty()) {
            return;
        }

        for (Object object : objects) {
            int index = getSuperTableModel().indexOf(object);
            if (index != -1) {
                table.addModelRowSelectionInterval(index, index);
            }
        }
    }

    public void setSelectionModel(ListSelectionModel listSelectionModel) {
        table.setSelectionModel(listSelectionModel);
    }

    public ListSelectionModel getViewSelectionModel() {
        return table.getViewSelectionModel();
    }

    public MgTable getTable() {
        return table;
    }

    public void removeSelectedRow() {
        int selectedRow = table.getSelectedViewRow();
        if (selectedRow == -1) {
            return;  // Nothing selected
        }

        getSuperTableModel().removeElementAt(table.getModelIndex(selectedRow));
        int size = getTable().getRowCount();
        if (size > 0) {
            selectedRow = Math.min(selectedRow, size - 1);
            getTable().setViewRowSelectionInterval(selectedRow, selectedRow);
        }
    }

    public void removeSelectedRows() {
        int mainSelectedRow = table.getSelectedViewRow();

        int[] selectedRows = table.getSelectedViewRows();
        if (selectedRows.length == 0) {
            return;  // Nothing selected
        }
        Arrays.sort(selectedRows);

        // Optimize
        boolean shouldStartTransactionInFooterTableModel = footerTable != null && footerTable.getFooterTableModel() instanceof TransactionalFooterTableModel;
        if (shouldStartTransactionInFooterTableModel) {
            ((TransactionalFooterTableModel) footerTable.getFooterTableModel()).startTransaction();
        }

        listSelectionListener.startTransaction();
        try {

            for (int i = selectedRows.length - 1; i >= 0; i--) {
                int selectedRow = selectedRows[i];
                getSuperTableModel().removeElementAt(table.getModelIndex(selectedRow));
            }

            int size = getTable().getRowCount();
            if (size > 0) {
                mainSelectedRow = Math.min(mainSelectedRow, size - 1);
                getTable().setViewRowSelectionInterval(mainSelectedRow, mainSelectedRow);
            }

        } finally {
            listSelectionListener.finishTransaction();
            if (shouldStartTransactionInFooterTableModel) {
                ((TransactionalFooterTableModel) footerTable.getFooterTableModel()).finishTransaction();
            }
        }
    }

    public JScrollPane getTableScrollPane() {
        return tableScrollPane;
    }

    public int[] getSelectedModelRows() {
        return table.getSelectedModelRows();
    }

    public int getSelectedModelRow() {
        return table.getSelectedModelRow();
    }

    public int getSelectedViewRow() {
        return table.getSelectedViewRow();
    }

    public int[] getSelectedViewRows() {
        return table.getSelectedViewRows();
    }

    public int getSelectedRowCount() {
        return table.getSelectedRowCount();
    }

    public void setSelectedViewRow(int row) {
        table.setSelectedViewRow(row);
    }

    public void setSelectedModelRow(int row) {
        table.setSelectedModelRow(row);
    }

    public void setDoubleClickAction(Action action) {
        this.doubleClickAction = action;
    }

    protected void fireRowDoubleClicked() {

        BusyCursorUtils.setBusy(this, true);
        try {
            // Fire event
            for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
                actionListener.actionPerformed(new ActionEvent(this, 0, "RowDoubleClicked", 0, 0));
            }
        } finally {
            BusyCursorUtils.setBusy(this, false);
        }
    }

    private void createUIComponents() {
        rightSideToolbar = new RightSideToolBar();

        table = new MyMgTable();
        table.putClientProperty(JSuperTable.class, this);
    }


    public static JSuperTable getSuperTable(MgTable table) {
        return (JSuperTable) table.getClientProperty(JSuperTable.class);
    }

    public void addTableAction(SuperTableAction action) {
        if (!tableActions.contains(action)) {
            tableActions.add(action);
            action.setButton(new MgButton(action));
            addTableActionButton(action.getButton());
            action.tableContentsChanged(this);
        }
    }

    public void removeTableAction(SuperTableAction action) {
        tableActions.remove(action);

        for (Component component : tableButtonPanel.getComponents()) {

            if (component instanceof MgButton) {
                MgButton button = (MgButton) component;
                if (action.equals(button.getAction())) {
                    tableButtonPanel.remove(button);
                }
            }
        }


    }

    public void addRowAction(SuperTableAction action) {
        addRowAction(action, false);
    }

    public void addRowAction(SuperTableAction action, boolean appendSeparator) {
        rowActions.add(action);
        action.tableSelectionChanged(this);

        // Add action to buttons
        if (action.isShowActionButton()) {
            if (action.isDisplayedNextToTable()) {
                rightSideToolbar.add(action);
            } else {
                action.setButton(new MgButton(action));
                addRowActionButton(action.getButton());
            }
        }

        // Add action to context menu
        if (action.isShowContextMenuItem()) {
            JPopupMenu popupMenu = table.getComponentPopupMenu();
            popupMenu.add(new MgMenuItem(action));
            if (appendSeparator) {
                popupMenu.addSeparator();
            }
        }
    }

    public void stopCellEditing() {
        table.stopCellEditing();
    }

    public void editCellAt(int rowNumber, String columnProvidername) {

        table.stopCellEditing();
        table.requestFocusInWindow();

        table.setSelectedModelRow(rowNumber);
        int j = 0;
        for (TableColumnProvider tableColumnProvider : getTableColumnProviders()) {
            if (columnProvidername.equals(tableColumnProvider.getName())) {
                if (table.convertColumnIndexToView(j) >= 0) { // Only if the column is visible
                    table.editCellAt(rowNumber, table.convertColumnIndexToView(j));
                    table.scrollToRow(rowNumber);
                    break;
                }
            }
            j++;
        }

    }

    public List getObjectsAsSortedByUser() {
        List list = new ArrayList(getTable().getRowCount());
        for (int viewIndex = 0; viewIndex < getTable().getRowCount(); viewIndex++) {
            list.add(getObjectAt(viewIndex));
        }
        return list;
    }

    public Object getObjectAt(int viewRowIndex) {
        return getSuperTableModel().getObjectAt(getTable().convertRowIndexToModel(viewRowIndex));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        table.setEnabled(enabled);
    }

    public void setTableFooter(JPanel tableFooterPanel) {
        tableFooterFrame.setVisible(true);
        tableFooterFrame.removeAll();
        tableFooterFrame.add(tableFooterPanel);
    }

    public JPanel getTableFooter() {
        return (JPanel) tableFooterFrame.getComponent(0);
    }

    public void setBottomLeftComponent(JComponent component) {
        bottomLeftPanel.add(component, BorderLayout.WEST);
    }


    public static class SuperTableTransferable implements Transferable {

        private int sourceListModelIdentityHashCode;
        private List<? extends Object> selectedObjects;
        private static final LocalObjectDataFlavor<JSuperTable> SOURCE_LIST_MODEL_IDENTITY_HASH_FLAVOR = new LocalObjectDataFlavor<JSuperTable>(JSuperTable.class);

        private SuperTableTransferable(JSuperTable superTable) {
            this.sourceListModelIdentityHashCode = superTable.getSuperTableModel().getIdentityHashCodeOfListModel();
            this.selectedObjects = superTable.getSelectedObjects();
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{LocalObjectDataFlavor.GENERIC, SOURCE_LIST_MODEL_IDENTITY_HASH_FLAVOR};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(LocalObjectDataFlavor.GENERIC) || flavor.equals(SOURCE_LIST_MODEL_IDENTITY_HASH_FLAVOR);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

            if (flavor.equals(LocalObjectDataFlavor.GENERIC)) {
                return selectedObjects;
            }

            if (flavor.equals(SOURCE_LIST_MODEL_IDENTITY_HASH_FLAVOR)) {
                return sourceListModelIdentityHashCode;
            }

            return null;
        }

    }


    private static class NullImportHandler implements ImportHandler {
        public boolean canHandleImport(List list) {
            return false;
        }

        public boolean handleImport(List list) {
            return false;
        }
    }

    private static class MyRowDeletedStatusProvider implements RowDeletedStatusProvider {
        public boolean isRowDeleted(Object object) {
            if (object instanceof SoftDeletable) {
                SoftDeletable softDeletable = (SoftDeletable) object;
                return softDeletable.isDeleted();
            }
            return false;
        }
    }

    private class SuperTableTransferHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            return new SuperTableTransferable(JSuperTable.this);
        }

        @Override
        public boolean canImport(TransferSupport support) {

            try {

                // Does data originate from within this table and we allow row reordering? Check source table.
                if (isRowMovingEnabled() && originatesFromYou(support)) {
                    return true;
                }


                // External source?
                if (!support.isDataFlavorSupported(LocalObjectDataFlavor.GENERIC)) {
                    return false;
                }

                Object object = support.getTransferable().getTransferData(LocalObjectDataFlavor.GENERIC);
                if (!(object instanceof List)) {
                    return false;
                }

                List list = (List) object;
                if (!importHandler.canHandleImport(list)) {
                    return false;
                }

            } catch (UnsupportedFlavorException e) {
                return false;
            } catch (IOException e) {
                return false;
            }

            return true;
        }

        public boolean importData(TransferHandler.TransferSupport support) {

            try {

                // Does data originate from within this table and we allow row reordering? Reorder rows if so.
                if (isRowMovingEnabled() && originatesFromYou(support)) {
                    return handleRowMoving(support);
                }


                // External source?
                if (!support.isDataFlavorSupported(LocalObjectDataFlavor.GENERIC)) {
                    return false;
                }

                Object object = support.getTransferable().getTransferData(LocalObjectDataFlavor.GENERIC);
                if (!(object instanceof List)) {
                    return false;
                }

                List list = (List) object;
                if (!importHandler.handleImport(list)) {
                    return false;
                }

            } catch (UnsupportedFlavorException e) {
                return false;
            } catch (IOException e) {
                return false;
            }

            return true;
        }

        private boolean handleRowMoving(TransferSupport support) throws IOException, UnsupportedFlavorException {
            // Cannot move the list if is sorted!
            if (isSorted()) {
                UserExceptionDialog.showError(I18n.i18n("JSuperTable.DragAndDropNotEnabledWhileSorting",
                        "Moving a row while the table is sorted is not allowed. Please turn off sorting and then move the row!"));
                return true;
            }


            MutableListModel tableModel = getSuperTableModel().getListModel();
            if (tableModel instanceof MutableListModelListImpl) {
                MutableListModelListImpl mutableListModelList = (MutableListModelListImpl) tableModel;
                List list = (List) support.getTransferable().getTransferData(LocalObjectDataFlavor.GENERIC);

                int toRow;
                if (support.isDrop()) {
                    JTable.DropLocation dropLocation = (JTable.DropLocation) support.getDropLocation();
                    if (dropLocation.getRow() >= table.getRowCount()) {
                        toRow = table.getModelIndex(table.getRowCount() - 1) + 1;
                    } else {
                        toRow = table.getModelIndex(dropLocation.getRow());
                    }
                } else {
                    int minFromRow = mutableListModelList.minIndexOf(list);
                    toRow = table.getModelIndex(table.getViewSelectionModel().getLeadSelectionIndex());

                    // Insert just BELOW the selected row
                    if (toRow > minFromRow) {
                        toRow++;
                    }

                }

                mutableListModelList.moveRows(list, toRow);

                table.getRowSorter().allRowsChanged();
                setSelectedItems(list);

                return true;
            }

            return false;
        }
    }

    public boolean isSorted() {
        RowSorter<? extends TableModel> rowSorter = table.getRowSorter();
        if (rowSorter != null) {

            int previousModelIndex = -1;
            for (int i = 0; i < rowSorter.getViewRowCount(); i++) {
                int modelIndex = rowSorter.convertRowIndexToModel(i);
                if (modelIndex < previousModelIndex) {
                    return true;
                }

                previousModelIndex = modelIndex;
            }

            return false;
        }

        return false;
    }



    /** When invoking TableRowSorter#setModel(model), its view gets rebuilt. This invokes RowFilter#include for each
     * row. */
    private class MyRowFilter extends RowFilter<TableModel, Integer> {
        @Override
        public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
            SuperTableModel superTableModel = (SuperTableModel) entry.getModel();
            Object o = superTableModel.getObjectAt(entry.getIdentifier());
            return isRowVisible(o);
        }
    }

    private class RightSideToolBar extends JToolBar {

        private RightSideToolBar() {
            updateVisibility();
        }

        @Override
        public JButton add(Action a) {
            a.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("visible".equals(evt.getPropertyName())) {
                        updateVisibility();
                    }
                }
            });

            JButton button = super.add(a);
            updateVisibility();
            return button;
        }

        private void updateVisibility() {
            for (Component component : getComponents()) {
                if (component instanceof JButton && ((JButton) component).getAction() instanceof MgAction) {
                    MgAction mgAction = (MgAction) ((JButton) component).getAction();
                    if (mgAction.isVisible()) {
                        setVisible(true);
                        return;
                    }
                } else {
                    if (component.isVisible()) {
                        setVisible(true);
                        return;
                    }
                }
            }
            setVisible(false);
        }

    }

    /**
     * Footer table model which displays the sum of every summable column over the visible rows.
     */
    public static class SummableFooterTableModel extends TransactionalFooterTableModel {

        private Map<TableColumnProvider, Object> sums = new HashMap<TableColumnProvider, Object>();

        private JSuperTable superTable;

        public SummableFooterTableModel(JSuperTable superTable) {
            super(superTable);
            this.superTable = superTable;
        }

        @Override
        protected void onTableChanged() {
            update(getSuperTableModel().getList());
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            TableColumnProvider columnProvider = getSuperTableModel().getColumn(columnIndex);
            return columnProvider.isSummable() ? sums.get(columnProvider) : null;
        }

        public void update(Collection rows) {
            for (TableColumnProvider columnProvider : getSuperTableModel().getTableColumnProviders()) {
                if (columnProvider.isSummable()) {

                    Object sum = null;

                    int i = 0;
                    try {
                        // Calculate sum
                        for (Object row : rows) {

                            if (!superTable.isRowVisible(row)) {
                                continue;  // Skip hidden rows
                            }

                            Object value = columnProvider.getData(i++, row);
                            if (value instanceof BigDecimal) {
                                sum = sum == null ? (BigDecimal) value : ((BigDecimal) sum).add((BigDecimal) value);
                            } else if (value instanceof Integer) {
                                sum = sum == null ? (Integer) value : ((Integer) sum) + (Integer) value;
                            } else if (value instanceof Money) {
                                Money money = (Money) value;
                                Money moneySum = (Money) sum;
                                sum = sum == null ? money : moneySum.add(money);
                            } else if (value instanceof Quantity) {
                                sum = sum == null ? (Quantity) value : ((Quantity) sum).add((Quantity) value);
                            }
                        }
                    } catch (Exception e) {
                        LOG.warn("Exception while calculating sum of column " + columnProvider.getName(), e);
                        sum = null;
                    }

                    sums.put(columnProvider, sum);
                }
            }

            fireTableDataChanged();
        }


        @Override
        public String getRowLabel(int rowIndex) {
            return I18n.i18n("SummableFooterTableModel.RowLabel", "Total:");
        }

        public int getRowLabelColumnIndex() {
            // Determine which cell to use to put the label
            int index = Integer.MAX_VALUE;
            for (int modelColumnIndex : getSumModelColumnIndexes()) {
                int viewColumnIndex = getTable().convertColumnIndexToView(modelColumnIndex);

                if (viewColumnIndex != -1) {  // If column is visible
                    index = Math.min(index, viewColumnIndex); // Prefer left-most column
                }
            }

            return index == Integer.MAX_VALUE ? 0 : index;
        }

        protected List<Integer> getSumModelColumnIndexes() {
            List<Integer> list = new ArrayList<Integer>();

            for (TableColumnProvider tableColumnProvider : sums.keySet()) {
                list.add(getSuperTableModel().getTableColumnProviders().indexOf(tableColumnProvider));
            }

            return list;
        }


    }

    private class MyMgTable extends MgTable {


        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

            Component component = super.prepareRenderer(renderer, row, column);

            if (JSuperTable.this.rowDecorator == null) {
                return component;
            }

            try {
                int rowModelIndex = getModelIndex(row);
                Object rowObject = JSuperTable.this.getSuperTableModel().getObjectAt(rowModelIndex);

                // Let the row decorator adjust the font
                Font font = JSuperTable.this.rowDecorator.decorateFont(rowModelIndex, rowObject, component.getFont());
                component.setFont(font);

                // Set row colors using TableRowDecorator
                if (component instanceof DefaultTableCellRenderer) {

                    DefaultTableCellRenderer defaultTableCellRenderer = (DefaultTableCellRenderer) component;
                    Color rowTextColor = JSuperTable.this.rowDecorator.getRowTextColor(rowModelIndex, rowObject);

                    if (isRowSelected(row)) {
                        defaultTableCellRenderer.setTemporaryForeground(rowTextColor == null ? getSelectionForeground() : rowTextColor);
                    } else {
                        defaultTableCellRenderer.setTemporaryForeground(rowTextColor == null ? getForeground() : rowTextColor);
                    }

                    // Background color provided by the row decorator
                    if (JSuperTable.this.rowDecorator.isGetRowBackgroundColorImplemented()) {

                        if (isRowSelected(row)) {
                            defaultTableCellRenderer.setTemporaryBackground(getSelectionBackground());
                        } else {
                            Color rowBackgroundColor = JSuperTable.this.rowDecorator == null ? null : JSuperTable.this.rowDecorator.getRowBackgroundColor(rowModelIndex, rowObject);
                            defaultTableCellRenderer.setTemporaryBackground(rowBackgroundColor == null ? getBackground() : rowBackgroundColor);
                        }

                    } else {
                        //Override look-and-feel default setting
                        if (isRowSelected(row) && isCellEditable(row, column)) {
                            // Is this cell the 'lead selection' (what the table really cares about)?
                            boolean rowIsLead = selectionModel.getLeadSelectionIndex() == row;
                            boolean colIsLead = columnModel.getSelectionModel().getLeadSelectionIndex() == column;

                            boolean cellHasFocus = rowIsLead && colIsLead && isFocusOwner();

                            // Don't paint the paler selection background if cell has focus
                            defaultTableCellRenderer.setTemporaryBackground(cellHasFocus ? getBackground() : ColorUtils.paler(getSelectionBackground()));
                        }
                    }
                }


                return component;

            } catch (Exception e) {
                LOG.error("Exception while preparing renderer", e);
                return new JLabel("?ERR?");
            }
        }

        @Override
        protected void processMouseEvent(MouseEvent e) {
            // Fire click event if clicked on hyperlink cell
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                int row = rowAtPoint(e.getPoint());
                if (getViewSelectionModel().getLeadSelectionIndex() == row) {
                    int col = columnAtPoint(e.getPoint());
                    if (row != -1 && col != -1) {
                        TableCellRenderer renderer = getCellRenderer(row, col);
                        if (renderer instanceof HyperlinkTableCellRenderer) {
                            HyperlinkTableCellRenderer linkRenderer = (HyperlinkTableCellRenderer) renderer;
                            prepareRenderer(linkRenderer, row, col);

                            Rectangle cellRect = getCellRect(row, col, false);
                            if (linkRenderer.isPointOverLink(cellRect, new Point(e.getPoint().x - cellRect.x, e.getPoint().y - cellRect.y))) {
                                linkRenderer.actionPerformed(JSuperTable.this, JSuperTable.this.getSelectedObject(), row, col, getValueAt(row, col));
                            }
                        }
                    }
                }
            }

            super.processMouseEvent(e);
        }

        @Override
        protected void processMouseMotionEvent(MouseEvent e) {
            if (e.getID() == MouseEvent.MOUSE_MOVED) {

                Cursor cursor = null;
                int row = rowAtPoint(e.getPoint());
                if (row != -1 && getViewSelectionModel().getLeadSelectionIndex() == row) {  // Only show link active cursor when hovering over the lead selected row
                    int col = columnAtPoint(e.getPoint());
                    if (col != -1) {
                        TableCellRenderer renderer = getCellRenderer(row, col);
                        if (renderer instanceof HyperlinkTableCellRenderer) {
                            HyperlinkTableCellRenderer linkRenderer = (HyperlinkTableCellRenderer) renderer;
                            prepareRenderer(linkRenderer, row, col);

                            Rectangle cellRect = getCellRect(row, col, false);
                            if (linkRenderer.isPointOverLink(cellRect, new Point(e.getPoint().x - cellRect.x, e.getPoint().y - cellRect.y))) {
                                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                            }
                        }
                    }
                }

                if (isCursorSet()) {
                    if (cursor == null || !cursor.equals(getCursor())) {
                        setCursor(cursor);
                    }
                } else {
                    if (cursor != null) {
                        setCursor(cursor);
                    }
                }
            }

            super.processMouseMotionEvent(e);
        }
    }

    private class EnterKeyStrokeActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (table.getSelectedRowCount() == 1) {
                ActionCommandLog.add(JSuperTable.this, null, "Enter pressed on row " + table.getSelectedViewRow());
                handleDoubleClick();
            }
        }
    }

    private class MySuperTableModelListener implements SuperTableModelListener {
        public void tableModelModified(SuperTableModel model) {
            fireTableModified();
            enableOrDisableButtons();
        }
    }

    class TransactionalListSelectionListener implements ListSelectionListener {
        boolean transactionStarted = false;

        public synchronized void startTransaction() {
            if (transactionStarted) {
                throw new AssertionError("Transaction already stared!");
            }

            transactionStarted = true;
        }

        public synchronized void finishTransaction() {
            if (!transactionStarted) {
                throw new AssertionError("Transaction not in progress!");
            }

            transactionStarted = false;
            handleValueChanged();
        }

        public void valueChanged(ListSelectionEvent e) {
            if (!transactionStarted) {
                handleValueChanged();
            }
        }

        private void handleValueChanged() {
            enableOrDisableActions();
        }
    }

    /**
     * Return if row is deleted
     *
     * @see {@link SoftDeletable}
     */
    public interface RowDeletedStatusProvider {
        public boolean isRowDeleted(Object rowData);
    }


    public boolean areSelectedObjectsAlreadyDeleted() {
        for (Object selectedObject : getSelectedObjects()) {
            if (isRowDeleted(selectedObject)) {
                return true;
            }
        }

        return false;
    }

    public boolean isColumnVisible(TableColumnProvider columnProvider) {
        int modelIndex = getTableColumnProviders().indexOf(columnProvider);
        if (modelIndex == -1) {
            return false;
        }

        if (getTable().getColumnModel() instanceof HidingTableColumnModel) {
            HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) getTable().getColumnModel();
            TableColumn tableColumn = hidingTableColumnModel.getColumnByModelIndex(modelIndex);
            return hidingTableColumnModel.isColumnVisible(tableColumn);
        }

        // No hidden columns, all are visible
        return true;
    }

    public TableColumnProvider getTableColumnProvider(String columnName) {
        for (TableColumnProvider provider : getTableColumnProviders()) {
            if (columnName.equals(provider.getName())) {
                return provider;
            }
        }

        throw new IllegalArgumentException("No such column: " + columnName);
    }

    public boolean originatesFromYou(TransferHandler.TransferSupport support) {

        try {
            if (!support.isDataFlavorSupported(SuperTableTransferable.SOURCE_LIST_MODEL_IDENTITY_HASH_FLAVOR)) {
                return false;
            }


            int sourceListModelIdentityHashCode = (Integer) (support.getTransferable().getTransferData(SuperTableTransferable.SOURCE_LIST_MODEL_IDENTITY_HASH_FLAVOR));
            if (getSuperTableModel().getIdentityHashCodeOfListModel() != sourceListModelIdentityHashCode) {
                return false;
            }

            return true;

        } catch (UnsupportedFlavorException e) {
            return false;
        } catch (IOException e) {
            return false;
        }


    }

    /**
     * Entries may be {@link TableColumnProvider}s, field names of <code>dataClass</code>, or a {@link SortOrder}
     * which applies to the field column just before it.
     */
    public static List<? extends TableColumnProvider> createTableColumnProviders(Class dataClass, List shortHandTableColumns) {
        List<? super TableColumnProvider> list = new ArrayList<Object>();

        for (Object entry : shortHandTableColumns) {
            if (entry instanceof TableColumnProvider) {
                list.add((TableColumnProvider) entry);

            } else if (entry instanceof String) {
                list.add(new EntityFieldTableColumnProvider(dataClass, (String) entry));


            } else if (entry instanceof SortOrder) {
                EntityFieldTableColumnProvider tableColumnProvider = (EntityFieldTableColumnProvider) list.get(list.size() - 1);
                tableColumnProvider.setSortOrder((SortOrder) entry);

            }
        }

        return (List<? extends TableColumnProvider>) list;
    }

    public void removeTableColumnProvider(TableColumnProvider columnProvider) {
        if (getTableColumnProviders().contains(columnProvider)) {
            getSuperTableModel().removeTableColumnProvider(columnProvider);
            setFooterTableModel(createSummableFooterTableModel());

            updateFooterTable();
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), 0, 0));
        tableFooterFrame = new JPanel();
        tableFooterFrame.setLayout(new BorderLayout(0, 0));
        mainPanel.add(tableFooterFrame, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        tableScrollPane = new JScrollPane();
        mainPanel.add(tableScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        table.setCellSelectionEnabled(false);
        table.setColumnSelectionAllowed(false);
        table.setPreferredScrollableViewportSize(new Dimension(-1, 96));
        table.setRowSelectionAllowed(false);
        table.setVisibleRowCount(4);
        tableScrollPane.setViewportView(table);
        rightSideToolbar.setBorderPainted(false);
        rightSideToolbar.setFloatable(false);
        rightSideToolbar.setOrientation(1);
        rightSideToolbar.setRollover(true);
        rightSideToolbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        mainPanel.add(rightSideToolbar, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(20, -1), null, 0, false));
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayoutManager(1, 2, new Insets(6, 0, 0, 0), -1, -1));
        mainPanel.add(bottomPanel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        bottomRightPanel = new JPanel();
        bottomRightPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 6, -1));
        bottomPanel.add(bottomRightPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        rowButtonPanel = new JPanel();
        rowButtonPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        bottomRightPanel.add(rowButtonPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        specialButtonPanel = new JPanel();
        specialButtonPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        bottomRightPanel.add(specialButtonPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        bottomLeftPanel = new JPanel();
        bottomLeftPanel.setLayout(new BorderLayout(0, 0));
        bottomPanel.add(bottomLeftPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        tableButtonPanel = new JPanel();
        tableButtonPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        bottomLeftPanel.add(tableButtonPanel, BorderLayout.CENTER);
        footerPanel = new JPanel();
        footerPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(footerPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        footerFrame = new JPanel();
        footerFrame.setLayout(new BorderLayout(0, 0));
        footerPanel.add(footerFrame, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        footerSpacer = new JPanel();
        footerSpacer.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        footerPanel.add(footerSpacer, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
