/*
 * Shows open sales orders or issued documents as rows of PosOrderTableEntry in a JSuperTable, with
 * a strip below holding a multiple-selection checkbox and a total label. setMode chooses the
 * columns and whether rows come from order or document queries, then refresh reloads every row
 * through SalesOrderDAO in a short-lived Hibernate session, while refresh(Long) patches the rows
 * of one order. Custom renderers draw two-line cells and status icons, and a click on an icon in
 * the comment column can show a warning or clear a database flag. Double-clicks and the edit-order
 * shortcut reach registered ActionListeners as action commands, and while the panel is displayed a
 * timer repaints the rows every 30 seconds.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.dao.DocumentAndNumber;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.gui.ColorSquareIcon;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.JMultiFontLabel;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.MultiIconIcon;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.gui.table.HidingTableColumnModelListener;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.Sum;
import si.quasara.common.util.TouchScreenUtils;

/**
 * Table which holds open orders or issued documents.
 */
public class OrdersTable extends JPanel {
    /**
     * Created in addNotify and cancelled in removeNotify; a fresh Timer is needed on every display
     * because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer;

    /**
     * Shows the sum of the gross totals of all rows, not only the selected ones, and is hidden
     * whenever the total column is hidden.
     */
    private MgLabel totalLabel;
    private JPanel multipleSelectionPanel;
    /**
     * Only setMode installs the column providers, so the table has no columns from this class
     * until setMode is called; refresh on its own loads rows for this default mode.
     */
    private SalesOrderDAO.Mode mode = SalesOrderDAO.Mode.MY_OPEN_ORDERS;
    private JSuperTable table;

    private MgCheckBox multipleSelectionCheckbox;

    /**
     * No rows are loaded here; setMode or refresh fills the table.
     */
    public OrdersTable() {
        setLayout(new BorderLayout(0, 0));

        table = createTable();
        add(table, BorderLayout.CENTER);

        createMultipleSelectionPanel();
        add(multipleSelectionPanel, BorderLayout.SOUTH);
    }

    private void createMultipleSelectionPanel() {
        multipleSelectionPanel = new JPanel(new BorderLayout());
        multipleSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        multipleSelectionPanel.putClientProperty("MustRemainOpaque", true);
        multipleSelectionCheckbox = new MgCheckBox(I18n.widgetI18n("OrdersTable.MultipleSelectionCheckBox", "Select more than one order",
            "When this checkbox is selected, you can select\nmore than one order in the table above."));
        multipleSelectionPanel.add(multipleSelectionCheckbox, BorderLayout.BEFORE_LINE_BEGINS);
        totalLabel = new MgLabel();
        totalLabel.setFont(totalLabel.getFont().deriveFont(Font.BOLD));
        totalLabel.setBorder(new EmptyBorder(0, 0, 0, 10));
        multipleSelectionPanel.add(totalLabel, BorderLayout.AFTER_LINE_ENDS);
        // Switches the table between single and multiple interval selection when the checkbox
        // changes, which also happens when setMultipleSelectionEnabled or setMode set the checkbox
        // from code.
        multipleSelectionCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
                // remember the selected row and restore it after changing the selection mode
                MgTable mgTable = table.getTable();
                // JTable.setSelectionMode clears the current selection, so the selected view row
                // is read first and reapplied afterwards; -1 means nothing was selected and
                // nothing is restored.
                int selectedViewRow = table.getSelectedViewRow();
                if (isSelected) {
                    mgTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                    mgTable.setSelectionToggleAlwaysTrue(true);
                } else {
                    table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    mgTable.setSelectionToggleAlwaysTrue(false);
                }

                if (selectedViewRow != -1) {
                    mgTable.setSelectedViewRow(selectedViewRow);
                }
            }
        });
    }

    private JSuperTable createTable() {
        final JSuperTable table = new JSuperTable();
        // Voided entries are drawn in the cancelled-row color; returning null leaves the text
        // color unchanged.
        table.setRowDecorator(new TableRowDecorator() {
            @Override
            public Color getRowTextColor(int rowIndex, Object rowData) {
                return ((PosOrderTableEntry) rowData).isVoided() ? AdvantikConstants.CANCELLED_ROW_COLOR : null;
            }
        });
        table.getTable().setFirstRowAutomaticallySelected(false);
        table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setName("OrdersTable");
        table.getTable().addMouseListener(new MyDoubleClickListener());
        // Fires "OrderSelectedWithEnter" for the edit-order shortcut while focus is anywhere
        // inside the table, but only when a row is selected.
        table.getTable().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (getSelectedEntry() != null) {
                    fireActionPerformed("OrderSelectedWithEnter");
                }
            }
        }, KeyboardShortcuts.EDIT_ORDER, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        table.getTable().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER && getSelectedEntry() != null) {
                    fireActionPerformed("OrderSelectedWithEnter");
                }
            }
        });
        // The cast requires the table's column model to be a HidingTableColumnModel. The listener
        // keeps the total label in step with the total column, and only touches the label while
        // the total provider is among the current columns, which createColumns decides per mode.
        HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) table.getTable().getColumnModel();
        hidingTableColumnModel.addHidingTableColumnModelListener(new HidingTableColumnModelListener() {
            @Override
            public void columnVisibilityChanged() {
                if (table.getTableColumnProviders().contains(totalColumnProvider)) {
                    totalLabel.setVisible(table.isColumnVisible(totalColumnProvider));
                }
            }

            @Override
            public void columnsChanged() {}
        });
        table.setToolTipText(I18n.i18n("OrdersTable.ToolTipText", "Shows a list of open (unprocessed) orders or issued documents."));
        return table;
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // repaint the rows every 30 seconds
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so the model notification is posted to the
                // Swing event thread; elementsUpdated makes the rows render again from the entries
                // already loaded, with no database access.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        table.getSuperTableModel().elementsUpdated();
                    }
                });
            }
        }, 30 * 1000, 30 * 1000);
    }

    @Override
    public void removeNotify() {
        // Relies on addNotify having run first to create the timer.
        timer.cancel();
        super.removeNotify();
    }

    /**
     * Selects or clears the multiple selection checkbox.
     */
    public void setMultipleSelectionEnabled(boolean enabled) {
        // An ItemListener fires only when the state really changes, so setting the current value
        // again leaves the selection mode alone.
        multipleSelectionCheckbox.setSelected(enabled);
    }

    /* Table Columns */

    private final PropertyPathTableColumnProvider totalColumnProvider = new PropertyPathTableColumnProvider(I18n.i18n("OrdersTable.TotalColumnName",
        "Total"), Money.class, "grossTotal", new TotalRenderer());

    /**
     * Builds the provider list for a mode; null entries stand for columns left out. Totals show in
     * both open-order modes, and in any other mode only for users with
     * VIEW_QUANTITIES_OF_PUBLISHED_DOCS. For example, a mode that does not show documents, for a
     * user without that privilege and not one of the open-order modes, gives service point, null,
     * waiter, comment, null.
     */
    private List<? extends TableColumnProvider> createColumns(SalesOrderDAO.Mode mode) {
        boolean isShowingTotals = mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS || mode == SalesOrderDAO.Mode.MY_OPEN_ORDERS
            || User.currentUser().hasPrivilege(Privilege.VIEW_QUANTITIES_OF_PUBLISHED_DOCS);

        // Only the header of the agent column depends on this: "Sales agent" in a store, "Waiter"
        // otherwise.
        final boolean isStore = OrganizationUnitSettings.getInstance().isStore();
        return Arrays.asList(
            // service point (table, CUSTOMER NAME)
            new PropertyPathTableColumnProvider("servicePoint", I18n.i18n("OrdersTable.ServicePointColumnName", "Service Point"), String.class,
                "servicePoints", new ServicePointAndCustomerNameRenderer()),
            // document
            mode.isShowingDocuments() ? new PropertyPathTableColumnProvider(I18n.i18n("OrdersTable.DocumentColumnName", "Document"),
                DocumentAndNumber.class, "documentAndNumber", new DocumentAndPaymentMethodRenderer()) : null,
            // waiter (TIMESTAMP)
            new PropertyPathTableColumnProvider(isStore ? I18n.i18n("OrdersTable.SalesAgentTimeColumnName", "Sales agent") : I18n.i18n(
                "OrdersTable.WaiterTimeColumnName", "Waiter"), Date.class, "salesAgentName", new SalesAgentAndTimestampRenderer()),
            // comment (flags)
            new CommentColumnProvider(),
            // total
            isShowingTotals ? totalColumnProvider : null);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Events
    // -----------------------------------------------------------------------------------------------------------------

    private class MyDoubleClickListener extends MouseAdapter {
        /**
         * Double-clicks are detected from two presses rather than from the click count, with
         * limits on both time and movement.
         */
        private Point lastMousePressedPoint;
        private long lastMousePressedTimestamp = 0;
        private final long DOUBLE_CLICK_TIME_THRESHOLD = 300; // ms
        private final int DOUBLE_CLICK_MOVE_THRESHOLD = TouchScreenUtils.DRAG_THRESHOLD; // px

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            long time = System.currentTimeMillis();
            // A press counts as the second of a pair when it comes less than 300 ms after the
            // previous one and moves less than DRAG_THRESHOLD pixels on both axes. On the first
            // press the timestamp is still 0, so the time test fails and the && stops before the
            // still-null previous point is dereferenced.
            if (time - lastMousePressedTimestamp < DOUBLE_CLICK_TIME_THRESHOLD
                && Math.abs(e.getPoint().x - lastMousePressedPoint.x) < DOUBLE_CLICK_MOVE_THRESHOLD
                && Math.abs(e.getPoint().y - lastMousePressedPoint.y) < DOUBLE_CLICK_MOVE_THRESHOLD) {
                fireActionPerformed("OrderSelectedWithDoubleClick");
            }
            // Every press becomes the new reference, so presses at 0, 200 and 400 ms in one place
            // fire the double-click action twice.
            lastMousePressedTimestamp = time;
            lastMousePressedPoint = e.getPoint();
        }
    }

    /**
     * Declaration order sets the ordinals that RowStatusIcons.compareTo sorts by (INACTIVE 0,
     * TRANSFER 1, MODIFIED_BY_NON_OWNER 2), so reordering the constants changes the sort order.
     * Each icon is loaded once from the classpath folder /icons32/.
     */
    private enum RowStatus {
        INACTIVE("Alarm Warning.png"),
        TRANSFER("User Group Home Refresh.png"),
        MODIFIED_BY_NON_OWNER("User Home Male Warning.png");

        private Icon icon;

        RowStatus(String iconName) {
            icon = new ImageIcon(getClass().getResource("/icons32/" + iconName));
        }

        public Icon getIcon() {
            return icon;
        }

        /**
         * Maps a displayed icon back to its status. ImageIcon does not override equals, so this
         * matches only the same instances that addStatus puts into RowStatusIcons, and any other
         * icon throws IllegalArgumentException.
         */
        public static RowStatus valueOf(Icon icon) {
            for (RowStatus status : values()) {
                if (status.getIcon().equals(icon)) {
                    return status;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * A multi icon icon which is ordered by the status of its first icon.
     */
    private static class RowStatusIcons extends MultiIconIcon implements Comparable<RowStatusIcons> {

        public void addStatus(RowStatus status) {
            add(status.getIcon());
        }

        /**
         * Rows without icons sort after rows with icons, and two rows with icons compare by the
         * ordinal of their first icon. Example: a row whose only status is INACTIVE (0) sorts
         * before a row whose icons start with TRANSFER (1), because 0 - 1 = -1.
         */
        @Override
        public int compareTo(RowStatusIcons o) {
            Icon myFirstIcon = getIcons().isEmpty() ? null : (Icon) getIcons().get(0);
            Icon otherFirstIcon = o.getIcons().isEmpty() ? null : (Icon) o.getIcons().get(0);
            if (myFirstIcon == null) {
                return otherFirstIcon == null ? 0 : 1;
            }
            if (otherFirstIcon == null) {
                return -1;
            }
            return RowStatus.valueOf(myFirstIcon).ordinal() - RowStatus.valueOf(otherFirstIcon).ordinal();
        }
    }

    /**
     * A new RowStatusIcons is built on every call, for each render and each click, from the entry
     * and the current user. The order of the addStatus calls sets both the left-to-right order of
     * the icons and the first icon used for sorting.
     */
    private RowStatusIcons getRowStatusIcons(PosOrderTableEntry entry) {
        RowStatusIcons icon = new RowStatusIcons();
        User currentUser = User.currentUser();
        // The transfer icon shows for the current user when they are the order's sales agent and a
        // transfer target is set, or when they are that target.
        boolean currentUserIsTransferingOrder =
            currentUser.getParty().getId() == entry.getSalesAgentPartyId() && entry.getTransferTargetUsername() != null;
        boolean currentUserIsTransferTargetUser = currentUser.getUsername().equals(entry.getTransferTargetUsername());
        if (currentUserIsTransferingOrder || currentUserIsTransferTargetUser) {
            icon.addStatus(RowStatus.TRANSFER);
        }
        // Only the order's own sales agent sees the modified-by-non-owner icon.
        if (entry.getSalesAgentPartyId() == User.currentUser().getParty().getId() && entry.isModifiedByNonOwner()) {
            icon.addStatus(RowStatus.MODIFIED_BY_NON_OWNER);
        }
        if (entry.isInactive()) {
            icon.addStatus(RowStatus.INACTIVE);
        }
        return icon;
    }

    /**
     * A multi font label whose preferred height is {@link TouchScreenUtils#MIN_TOUCHABLE_SIZE}.
     */
    private static class MyLabel extends JMultiFontLabel {
        /**
         * Stays 0 until setPreferredWidth is called, and getPreferredSize reports it as is.
         */
        private int preferredWidth;

        public MyLabel(int horizontalAlignment) {
            setOpaque(true);
            setVerticalAlignment(SwingConstants.TOP);
            setHorizontalAlignment(horizontalAlignment);
        }

        public void setPreferredWidth(int preferredWidth) {
            this.preferredWidth = preferredWidth;
        }

        /**
         * Exposes the label's natural size, which the getPreferredSize override below hides.
         */
        public Dimension getOriginalPreferredSize() {
            return super.getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize() {
            // The reported height is always MIN_TOUCHABLE_SIZE, whatever the text needs.
            return new Dimension(preferredWidth, TouchScreenUtils.MIN_TOUCHABLE_SIZE);
        }
    }

    /**
     * Base renderer which takes the colors of a default renderer and lets subclasses fill in the texts of the row's entry.
     */
    private abstract class MyRenderer extends MyLabel implements TableCellRenderer {
        /**
         * A light gray MgLineBorder with 2 pixels of empty padding inside it.
         */
        private Border DEFAULT_BORDER = BorderFactory.createCompoundBorder(new MgLineBorder(Color.LIGHT_GRAY, false, false, true, false),
            BorderFactory.createEmptyBorder(2, 2, 2, 2));

        /**
         * Used only to get the background and foreground colors the table would give this cell in
         * its current selection state; its component is never returned.
         */
        private DefaultTableCellRenderer piggyRenderer = new DefaultTableCellRenderer();

        private MyRenderer() {
            super(SwingConstants.LEADING);
            setBorder(DEFAULT_BORDER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JComponent piggyComponent = (JComponent) piggyRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setBackground(piggyComponent.getBackground());
            setForeground(piggyComponent.getForeground());

            // The whole entry is read from the model instead of using the cell value, which holds
            // one property only. The view row is converted to a model row because the view order
            // can differ from the model. Here table is the JTable argument, and
            // OrdersTable.this.table is the JSuperTable.
            PosOrderTableEntry entry =
                (PosOrderTableEntry) OrdersTable.this.table.getSuperTableModel().getObjectAt(table.convertRowIndexToModel(row));
            // One renderer instance paints every row, so each addTexts has to set every text slot
            // and icon it uses, or the previous row's content would show.
            addTexts(entry);
            return this;
        }

        protected abstract void addTexts(PosOrderTableEntry entry);
    }

    private class ServicePointAndCustomerNameRenderer extends MyRenderer {
        /**
         * One icon instance is recolored for each row just before that row is painted.
         */
        private ColorSquareIcon icon = new ColorSquareIcon(Color.BLACK, 36);

        private ServicePointAndCustomerNameRenderer() {
            super();
        }

        protected void addTexts(PosOrderTableEntry entry) {
            icon.setColor(entry.getDisplayColor());
            // The color square is shown only when the entry has service points, and is cleared
            // otherwise so that it does not carry over from the previous row.
            setIcon(entry.getServicePoints().isEmpty() ? null : icon);
            setText(0, entry.getServicePoints(), true, 1, 1.0f);
            setText(1, entry.getCustomerName(), true, 0, 0.8f);
        }
    }

    private class StatusAndCommentRenderer extends MyRenderer {

        private StatusAndCommentRenderer() {
            super();
        }

        protected void addTexts(PosOrderTableEntry entry) {
            setIcon(getRowStatusIcons(entry));
            setText(0, entry.getComment(), true, 0, 0.8f);
        }
    }

    private class DocumentAndPaymentMethodRenderer extends MyRenderer {

        private DocumentAndPaymentMethodRenderer() {
            super();
        }

        protected void addTexts(PosOrderTableEntry entry) {
            // The document column exists only in modes that show documents (see createColumns),
            // where rows come from findDocuments.
            setText(0, entry.getDocumentAndNumber().toString(), false, 1, 1.0f);
            setText(1, entry.getPaymentMethods(), false, 0, 0.8f);
        }
    }

    private class SalesAgentAndTimestampRenderer extends MyRenderer {

        private SalesAgentAndTimestampRenderer() {
            super();
        }

        protected void addTexts(PosOrderTableEntry entry) {
            setText(0, entry.getSalesAgentName(), false, 1, 1.0f);
            setText(1, formatTimestamp(entry.getTimestamp()), false, 0, 0.8f);
        }

        /**
         * Today's timestamps show hours and minutes only, older ones a short date and time; the
         * 30-second repaint lets rows from yesterday switch format after midnight.
         */
        private String formatTimestamp(Date timestamp) {
            return I18n.i18n(timestamp, DateUtils.isToday(timestamp) ? DateFormatKey.HOUR_MINUTE : DateFormatKey.SHORT_DATETIME);
        }
    }

    private static class TotalRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Takes the default label, which shows the cell value's string form, and only makes it
            // bold, top-aligned and right-aligned (trailing).
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            label.setVerticalAlignment(SwingConstants.TOP);
            label.setHorizontalAlignment(SwingConstants.TRAILING);
            return label;
        }
    }

    /* refresh */

    private void removeModifiedByNonOwnerFlag(PosOrderTableEntry tableEntry) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            SalesOrder salesOrder = (SalesOrder) SalesOrderDAO.getInstance(session).findById(tableEntry.getOrderId(), false);
            salesOrder.setModifiedByNonOwner(false);
            session.save(salesOrder);
            tx.commit();

            tableEntry.setModifiedByNonOwner(false);
            table.getSuperTableModel().elementUpdated(tableEntry);
        } finally {
            session.close();
        }
    }

    /**
     * Rebuilds the table rows, keeping the selected entry selected.
     */
    public void refresh() {
        refresh(true);
    }

    /**
     * The selected entry is read before the list model is replaced and passed to setSelectedEntry
     * afterwards, which may be null when nothing was selected. Whether it is reselected depends on
     * how JSuperTable matches the old object against the newly loaded entries.
     */
    public void refresh(boolean keepSelection) {
        Session session = HibernateUtils.createSession();
        try {
            // prepare
            PosOrderTableEntry selectedEntry = null;
            if (keepSelection) {
                selectedEntry = getSelectedEntry();
            }

            // A null order id loads every row for the current mode.
            table.setListModel(new MutableListModelListImpl<PosOrderTableEntry>(findTableEntries(null, session)));
            if (keepSelection) {
                setSelectedEntry(selectedEntry);
            }

            recalculateTotal();
        } finally {
            session.close();
        }
    }

    /** Adds the given order to the list, updates its existing row or removes the row if the order is no longer found. */
    public void refresh(Long orderId) {
        Session session = HibernateUtils.createSession();
        try {
            List<PosOrderTableEntry> tableEntries = findTableEntries(orderId, session);
            boolean done = false;
            for (int i = 0; i < table.getSuperTableModel().getRowCount(); i++) {
                PosOrderTableEntry tableEntry = (PosOrderTableEntry) table.getSuperTableModel().getObjectAt(i);
                if (tableEntry.getOrderId() == orderId) {
                    if (tableEntries.isEmpty()) {
                        table.getSuperTableModel().removeElementAt(i);
                        // Removing shifts the next row into index i, so i is stepped back to avoid
                        // skipping it.
                        i--;
                    } else {
                        PosOrderTableEntry updatedEntry = tableEntries.get(0);
                        table.getSuperTableModel().replaceElementAt(i, updatedEntry);
                        tableEntries.remove(0);
                    }
                    done = true;
                }
            }
            // When no row matched, only the first fetched entry is appended, at the end of the
            // list.
            if (!done && !tableEntries.isEmpty()) {
                table.getSuperTableModel().addElement(tableEntries.get(0));
            }
            recalculateTotal();
        } finally {
            session.close();
        }
    }

    private List<PosOrderTableEntry> findTableEntries(Long orderId, Session session) {
        // Documents or orders are chosen by the current mode; a null orderId means no single-order
        // filter is passed.
        return mode.isShowingDocuments() ? findDocuments(session, orderId) : findOrders(session, orderId);
    }

    private void recalculateTotal() {
        Sum<Money> total = new Sum<Money>();
        // Sums the gross totals of all rows in the model, not the selection.
        for (PosOrderTableEntry entry : table.<PosOrderTableEntry> getSuperTableModel().getList()) {
            total.add(entry.getGrossTotal());
        }
        // An empty table leaves the Sum without a value, so zero Money is shown instead.
        totalLabel.setText(I18n.i18n("OrdersTable.TotalLabel.Text", "Total: {0}", total.getValue() == null ? new Money(BigDecimal.ZERO) : total.getValue()));
    }

    private List<PosOrderTableEntry> findOrders(Session session, Long orderId) {
        // Passes null instead of the current user when the mode shows other users' orders; the
        // last argument comes from VatChangeManager.
        User user = mode.isShowingOtherUsers() ? null : User.currentUser();
        return SalesOrderDAO.getInstance(session).findOrders(user, orderId, VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
    }

    /**
     * Runs three queries, for invoices, dispatch documents and special orders, with one shared
     * date interval and the same mode. The results are joined into one list and sorted by the
     * entries' natural order.
     */
    private List<PosOrderTableEntry> findDocuments(Session session, Long orderId) {
        SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
        DateTimeInterval dateInterval = dao.createSearchDateInterval();
        List<PosOrderTableEntry> list = dao.findInvoices(orderId, getMode(), dateInterval);
        list.addAll(dao.findDispatchDocuments(orderId, getMode(), dateInterval));
        list.addAll(dao.findSpecialOrders(orderId, getMode(), dateInterval));
        Collections.sort(list);
        return list;
    }

    public void setSelectedEntry(PosOrderTableEntry entry) {
        table.setSelectedItem(entry);
    }

    public PosOrderTableEntry getSelectedEntry() {
        return table.getSelectedObject();
    }

    public List<PosOrderTableEntry> getSelectedEntries() {
        return table.getSelectedObjects();
    }

    public boolean contains(PosOrderTableEntry tableEntry) {
        return table.contains(tableEntry);
    }

    /**
     * True only when more than one row is selected, whatever kind of rows they are.
     */
    public boolean areMultipleDocumentsSelected() {
        return getSuperTable().getSelectedRowCount() > 1;
    }

    /* table and listeners */

    public JSuperTable getSuperTable() {
        return table;
    }

    public void addActionListener(ActionListener actionListener) {
        // Listeners go into the listenerList that JComponent provides, next to Swing's own
        // listeners.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Called with "OrderSelectedWithEnter" or "OrderSelectedWithDoubleClick", and every
     * ActionListener is called on the calling thread before this returns.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * @return The order mode selected for the table.
     */
    public SalesOrderDAO.Mode getMode() {
        return mode;
    }

    /**
     * Stores the mode, replaces the columns, shows the multiple-selection strip only for the
     * open-order modes and reloads the rows. The mode is set first because createColumns and the
     * queries inside refresh read it.
     */
    public void setMode(SalesOrderDAO.Mode mode) {
        this.mode = mode;
        // Read before the columns are replaced so that it can be applied again after the reload.
        PosOrderTableEntry selectedEntry = getSelectedEntry();
        table.setTableColumnProviders(createColumns(mode));

        if (mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS || mode == SalesOrderDAO.Mode.MY_OPEN_ORDERS) {
            multipleSelectionPanel.setVisible(true);
        } else {
            multipleSelectionPanel.setVisible(false);
            // Unchecking the box makes its item listener switch the table back to single
            // selection.
            multipleSelectionCheckbox.setSelected(false);
        }

        refresh();
        setSelectedEntry(selectedEntry);
        // "OrdersChanged" is sent through ForwardingActionListener, not through this panel's own
        // fireActionPerformed listeners.
        ForwardingActionListener.forwardActionEvent(this, new ActionEvent(this, 0, "OrdersChanged"));
    }

    /**
     * Draws the status icons and comment, and reacts to clicks on a single status icon.
     */
    private class CommentColumnProvider extends PropertyPathTableColumnProvider {
        public CommentColumnProvider() {
            super("salesAgent", I18n.i18n("OrdersTable.CommentColumnName", "Comment"), String.class, "comment", new StatusAndCommentRenderer());
        }

        @Override
        public void cellClicked(int row, Object object, Point clickPoint) {
            // The rebuilt icons hold the same shared RowStatus icon instances, so the icon under
            // the click can be mapped back with RowStatus.valueOf.
            RowStatusIcons icons = getRowStatusIcons((PosOrderTableEntry) object);
            if (icons == null)
                return;
            Icon icon = icons.getIconAt(clickPoint);
            if (icon == null)
                return;
            switch (RowStatus.valueOf(icon)) {
            case INACTIVE:
                // Warns that the order has been inactive for more than the configured highlight
                // minutes, using the clicked icon in the dialog.
                MgOptionPane.showMessageDialog(null, I18n.i18n("OrdersTable.OrderInactive.Message", "This order has been inactive for more than {0} minutes!",
                        OrganizationUnitSettings.getInstance().getOrderHighlightMinutes()),
                        I18n.i18n("OrdersTable.OrderInactive.Title", "Order inactive"), MgOptionPane.MessageType.WARNING_MESSAGE, icon);
                break;
            case MODIFIED_BY_NON_OWNER:
                // Clicking this icon clears the flag in the database and in the row, so the icon
                // disappears when the row is painted again.
                removeModifiedByNonOwnerFlag((PosOrderTableEntry) object);
                break;
            case TRANSFER:
                break;
            }
        }
    }
}
