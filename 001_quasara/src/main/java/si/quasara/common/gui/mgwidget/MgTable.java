/*
 * Extends JTable with an explicit split between view and model row indexes, per-class renderers
 * and a column model whose columns can be hidden. Hiding is driven by a checkbox popup opened from
 * the scroll pane corner button or by right-clicking the header. The table also has a row-number
 * list that shares the table's selection model, a sorter that cycles ascending, descending and
 * unsorted, and an adapter that lets the search manager walk rows as Integer view indexes. The
 * column popup and its button exist only after configureEnclosingScrollPane has run, and the popup
 * is refilled from the column model each time it is shown.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.SuperTableModel;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MoneyCellEditor;
import si.quasara.common.gui.PrivacyAwareTableColumn;
import si.quasara.common.gui.renderer.LocalizedTableCellRenderer;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.gui.statemanagement.MgTableStateManager;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TableColumnResizer;
import si.quasara.common.util.TouchScreenUtils;

public class MgTable extends JTable {

    /**
     * Null when set from a blank string, see setConfirmRowActionCommand.
     */
    private String confirmRowActionCommand;
    private JPopupMenu columnSelectionMenu;
    private ActionListener menuItemListener = new MyMenuItemActionListener();
    private JToggleButton toggleColumnSelectionButton;
    /**
     * Time in milliseconds when the column popup was last hidden; the toggle button reads it to
     * tell a click that closed the popup from one meant to open it.
     */
    private long lastPopupMenuHideTimestamp;
    private static final int MIN_COLUMN_SELECTION_MENU_WIDTH = 150;
    /**
     * Row count last given to setVisibleRowCount; the viewport height is computed from it once and
     * not recomputed when row heights change later.
     */
    private int visibleRowCount;
    /**
     * Remembered so configureEnclosingScrollPane can apply it once a column header viewport
     * exists.
     */
    private boolean headerVisible = true;
    /**
     * When true, changeSelection always passes toggle=true, so each click flips a row's selection
     * instead of replacing it.
     */
    private boolean selectionToggleAlwaysTrue;
    private boolean columnSelectionEnabled = true;
    private LocalizedTableCellRenderer localizedTableCellRenderer;
    /**
     * JTable's checkbox renderers, saved before the constructor replaces them so
     * setRenderBooleansAsCheckboxes(true) can restore them.
     */
    private TableCellRenderer defaultRendererForBoolean, defaultRendererForboolean;
    private NewSearchManager searchManager;
    /**
     * Read in addNotify to preselect the first row when the table is first shown with rows and no
     * selection.
     */
    private boolean firstRowAutomaticallySelected = true;
    /**
     * List of row numbers that shares this table's selection model. Null when row numbers are
     * switched off; every use checks for null.
     */
    private TableRowHeader rowHeader;

    public MgTable() {
        // Runs before the rest of setup. JTable's own constructor has already finished, so the
        // selection model, row height and font that the row header reads already exist.
        setRowNumberHeaderVisible(true);
        // The header's preferred height is exactly one row height and its width follows the table,
        // so the header grows with the font through setFont.
        setTableHeader(new JTableHeader() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(getTable().getPreferredSize().width, getTable().getRowHeight());
            }

            @Override
            public Rectangle getHeaderRect(int column) {
                Rectangle rect = super.getHeaderRect(column);

                // Index 2 of the stack trace is the method that called getHeaderRect (0 is
                // getStackTrace, 1 is this method). Only when that caller is named
                // getResizingColumn and the header is decorated is the rectangle narrowed by 10
                // pixels on each side, which moves the column edges that caller finds.
                if (TouchScreenUtils.isDecorated(this) && "getResizingColumn".equals(Thread.currentThread().getStackTrace()[2].getMethodName())) {
                    rect.grow(-10, 0);

                }

                return rect;
            }

            @Override
            public String getToolTipText(MouseEvent event) {
                // Returns the model column name under the pointer, or an empty string when the
                // pointer is past the last column (index -1).
                final int columnIndex = convertColumnIndexToModel(getColumnModel().getColumnIndexAtX(event.getX()));
                return columnIndex < 0 ? "" : getModel().getColumnName(columnIndex);
            }
        });
        setConfirmRowActionCommand("Confirmed");
        setGridColor(Color.LIGHT_GRAY);

        // Kept in a field because column renderers in createDefaultColumnsFromModel hand it out
        // for Localized columns that have no other renderer.
        localizedTableCellRenderer = new LocalizedTableCellRenderer();

        MgTableCellRenderer mgTableCellRenderer = new MgTableCellRenderer();
        setDefaultRenderer(String.class, mgTableCellRenderer);
        setDefaultRenderer(Date.class, mgTableCellRenderer);
        setDefaultRenderer(DateTimeInterval.class, mgTableCellRenderer);
        // Boolean renderers are read before being replaced so the checkbox versions can be
        // restored later. By default booleans are therefore drawn as text by MgTableCellRenderer.
        defaultRendererForBoolean = getDefaultRenderer(Boolean.class);
        setDefaultRenderer(Boolean.class, mgTableCellRenderer);
        defaultRendererForboolean = getDefaultRenderer(boolean.class);
        setDefaultRenderer(boolean.class, mgTableCellRenderer);
        setDefaultRenderer(Currency.class, mgTableCellRenderer);
        setDefaultRenderer(Money.class, new MoneyTableCellRenderer());
        setDefaultRenderer(TaxType.class, mgTableCellRenderer);
        setDefaultRenderer(Quantity.class, mgTableCellRenderer);
        setDefaultRenderer(PriceList.class, mgTableCellRenderer);
        setDefaultRenderer(Discount.class, mgTableCellRenderer);
        setDefaultRenderer(Duration.class, mgTableCellRenderer);
        setDefaultRenderer(BigDecimal.class, mgTableCellRenderer);
        setDefaultRenderer(Number.class, mgTableCellRenderer);
        setDefaultRenderer(DocumentNumber.class, mgTableCellRenderer);

        // Must be set before any columns are created so that hidden-column tracking and menu
        // syncing cover every column.
        setColumnModel(new MyHidingTableColumnModel());

        setSearchManager(NewSearchManager.create(new MgTableSearchable(this)));

        MgWidgetUtils.setTabFocusTraversalKeys(this);

        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {

            }

            // Editing stops only when focus leaves for a component outside this table. Focus
            // moving into the cell editor, which sits inside the table, keeps the edit open.
            public void focusLost(FocusEvent e) {
                if (isEditing()) {
                    final Component oppositeComponent = e.getOppositeComponent();
                    if (SwingUtilities.getAncestorOfClass(MgTable.class, oppositeComponent) != MgTable.this) {
                        MgTable.this.getCellEditor().stopCellEditing();
                    }
                }
            }
        });

        // Binds these keys to an action name with no action, which overrides JTable's default
        // bindings for them, so the table does nothing on F8 or Ctrl+PageUp/PageDown.
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F8"), "none");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control pressed PAGE_DOWN"), "none");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control pressed PAGE_UP"), "none");


        // Built over the model present at this point. setModel later points the same sorter at any
        // new model.
        setRowSorter(new MyTableRowSorter(getModel()));
    }

    /**
     * For Money columns a new MoneyCellEditor is registered on every lookup before delegating. If
     * its construction throws, the exception is ignored and whatever editor is already registered
     * for the class is returned.
     */
    @Override
    public TableCellEditor getDefaultEditor(Class<?> columnClass) {

        if (columnClass.equals(Money.class)) {
            try {
                setDefaultEditor(Money.class, new MoneyCellEditor());
            } catch (Exception ignored) {
            }
        }

        return super.getDefaultEditor(columnClass);
    }

    /**
     * Only stores the header. A scroll pane picks up the new header only the next time
     * configureEnclosingScrollPane runs.
     */
    public void setRowNumberHeaderVisible(boolean visible) {
        if (visible) {
            setRowHeader(new RowNumberRowHeader(false));
        } else {
            setRowHeader(null);
        }
    }

    private void setRowHeader(TableRowHeader rowHeader) {
        this.rowHeader = rowHeader;
    }

    public TableRowHeader getRowHeader() {
        return rowHeader;
    }

    /**
     * The null and instanceof checks also cover JTable's constructor calling setModel before the
     * sorter and row header exist. Afterwards they keep sorting and the row-number list bound to
     * the current model.
     */
    @Override
    public void setModel(TableModel dataModel) {
        super.setModel(dataModel);
        if (getRowSorter() instanceof MyTableRowSorter) {
            MyTableRowSorter myTableRowSorter = (MyTableRowSorter) getRowSorter();
            myTableRowSorter.setModel(getModel());
        }
        if (rowHeader != null) {
            rowHeader.setTableModel(dataModel);
        }
    }

    public boolean isFirstRowAutomaticallySelected() {
        return firstRowAutomaticallySelected;
    }

    public void setFirstRowAutomaticallySelected(boolean firstRowAutomaticallySelected) {
        this.firstRowAutomaticallySelected = firstRowAutomaticallySelected;
    }

    public void setSearchManager(NewSearchManager searchManager) {
        this.searchManager = searchManager;
    }

    /**
     * The privacy listener is registered here and removed in removeNotify, so it is only active
     * while the table is displayable.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        final TableColumnModel columnModel = getColumnModel();
        if (columnModel instanceof HidingTableColumnModel) {
            ((HidingTableColumnModel) columnModel).addPrivacyListener();
        }

        // Preselects view row 0 only if the flag is on, nothing is selected yet and the table has
        // at least one row.
        if ((firstRowAutomaticallySelected) && (getSelectedViewRow() == -1) && (getRowCount() > 0)) {
            setSelectedViewRow(0);
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();

        final TableColumnModel columnModel = getColumnModel();
        if (columnModel instanceof HidingTableColumnModel) {
            ((HidingTableColumnModel) columnModel).removePrivacyListener();
        }
    }

    /**
     * true restores JTable's checkbox renderers saved in the constructor; false installs a fresh
     * text renderer for each boolean type.
     */
    public void setRenderBooleansAsCheckboxes(boolean displayCheckboxes) {
        if (displayCheckboxes) {
            setDefaultRenderer(Boolean.class, defaultRendererForBoolean);
            setDefaultRenderer(boolean.class, defaultRendererForboolean);
        } else {
            setDefaultRenderer(Boolean.class, new MgTableCellRenderer());
            setDefaultRenderer(boolean.class, new MgTableCellRenderer());
        }
    }

    @Override
    public Point getToolTipLocation(MouseEvent event) {
        if ((getTableHeader() != null) && (getTableHeader().isVisible())) {
            // Moves the tooltip down by the header height from the pointer position, so it does
            // not appear above the pointer at the header's offset.
            return new Point(event.getPoint().x, event.getPoint().y + getTableHeader().getHeight());
        }
        return super.getToolTipLocation(event);
    }

    /**
     * Asks the cell's renderer component for a tooltip by re-creating the mouse event in that
     * component's own coordinates. For a label with no tooltip whose preferred width exceeds the
     * cell, the label's text is used. For example, a label preferring 120 px in an 80 px cell
     * shows its full text. Otherwise the table's own tooltip is used, and null becomes an empty
     * string.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        String tip = null;
        java.awt.Point p = event.getPoint();

        int hitColumnIndex = columnAtPoint(p);
        int hitRowIndex = rowAtPoint(p);

        if ((hitColumnIndex != -1) && (hitRowIndex != -1)) {
            javax.swing.table.TableCellRenderer renderer = getCellRenderer(hitRowIndex, hitColumnIndex);
            java.awt.Component component = prepareRenderer(renderer, hitRowIndex, hitColumnIndex);
            if (component instanceof JComponent) {
                Rectangle cellRect = getCellRect(hitRowIndex, hitColumnIndex, false);
                p.translate(-cellRect.x, -cellRect.y);
                MouseEvent newEvent = new MouseEvent(component, event.getID(),
                        event.getWhen(), event.getModifiers(),
                        p.x, p.y,
                        event.getXOnScreen(), event.getYOnScreen(),
                        event.getClickCount(),
                        event.isPopupTrigger(), MouseEvent.NOBUTTON);

                tip = ((JComponent) component).getToolTipText(newEvent);

                if ((tip == null) && (component instanceof JLabel) && (component.getPreferredSize().width > cellRect.width)) {
                    final JLabel label = (JLabel) component;
                    tip = label.getText().isEmpty() ? null : label.getText();
                }
            }
        }

        if (tip == null) {
            tip = getToolTipText();
        }

        return StringUtils.emptyIfNull(tip);
    }

    /**
     * False whenever the installed sorter is not a MyTableRowSorter, including when there is no
     * sorter.
     */
    public boolean isSortable() {
        if (getRowSorter() instanceof MyTableRowSorter) {
            MyTableRowSorter myTableRowSorter = (MyTableRowSorter) getRowSorter();
            return myTableRowSorter.isSortable();
        }

        return false;
    }

    /**
     * Assumes the installed sorter is a MyTableRowSorter, which the constructor installs.
     */
    public void setSortable(boolean sortable) {
        ((MyTableRowSorter) getRowSorter()).setSortable(sortable);
    }

    /**
     * Returns -1 when nothing is selected, because getModelIndex passes -1 through.
     */
    public int getSelectedModelRow() {
        return getModelIndex(getSelectedViewRow());
    }

    public int getLeadSelectedModelRow() {
        return getModelIndex(getLeadSelectedViewRow());
    }

    /**
     * Converts the array returned by getSelectedViewRows in place, so the result has the same
     * length and order as the view selection.
     */
    public int[] getSelectedModelRows() {
        final int[] selectedViewRows = getSelectedViewRows();

        for (int i = 0; i < selectedViewRows.length; i++) {
            selectedViewRows[i] = getModelIndex(selectedViewRows[i]);
        }

        return selectedViewRows;
    }

    public int getSelectedViewRow() {
        return super.getSelectedRow();
    }

    public int getLeadSelectedViewRow() {
        return getViewSelectionModel().getLeadSelectionIndex();
    }

    public int[] getSelectedViewRows() {
        return super.getSelectedRows();
    }

    /**
     * getSelectedRow, getSelectionModel and getSelectedRows all stay in view coordinates. Callers
     * that need model rows must use the Model variants.
     */
    @Override
    public int getSelectedRow() {
        return getSelectedViewRow();
    }

    public ListSelectionModel getViewSelectionModel() {
        return super.getSelectionModel();
    }

    @Override
    public ListSelectionModel getSelectionModel() {
        return getViewSelectionModel();
    }

    @Override
    public int[] getSelectedRows() {
        return getSelectedViewRows();
    }

    public void setSelectedViewRow(int row) {
        getViewSelectionModel().setSelectionInterval(row, row);
    }

    /**
     * Converts a model row to its view position first. A row the sorter does not show maps to -1.
     */
    public void setSelectedModelRow(int row) {
        setSelectedViewRow(getViewIndex(row));
    }

    /**
     * -1 is passed through instead of reaching the sorter's conversion, so "no selection" stays -1
     * in both directions.
     */
    public int getViewIndex(int modelIndex) {
        return modelIndex == -1 ? -1 : convertRowIndexToView(modelIndex);
    }

    public int getModelIndex(int viewIndex) {
        return viewIndex == -1 ? -1 : convertRowIndexToModel(viewIndex);
    }

    public void addRowDragListener(RowDragListener listener) {
        listenerList.add(RowDragListener.class, listener);
    }

    public void removeRowDragListener(RowDragListener listener) {
        listenerList.remove(RowDragListener.class, listener);
    }

    private void fireRowDragged(int rowIndex, int rowDestinationIndex) {
        for (RowDragListener rowDragListener : listenerList.getListeners(RowDragListener.class)) {
            rowDragListener.rowDragged(rowIndex, rowDestinationIndex);
        }
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        // Each call registers the table with the state manager under a key built from the name,
        // for example "orders" gives "table.orders".
        MgTableStateManager.manage(this, "table." + name);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // Row height follows the font at 12 px above the font size, for example 12 pt gives 24 px.
        // setRowHeight then updates the row-number cells, and the row header width is recomputed
        // for the new font.
        int rowHeight = font.getSize() + 12;
        setRowHeight(rowHeight);
        if (rowHeader != null) {
            rowHeader.recalculateWidth();
        }
    }

    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (rowHeader != null) {
            // Keeps each row-number cell exactly one table row tall so numbers stay aligned with
            // their rows.
            rowHeader.setFixedCellHeight(getRowHeight());
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);

        // Column widths are fitted to content on each model change until the resizer reports
        // success once. After that the client property blocks further automatic resizing, so
        // widths the user set are kept.
        if (!Boolean.TRUE.equals(getClientProperty("ColumnWidthsInitialized"))) {
            if (TableColumnResizer.adjustColumnPreferredWidths(this)) {
                putClientProperty("ColumnWidthsInitialized", Boolean.TRUE);
            }
        }
    }

    /**
     * Sums the heights of the first rows rows, for example 10 rows of 24 px gives 240 px. Only the
     * height of the preferred viewport size is replaced; its width is kept.
     */
    public void setVisibleRowCount(int rows) {
        this.visibleRowCount = rows;

        int height = 0;

        for (int row = 0; row < rows; row++) {
            height += getRowHeight(row);
        }

        setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width, height));
    }

    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    /**
     * Rebuilds the menu from scratch, one checkbox per model column, each checked according to the
     * hiding column model. Above 25 columns, items go into submenus of 20. For example, 47 columns
     * give "1 - 20", "21 - 40" and "41 - 47".
     */
    private void fillColumnSelectionMenu() {
        if (columnSelectionMenu == null) {
            return;
        }

        if (getColumnModel() instanceof HidingTableColumnModel) {
            final HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) getColumnModel();

            columnSelectionMenu.removeAll();

            int columnCount = getModel().getColumnCount();
            final boolean splitIntoSubMenus = columnCount > 25;
            JMenu subMenu = null;

            for (int i = 0; i < columnCount; i++) {
                if (splitIntoSubMenus && (i % 20 == 0)) {
                    subMenu = new JMenu((i + 1) + " - " + Math.min(i + 20, columnCount));
                    columnSelectionMenu.add(subMenu);
                }

                JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(getModel().getColumnName(i));
                // Items are widened to at least MIN_COLUMN_SELECTION_MENU_WIDTH so short column
                // names still give a usable menu.
                menuItem.setPreferredSize(new Dimension(Math.max(menuItem.getPreferredSize().width, MIN_COLUMN_SELECTION_MENU_WIDTH), menuItem.getPreferredSize().height));
                menuItem.setState(hidingTableColumnModel.isColumnVisible(hidingTableColumnModel.getColumnByModelIndex(i)));
                menuItem.addActionListener(menuItemListener);

                if (splitIntoSubMenus) {
                    subMenu.add(menuItem);
                } else {
                    columnSelectionMenu.add(menuItem);
                }

            }
        }
    }

    /**
     * Runs when the table is placed in a scroll pane viewport. It creates the corner toggle button
     * and the column popup, and hooks right-click on the header to the same popup.
     */
    @Override
    protected void configureEnclosingScrollPane() {
        super.configureEnclosingScrollPane();

        toggleColumnSelectionButton = new JToggleButton();
        toggleColumnSelectionButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final JToggleButton button = (JToggleButton) e.getSource();
                if (button.isSelected()) {
                    // A click on the button while the popup is open first hides the popup, which
                    // records the time and deselects the button. The click then reselects the
                    // button. Inside the 200 ms window that reselection is undone instead of
                    // reopening the popup.
                    final boolean wasPopupJustClosedAutomaticlyByMouseClick = System.currentTimeMillis() < lastPopupMenuHideTimestamp + 200;
                    if (wasPopupJustClosedAutomaticlyByMouseClick) {
                        button.setSelected(false);
                    } else {
                        // A negative x places the popup so its right edge meets the button's left
                        // edge, below the button.
                        columnSelectionMenu.show(button, -columnSelectionMenu.getPreferredSize().width, button.getHeight());
                    }
                } else {
                    columnSelectionMenu.setVisible(false);
                }
            }
        });
        toggleColumnSelectionButton.setFocusable(false);
        toggleColumnSelectionButton.setVisible(columnSelectionEnabled);

        columnSelectionMenu = new JPopupMenu() {
            @Override
            public void setVisible(boolean visible) {
                if (visible) {
                    fillColumnSelectionMenu();
                }
                super.setVisible(visible);
                if (!visible) {
                    lastPopupMenuHideTimestamp = System.currentTimeMillis();
                    toggleColumnSelectionButton.setSelected(visible);
                }
            }
        };
        toggleColumnSelectionButton.setComponentPopupMenu(columnSelectionMenu);

        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (columnSelectionEnabled && (e.getButton() == MouseEvent.BUTTON3)) {
                    columnSelectionMenu.show((Component) e.getSource(), e.getX(), e.getY());
                }
            }
        });

        final JScrollPane scrollPane = MgWidgetUtils.getScrollPane(this);
        if (scrollPane != null) {
            // With the vertical bar always shown, the upper trailing corner that holds the toggle
            // button stays in place.
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setCorner(JScrollPane.UPPER_TRAILING_CORNER, toggleColumnSelectionButton);
            scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control pressed PAGE_UP"), "none");
            scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("control pressed PAGE_DOWN"), "none");
            scrollPane.setRowHeaderView(rowHeader);
            // Uses the default header renderer of a throwaway table to draw a "#" cell, so the
            // corner above the row numbers looks like a header cell.
            scrollPane.setCorner(JScrollPane.UPPER_LEADING_CORNER,
                    new JTable().getTableHeader().getDefaultRenderer().getTableCellRendererComponent(new JTable(), "#", false, false, 0, 0));

        }

        // Reapplied here because only now does the scroll pane's column header viewport exist to
        // be shown or hidden.
        setHeaderVisible(headerVisible);

    }

    /**
     * The row-number list is given the same selection model so its highlighted numbers follow the
     * table selection. The null check covers JTable's constructor calling this before the row
     * header exists.
     */
    @Override
    public void setSelectionModel(ListSelectionModel newModel) {
        super.setSelectionModel(newModel);
        if (rowHeader != null) {
            rowHeader.setSelectionModel(newModel);
        }
    }

    /**
     * Also read by the header's right-click handler, so turning it off blocks both ways of opening
     * the column popup.
     */
    public void setColumnSelectionEnabled(boolean enabled) {
        this.columnSelectionEnabled = enabled;

        if (toggleColumnSelectionButton != null) {
            toggleColumnSelectionButton.setVisible(enabled);
        }
    }

    public boolean isColumnSelectionEnabled() {
        return columnSelectionEnabled;
    }

    public String getDisplayedTextAt(int row, int col) {
        return getDisplayedTextAt(row, col, false);
    }

    public Object getObjectAt(int row, int col) {
        return getModel().getValueAt(convertRowIndexToModel(row), convertColumnIndexToModel(col));
    }

    /**
     * When colIsModelCol is true, only the value lookup treats col as a model index. The renderer
     * is still chosen with col as a view column. The text comes from the renderer component as
     * shown in the cell.
     */
    public String getDisplayedTextAt(int row, int col, boolean colIsModelCol) {
        final Object modelValue = getModel().getValueAt(convertRowIndexToModel(row), colIsModelCol ? col : convertColumnIndexToModel(col));
        final TableCellRenderer renderer = getCellRenderer(row, col);
        final Component rendererComponent = renderer.getTableCellRendererComponent(this, modelValue, false, false, row, col);

        return getTextFromComponent(rendererComponent, modelValue);
    }

    /**
     * Takes view coordinates. Values marked as not searchable contribute an empty string, so
     * search never matches them.
     */
    private String getSearchTextAt(final int row, final int col) {
        final Object modelValue = getModel().getValueAt(convertRowIndexToModel(row), convertColumnIndexToModel(col));

        if ((modelValue instanceof ConditionallySearchable) && !((ConditionallySearchable) modelValue).isSearchable()) {
            return "";
        }

        final TableCellRenderer renderer = getCellRenderer(row, col);
        final Component rendererComponent = renderer.getTableCellRendererComponent(this, modelValue, false, false, row, col);

        return getTextFromComponent(rendererComponent, modelValue);
    }

    /**
     * JLabel and JTextComponent are checked before Container because both are Containers. Other
     * containers join their children's texts recursively, each prefixed with a newline, so two
     * labels "a" and "b" give "\na\nb". Any other component falls back to String.valueOf on the
     * model value.
     */
    public static String getTextFromComponent(Component rendererComponent, Object modelValue) {
        if (rendererComponent instanceof JLabel) {
            final JLabel textComponent = (JLabel) rendererComponent;
            return textComponent.getText();
        } else if (rendererComponent instanceof JTextComponent) {
            final JTextComponent textComponent = (JTextComponent) rendererComponent;
            return textComponent.getText();
        } else if (rendererComponent instanceof TextComponent) {
            final TextComponent textComponent = (TextComponent) rendererComponent;
            return textComponent.getText();
        } else if (rendererComponent instanceof Container) {
            final Container container = (Container) rendererComponent;
            final StringBuilder stringBuilder = new StringBuilder();
            {
                for (Component component : container.getComponents()) {
                    stringBuilder.append("\n").append(getTextFromComponent(component, modelValue));
                }
            }
            return stringBuilder.toString();
        }

        return String.valueOf(modelValue);
    }

    public String getConfirmRowActionCommand() {
        return confirmRowActionCommand;
    }

    /**
     * The argument must not be null because it is trimmed. Blank or whitespace-only commands are
     * stored as null.
     */
    public void setConfirmRowActionCommand(String actionCommand) {
        confirmRowActionCommand = actionCommand.trim().length() == 0 ? null : actionCommand;
    }

    /**
     * Clears the hiding model through its flagged overloads until they report zero, then removes
     * columns through the standard interface. One column is then built per model column, and the
     * hiding model is told at the end that its columns were recreated.
     */
    @Override
    public void createDefaultColumnsFromModel() {
        if (getColumnModel() instanceof HidingTableColumnModel) {
            final HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) getColumnModel();
            while (hidingTableColumnModel.getColumnCount(false) > 0) {
                hidingTableColumnModel.removeColumn(hidingTableColumnModel.getColumn(0, false));
            }
        }

        TableModel m = getOriginalModel();

        if (m != null) {
            // Remove any current columns
            TableColumnModel cm = getColumnModel();
            while (cm.getColumnCount() > 0) {
                cm.removeColumn(cm.getColumn(0));
            }

            // Create new columns from the data model info
            for (int i = 0; i < m.getColumnCount(); i++) {
                // Each column asks the model for its renderer and editor on every call, so a
                // SuperTableModel's per-column providers take precedence over class defaults.
                PrivacyAwareTableColumn newColumn = new PrivacyAwareTableColumn(i) {

                    @Override
                    public void setWidth(int width) {
                        // Returns early when the width is unchanged, so super.setWidth does not
                        // run in that case.
                        if (getWidth() == width) {
                            return;
                        }

                        super.setWidth(width);
                    }

                    @Override
                    public TableCellRenderer getCellRenderer() {
                        final TableModel model = getOriginalModel();
                        if (model instanceof SuperTableModel) {
                            final SuperTableModel superTableModel = (SuperTableModel) model;
                            final int col = getModelIndex();
                            final TableCellRenderer renderer = superTableModel.getRenderer(col);
                            final Class<?> columnClass = model.getColumnClass(col);

                            // A Localized column with neither a provider renderer nor a renderer
                            // registered for its exact class gets the shared localized renderer.
                            // Otherwise the provider's renderer is returned even if null, and
                            // JTable then falls back to its default renderer for the column class.
                            if ((renderer == null) && (defaultRenderersByColumnClass.get(columnClass) == null) && (Localized.class.isAssignableFrom(columnClass))) {
                                return localizedTableCellRenderer;
                            }

                            return renderer;
                        }
                        return super.getCellRenderer();
                    }

                    @Override
                    public TableCellEditor getCellEditor() {
                        final TableModel model = getOriginalModel();

                        if (model instanceof SuperTableModel) {
                            final SuperTableModel superTableModel = (SuperTableModel) model;
                            final int col = getModelIndex();
                            // The provider's editor wins. Without one, the column's own editor is
                            // used, which lets JTable choose an editor by column class.
                            final TableCellEditor editor = superTableModel.getTableColumnProviders().get(col).getEditor();
                            if (editor == null) {
                                return super.getCellEditor();
                            } else {
                                return editor;
                            }
                        } else {
                            return super.getCellEditor();
                        }
                    }
                };
                if (m instanceof SuperTableModel) {
                    SuperTableModel superTableModel = (SuperTableModel) m;
                    TableColumnProvider tableColumnProvider = superTableModel.getTableColumnProviders().get(i);
                    if (tableColumnProvider instanceof AbstractTableColumnProvider) {
                        AbstractTableColumnProvider abstractTableColumnProvider = (AbstractTableColumnProvider) tableColumnProvider;
                        // Privacy marking comes from the column provider only when it is an
                        // AbstractTableColumnProvider. Other columns keep the column's default.
                        newColumn.setPrivacyRequired(abstractTableColumnProvider.isPrivacyProtected());
                    }
                }
                addColumn(newColumn);
            }
        }

        if (getColumnModel() instanceof HidingTableColumnModel) {
            final HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) getColumnModel();
            hidingTableColumnModel.columnsRecreated();
        }
    }

    @Override
    public TableCellEditor getCellEditor() {
        return super.getCellEditor();
    }

    public TableModel getOriginalModel() {
        return getModel();
    }

    /**
     * Scrolls vertically to the row using its first column's rectangle.
     */
    public void scrollToRow(int viewRowIndex) {
        scrollRectToVisible(getCellRect(viewRowIndex, 0, false));
    }

    public void setViewRowSelectionInterval(int index0, int index1) {
        super.setRowSelectionInterval(index0, index1);
        scrollToRow(index0);
    }

    public void setModelRowSelectionInterval(int index0, int index1) {
        clearSelection();
        addModelRowSelectionInterval(index0, index1);
    }

    public void addViewRowSelectionInterval(int index0, int index1) {
        super.addRowSelectionInterval(index0, index1);
    }

    /**
     * Each model row is converted and added on its own, because after sorting a contiguous model
     * range can map to scattered view rows. Rows not shown are skipped. For example, model rows 2
     * to 4 shown at view rows 7, 1 and 5 are all selected and the view scrolls to row 1. When
     * index1 is less than index0, nothing is selected.
     */
    public void addModelRowSelectionInterval(int index0, int index1) {
        int minSelectedIndex = Integer.MAX_VALUE;
        for (int i = 0; i < index1 + 1 - index0; i++) {
            int viewIndex = getViewIndex(index0 + i);
            if (viewIndex != -1) {
                super.addRowSelectionInterval(viewIndex, viewIndex);
                minSelectedIndex = Math.min(minSelectedIndex, viewIndex);
            }
        }

        if (minSelectedIndex != Integer.MAX_VALUE) {
            scrollToRow(minSelectedIndex);
        }
    }

    @Override
    public void addRowSelectionInterval(int index0, int index1) {
        addViewRowSelectionInterval(index0, index1);
    }

    @Override
    public void setRowSelectionInterval(int index0, int index1) {
        setViewRowSelectionInterval(index0, index1);
    }

    /**
     * Also works before the table is in a scroll pane: the value is stored and applied by
     * configureEnclosingScrollPane.
     */
    public void setHeaderVisible(boolean visible) {
        headerVisible = visible;

        final JScrollPane scrollPane = MgWidgetUtils.getScrollPane(this);
        if (scrollPane != null) {
            final JViewport columnHeader = scrollPane.getColumnHeader();
            if (columnHeader != null) {
                columnHeader.setVisible(visible);
            }
        }
    }

    public void setSelectionToggleAlwaysTrue(boolean selectionToggleAlwaysTrue) {
        this.selectionToggleAlwaysTrue = selectionToggleAlwaysTrue;
    }

    public void addTableSelectionChangeVetoer(TableSelectionChangeVetoer vetoer) {
        listenerList.add(TableSelectionChangeVetoer.class, vetoer);
    }

    public void removeTableSelectionChangeVetoer(TableSelectionChangeVetoer vetoer) {
        listenerList.remove(TableSelectionChangeVetoer.class, vetoer);
    }

    /**
     * Any registered vetoer returning false cancels the whole change, including keyboard and mouse
     * selection. Vetoers are asked in registration order until one refuses.
     */
    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        for (TableSelectionChangeVetoer selectionChangeVetoer : getListeners(TableSelectionChangeVetoer.class)) {
            if (!selectionChangeVetoer.canChangeSelection()) {
                return;
            }

        }
        super.changeSelection(rowIndex, columnIndex, selectionToggleAlwaysTrue ? true : toggle, extend);
    }

    public void showSearchDialog() {
        searchManager.showSearchDialog();
    }

    public void stopCellEditing() {
        if (isEditing()) {
            getCellEditor().stopCellEditing();
        }
    }

    /**
     * Empty sort keys return rows to model order.
     */
    public void clearSorting() {
        if (getRowSorter() != null) {
            getRowSorter().setSortKeys(Collections.emptyList());
        }
    }

    private class MyMenuItemActionListener implements ActionListener {

        /**
         * When this fires, the checkbox state has already been toggled by the click. If that click
         * unchecked the last checked item, the state is put back, so at least one column always
         * stays visible. Otherwise the column is looked up by the item's text, which is the model
         * column name, and its visibility is set to match.
         */
        public void actionPerformed(ActionEvent e) {
            getTableHeader().setDraggedColumn(null);

            JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) e.getSource();

            if ((!menuItem.getState()) && (getNumberOfCheckedCheckboxes() == 0)) {
                menuItem.setState(true);
            } else {
                final HidingTableColumnModel model = (HidingTableColumnModel) getColumnModel();
                final TableColumn column = model.getColumn(model.getColumnIndex(menuItem.getText(), false), false);
                model.setColumnVisible(column, menuItem.getState());
            }

        }

        private int getNumberOfCheckedCheckboxes() {
            return getNumberOfCheckedCheckboxes(columnSelectionMenu);
        }

        /**
         * Counts checked items recursively through submenus and the popup, so the
         * last-visible-column rule holds when columns are split into submenus.
         */
        private int getNumberOfCheckedCheckboxes(MenuElement menuElement) {
            if (menuElement instanceof JCheckBoxMenuItem) {
                final JCheckBoxMenuItem checkBoxMenuItem = (JCheckBoxMenuItem) menuElement;
                return checkBoxMenuItem.getState() ? 1 : 0;
            } else if (menuElement instanceof JMenu) {
                final JMenu menu = (JMenu) menuElement;
                int num = 0;
                for (int i = 0; i < menu.getItemCount(); i++) {
                    num += getNumberOfCheckedCheckboxes(menu.getItem(i));
                }
                return num;
            } else if (menuElement instanceof JPopupMenu) {
                final JPopupMenu menu = (JPopupMenu) menuElement;
                int num = 0;
                for (Component component : menu.getComponents()) {
                    if (component instanceof MenuElement) {
                        num += getNumberOfCheckedCheckboxes((MenuElement) component);
                    }
                }
                return num;
            }

            return 0;
        }

    }

    private class MyHidingTableColumnModel extends HidingTableColumnModel {

        /**
         * Runs on every visibility change, including ones not made through the menu. It updates
         * the matching checkbox so the menu state agrees with the model.
         */
        public void setColumnVisible(TableColumn column, boolean visible) {
            super.setColumnVisible(column, visible);

            if (columnSelectionMenu != null) {
                setColumnVisible(columnSelectionMenu, column, visible);
            }

        }

        private void setColumnVisible(MenuElement menuElement, TableColumn column, boolean visible) {
            if (menuElement instanceof JCheckBoxMenuItem) {
                final JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) menuElement;
                // Items are matched by text against the column header value. JTable.addColumn
                // fills the header value with the model column name when it is null, which is also
                // the text each menu item was built with.
                if ((menuItem.getText() != null) && menuItem.getText().equals(column.getHeaderValue())) {
                    menuItem.setState(visible);
                }
            } else if (menuElement instanceof JMenu) {
                final JMenu menu = (JMenu) menuElement;

                for (int i = 0; i < menu.getItemCount(); i++) {
                    setColumnVisible(menu.getItem(i), column, visible);
                }
            } else if (menuElement instanceof JPopupMenu) {
                final JPopupMenu menu = (JPopupMenu) menuElement;
                for (Component component : menu.getComponents()) {
                    if (component instanceof MenuElement) {
                        setColumnVisible((MenuElement) component, column, visible);
                    }
                }
            }

        }

    }

    /**
     * Beyond JTable's default sorter, it clears sorting on a third click and picks comparators by
     * column class. The sortable flag here is only reported through MgTable.isSortable.
     */
    public static class MyTableRowSorter extends TableRowSorter<TableModel> {

        private boolean sortable = false;

        public static final Comparator COMPARABLE_COMPARATOR = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) o1).compareTo(o2);
            }
        };
        public static final Comparator LEXICAL_COMPARATOR = new Comparator() {
            public int compare(Object o1, Object o2) {
                return o1.toString().compareToIgnoreCase(o2.toString());
            }
        };
        public static final Comparator LOCALIZED_COMPARATOR = new Comparator() {
            public int compare(Object o1, Object o2) {
                final Localized loc1 = (Localized) o1;
                final Localized loc2 = (Localized) o2;

                return StringUtils.compare(loc1.toLocalizedString(), loc2.toLocalizedString());
            }
        };

        public MyTableRowSorter(TableModel model) {
            super(model);
        }

        public boolean isSortable() {
            return sortable;
        }

        public void setSortable(boolean sortable) {
            this.sortable = sortable;
        }

        @Override
        public void toggleSortOrder(int column) {
            // A click on the primary sort column while it is descending clears all sort keys.
            // Repeated clicks therefore cycle ascending, descending, unsorted.
            if (isSortable(column) && !getSortKeys().isEmpty()) {
                final SortKey primarySortKey = getSortKeys().get(0);

                if ((primarySortKey.getColumn() == column) && (primarySortKey.getSortOrder() == SortOrder.DESCENDING)) {
                    setSortKeys(Collections.EMPTY_LIST);
                    return;
                }
            }

            super.toggleSortOrder(column);
        }

        /**
         * Only String columns, and types that are neither Comparable nor Localized, are compared
         * by toString. Non-String Comparable types and Localized types get their values as-is for
         * getComparator's comparators.
         */
        @Override
        protected boolean useToString(int column) {
            final Class columnType = getModel().getColumnClass(column);

            if (!columnType.equals(String.class)) {
                if (Comparable.class.isAssignableFrom(columnType)) {
                    return false;
                }
            }

            return !Localized.class.isAssignableFrom(columnType);
        }

        /**
         * Checked in order: a non-String Comparable type gets compareTo, so a type that is both
         * Comparable and Localized uses compareTo. Localized types compare their localized
         * strings. Everything else, including String, uses the international lexical comparator.
         */
        @Override
        public Comparator<?> getComparator(int column) {
            final Class columnType = getModel().getColumnClass(column);

            if (!columnType.equals(String.class)) {
                if (Comparable.class.isAssignableFrom(columnType)) {
                    return COMPARABLE_COMPARATOR;
                }
            }

            if (Localized.class.isAssignableFrom(columnType)) {
                return LOCALIZED_COMPARATOR;
            }

            return StringUtils.INTERNATIONAL_LEXICAL_COMPARATOR;
        }
    }


    /**
     * Items passed to and from the search manager are Integer view row indexes. The table's row
     * count bounds them, and null marks no further row.
     */
    public static class MgTableSearchable implements Searchable {

        private MgTable table;

        public MgTableSearchable(MgTable table) {
            this.table = table;
        }

        public JComponent getComponent() {
            return table;
        }

        public void decorateSearchDialog(SearchDialog searchDialog) {

        }

        public Object getCurrentItem() {
            return getCurrentRow();
        }

        public Object getNextItem(Object item, SearchDirection direction) {
            return direction == SearchDirection.NEXT ? getNextItem(item) : getPreviousItem(item);
        }

        /**
         * -1 when no row is selected.
         */
        protected int getCurrentRow() {
            return table.getSelectedViewRow();
        }

        public Object getNextItem(Object item) {
            return getNextRow(item);
        }

        protected Integer getNextRow(Object item) {
            int row = (Integer) item;
            return row + 1 < table.getRowCount() ? row + 1 : null;
        }

        public Object getPreviousItem(Object item) {
            return getPreviousRow(item);
        }

        protected Integer getPreviousRow(Object item) {
            int row = (Integer) item;
            // Null before the first row, mirroring getNextRow returning null after the last one.
            return row == 0 ? null : row - 1;
        }

        /**
         * Moves the selection to the found row in the currently selected column. The search text
         * and case flag do not affect which row is selected.
         */
        public void selectItem(Object item, String searchedText, boolean caseSensitive) {
            int row = (Integer) item;

            table.changeSelection(row, table.getSelectedColumn(), false, false);
        }

        public Object getFirstItem() {
            return getFirstRow();
        }

        protected Integer getFirstRow() {
            return table.getRowCount() == 0 ? null : 0;
        }

        public Object getLastItem() {
            return getLastRow();
        }

        protected Integer getLastRow() {
            return table.getRowCount() == 0 ? null : table.getRowCount() - 1;
        }

        public boolean isSameItem(Object item1, Object item2) {
            int row1 = (Integer) item1;
            int row2 = (Integer) item2;

            return row1 == row2;
        }

        /**
         * Returns one string per visible column in view order, as the cells are rendered.
         * Non-searchable values give empty strings, so the list length always equals the column
         * count.
         */
        public Collection<String> getTextsToSearch(Object item) {
            int row = (Integer) item;
            final List<String> strings = new ArrayList<String>();

            for (int col = 0; col < table.getColumnCount(); col++) {
                final String textInCell = table.getSearchTextAt(row, col);
                strings.add(textInCell);
            }

            return strings;
        }
    }

    public class RowNumberRowHeader extends TableRowHeader {

        /**
         * With showModelIndexes set, each row shows its model position plus one instead of its
         * view position plus one, so numbers follow the data rather than the sort.
         */
        public RowNumberRowHeader(boolean showModelIndexes) {
            super(new MyAbstractListModel(MgTable.this, showModelIndexes));

            setCellRenderer(new RowHeaderRenderer(MgTable.this));
            setSelectionModel(getViewSelectionModel());
            recalculateWidth();
            setFixedCellHeight(getRowHeight());
        }

        @Override
        protected void recalculateWidth() {
            // Fixed width that fits six digits in the table font plus 10 px of padding. It is
            // recomputed when setFont changes the font.
            int width = MgTable.this.getFontMetrics(MgTable.this.getFont()).stringWidth("123456") + 10;
            setFixedCellWidth(width);
        }

        public void setTableModel(TableModel tableModel) {
            ((MyAbstractListModel) getModel()).setTableModel(tableModel);
        }

        public void setShowModelIndexes(boolean showModelIndexes) {
            ((MyAbstractListModel) getModel()).showModelIndexes = showModelIndexes;
        }

    }

    public static abstract class TableRowHeader extends JList {

        public TableRowHeader(ListModel dataModel) {
            super(dataModel);
        }

        public abstract void setTableModel(TableModel tableModel);

        protected abstract void recalculateWidth();

    }

    /**
     * Presents the table's view row count as list elements. Every table model change fires a
     * whole-range refresh, index -1 to -1, so the list repaints after any insert, delete or
     * update.
     */
    private static class MyAbstractListModel extends AbstractListModel {

        private boolean showModelIndexes;
        private MgTable table;
        private TableModel tableModel;
        private TableModelListener tableModelListener;

        public MyAbstractListModel(MgTable table, boolean showModelIndexes) {
            this.table = table;
            this.showModelIndexes = showModelIndexes;
            this.tableModelListener = new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    fireContentsChanged(MyAbstractListModel.this, -1, -1);
                }
            };

            setTableModel(table.getModel());
        }

        public int getSize() {
            return table.getRowCount();
        }

        public Object getElementAt(int index) {
            // Numbers are 1-based. For example, view index 0 shows 1, or its model index plus one
            // when model indexes are shown.
            return 1 + (showModelIndexes ? table.convertRowIndexToModel(index) : index);
        }

        /**
         * The listener is removed from the old model before being added to the new one, so only
         * the current model triggers refreshes.
         */
        public void setTableModel(TableModel tableModel) {
            if (this.tableModel != null) {
                this.tableModel.removeTableModelListener(tableModelListener);
            }

            this.tableModel = tableModel;

            if (tableModel != null) {
                this.tableModel.addTableModelListener(tableModelListener);
            }
        }
    }

    /**
     * Draws each row number with the default header renderer of its own private JTable, so the
     * numbers look like column header cells. The selected state is passed through to that
     * renderer.
     */
    private class RowHeaderRenderer extends JLabel implements ListCellRenderer {

        private static final float FACTOR = 0.9f;
        private Color regularBackground, darkerBackground;
        private javax.swing.JTable table = new JTable();

        private RowHeaderRenderer(JTable table) {
            JTableHeader header = this.table.getTableHeader();

            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(CENTER);
            setForeground(header.getForeground());
            setBackground(header.getBackground());

            regularBackground = header.getBackground();
            // Each colour channel is scaled by FACTOR and truncated. For example, a channel of 238
            // becomes 214.
            darkerBackground = new Color((int) (regularBackground.getRed() * FACTOR), (int) (regularBackground.getGreen() * FACTOR),
                    (int) (regularBackground.getBlue() * FACTOR));

            setFont(header.getFont());
        }

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {

            return this.table.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(this.table, value, isSelected, false, index, 0);


        }
    }

}
