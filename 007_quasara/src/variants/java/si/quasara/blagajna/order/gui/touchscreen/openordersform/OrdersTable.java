/*
 * Shows sales orders or issued documents in a touch-friendly table with two-line cell renderers,
 * status icons and a running total of gross amounts. setMode picks the data source and the column
 * set, then refresh loads rows through SalesOrderDAO in a Hibernate session, either all at once or
 * for a single order id, and each load recomputes the total label. A repeating timer, started in
 * addNotify and stopped in removeNotify, re-renders the rows on the Swing event thread every 30
 * seconds. Double clicks and the edit-order key become ActionEvents sent to registered listeners,
 * and a checkbox switches the table between single and multiple selection.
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
import si.quasara.blagajna.common.workstation.data.ServicePointSelectionOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.DocumentAndNumber;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO.Mode;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.product.catalog.gui.ColorSquareIcon;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.JMultiFontLabel;
import si.quasara.common.gui.MgLineBorder;
import si.quasara.common.gui.MultiIconIcon;
import si.quasara.common.gui.mgwidget.FullScreenFrame;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.table.HidingTableColumnModel;
import si.quasara.common.gui.table.HidingTableColumnModelListener;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.common.util.TouchableSizeProvider;

/**
 * A JPanel holding the JSuperTable in the center and, below it, a strip with the
 * multiple-selection checkbox and the total label; no column providers are set until setMode is
 * called.
 */
public class OrdersTable extends JPanel {

	/**
	 * Created anew on every addNotify and cancelled in removeNotify, so it runs only while the
	 * panel is in a displayed hierarchy.
	 */
	private Timer timer;

	private MgLabel totalLabel;
	private JPanel multipleSelectionPanel;
	/**
	 * Decides both the query (orders or documents, the current user's or everyone's) and the
	 * columns; starts as the current user's open orders.
	 */
	private SalesOrderDAO.Mode mode = SalesOrderDAO.Mode.MY_OPEN_ORDERS;
	private JSuperTable table;
	private MgCheckBox multipleSelectionCheckbox;
	
	/**
	 * Kept as one shared instance so isTotalColumnVisible can look it up in the table's provider
	 * list and query its visibility; createColumns reuses it rather than building a new one.
	 */
	private final PropertyPathTableColumnProvider totalColumnProvider = new PropertyPathTableColumnProvider(I18n.i18n("OrdersTable.TotalColumnName", "Total"), Money.class, "grossTotal", new TotalRenderer());
	

	public OrdersTable() {
		setLayout(new BorderLayout(0, 0));

		table = createTable();
		add(table, BorderLayout.CENTER);
		
		createMultipleSelectionPanel();
		add(multipleSelectionPanel, BorderLayout.SOUTH);
	}

	/**
	 * Builds the bottom strip with the checkbox on the leading side and a bold total label on the
	 * trailing side, inset 150 pixels from the left.
	 */
	private void createMultipleSelectionPanel() {
		multipleSelectionPanel = new JPanel(new BorderLayout());
		multipleSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 150, 0, 5));
		multipleSelectionPanel.putClientProperty("MustRemainOpaque", true);

		multipleSelectionCheckbox = new MgCheckBox(I18n.widgetI18n("OrdersTable.MultipleSelectionCheckBox", "Select more than one order", "When this checkbox is selected, you can select\nmore than one order in the table above."));
		multipleSelectionPanel.add(multipleSelectionCheckbox, BorderLayout.LINE_START);
		
		totalLabel = new MgLabel();
		totalLabel.setFont(totalLabel.getFont().deriveFont(Font.BOLD));
		totalLabel.setBorder(new EmptyBorder(0, 0, 0, 10));
		multipleSelectionPanel.add(totalLabel, BorderLayout.LINE_END);
		
		multipleSelectionCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
				MgTable mgTable = table.getTable();
				// The view row selected before the switch is read first and selected again at the
				// end, so toggling the checkbox keeps the current selection.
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

	/**
	 * Builds the inner table with its row coloring, single selection, double-click and keyboard
	 * handling, and a listener that keeps the total label in step with the total column.
	 */
	private JSuperTable createTable() {
		JSuperTable table = new JSuperTable();
		table.setRowDecorator(new TableRowDecorator<PosOrderTableEntry>() {
			@Override public Color getRowTextColor(int rowIndex, PosOrderTableEntry rowData) {
				// Voided entries are drawn in the cancelled-row color; other rows get null,
				// leaving the color to the table.
				return rowData.isVoided() ? AdvantikConstants.CANCELLED_ROW_COLOR : null;
			}
		});
		// After a load nothing is selected until the user picks a row or refresh restores an
		// earlier selection.
		table.getTable().setFirstRowAutomaticallySelected(false);
		table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setName("OrdersTable");
		table.getTable().addMouseListener(new MyDoubleClickListener());
		// The EDIT_ORDER shortcut works whenever focus is inside the table and fires only when a
		// row is selected, so listeners can rely on getSelectedEntry returning an entry.
		table.getTable().registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getSelectedEntry() != null) {
					fireActionPerformed("OrderSelectedWithEnter");
				}
			}
		}, KeyboardShortcuts.EDIT_ORDER, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		table.getTable().addKeyListener(new KeyAdapter() {
			@Override public void keyPressed(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER && getSelectedEntry() != null) {
					fireActionPerformed("OrderSelectedWithEnter");
				}
			}
		});
		HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) table.getTable().getColumnModel();
		// Showing or hiding columns changes whether the total column is visible, so the total
		// label is shown or hidden to match.
		hidingTableColumnModel.addHidingTableColumnModelListener(new HidingTableColumnModelListener() {
			@Override
			public void columnVisibilityChanged() {
				updateTotalLabelVisibility(table);
			}
			@Override
			public void columnsChanged() {
			}
		});
		table.setToolTipText(I18n.i18n("OrdersTable.ToolTipText", "Shows a list of open (unprocessed) orders or issued documents."));
		return table;
	}

	private void updateTotalLabelVisibility(JSuperTable table) {
		totalLabel.setVisible(isTotalColumnVisible(table));
	}

	private boolean isTotalColumnVisible(JSuperTable table) {
		// totalColumnProvider may not have been added to the table yet, so isColumnVisible is only called if it is in the list
		return table.getTableColumnProviders().contains(totalColumnProvider) && table.isColumnVisible(totalColumnProvider);
	}

	@Override
	public void addNotify() {
		// super.addNotify runs first so the panel is attached before the refresh timer starts.
		super.addNotify();
		// A non-daemon timer thread; its first tick comes 30 seconds after the panel is added and
		// then one every 30 seconds.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The tick arrives on the timer thread, so the model update is posted to the event
				// queue, since Swing components must be updated on the event dispatch thread.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Marks all rows as updated without querying the database, so the
						// renderers run again and time-dependent output such as the today-or-date
						// timestamp format stays current.
						table.getSuperTableModel().elementsUpdated();
					}
				});
			}
		}, 30000, 30000);
	}

	@Override
	public void removeNotify() {
		// Every addNotify creates a new timer, so each one must be cancelled here before the panel
		// leaves the hierarchy.
		timer.cancel();
		super.removeNotify();
	}
	
	/**
	 * Setting the checkbox goes through the same item listener as a user click and switches the
	 * selection mode; Swing fires no item event when the state is already the same.
	 */
	public void setMultipleSelectionEnabled(boolean enabled) {
		multipleSelectionCheckbox.setSelected(enabled);
	}

	/**
	 * Builds the column list for a mode, passing null in the slot of a column that does not apply.
	 * Totals appear in either open-order mode or, in other modes, with
	 * VIEW_QUANTITIES_OF_PUBLISHED_DOCS, and in every case also need
	 * VIEW_OPEN_ORDERS_AMOUNT_COLUMN. Example: a document mode for a user holding only the
	 * amount-column privilege gets false from the first test, so no total column.
	 */
	private List<? extends TableColumnProvider> createColumns(SalesOrderDAO.Mode mode) {
		boolean isShowingTotals = mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS ||
								  mode == SalesOrderDAO.Mode.MY_OPEN_ORDERS ||
								  User.currentUser().hasPrivilege(Privilege.VIEW_QUANTITIES_OF_PUBLISHED_DOCS);
		isShowingTotals &= User.currentUser().hasPrivilege(Privilege.VIEW_OPEN_ORDERS_AMOUNT_COLUMN);
		// In a store the third column is titled 'Sales agent', otherwise 'Waiter'; only the title
		// changes.
		boolean isStore = OrganizationUnitSettings.getInstance().isStore();
		//noinspection unchecked
		return Arrays.asList(new PropertyPathTableColumnProvider("servicePoint", getServicePointColumnTitle(), String.class, "servicePoints", new ServicePointAndCustomerNameRenderer()),
							 mode.isShowingDocuments() ? new PropertyPathTableColumnProvider(I18n.i18n("OrdersTable.DocumentColumnName", "Document"), DocumentAndNumber.class, "documentAndNumber", new DocumentAndPaymentMethodRenderer()) : null,
							 new PropertyPathTableColumnProvider(
							 	isStore ? I18n.i18n("OrdersTable.SalesAgentTimeColumnName", "Sales agent") :
										  I18n.i18n("OrdersTable.WaiterTimeColumnName", "Waiter"),
										  Date.class, "salesAgentName", new SalesAgentAndTimestampRenderer()),
							 new CommentColumnProvider(),
							 isShowingTotals ? totalColumnProvider : null);
	}

	/**
	 * With service points available the column also shows the customer name, so its title has two
	 * lines.
	 */
	private String getServicePointColumnTitle() {
		if (isServicePointAvailable()) {
			return I18n.i18n("OrdersTable.ServicePointAndCustomerColumnName", "Customer\nService Point");
		}
		return I18n.i18n("OrdersTable.ServicePointColumnName", "Service Point");
	}

	/**
	 * Any selection option other than NOT_POSSIBLE counts as available.
	 */
	private boolean isServicePointAvailable() {
		ServicePointSelectionOption servicePointSelectionOption = OrganizationUnitSettings.getInstance().getServicePointSelectionOption();
		return !ServicePointSelectionOption.NOT_POSSIBLE.equals(servicePointSelectionOption);
	}

	/**
	 * Clears the modified-by-non-owner flag in its own session and transaction, then copies the
	 * change to the in-memory entry and redraws only that row. The entry is changed only after the
	 * commit, so if loading or committing throws, the row keeps its icon, and the session is
	 * closed either way.
	 */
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
	 * Reloads everything and keeps the current selection.
	 */
	public void refresh() {
		refresh(true);
	}
	
	/**
	 * Replaces the whole list model with a fresh query for the current mode; the selected entry is
	 * captured before the swap and passed to setSelectedItem after it.
	 */
	public void refresh(boolean keepSelection) {
		Session session = HibernateUtils.createSession();
		try {
			PosOrderTableEntry selectedEntry = null;
			if (keepSelection) {
				selectedEntry = getSelectedEntry();
			}
			table.setListModel(new MutableListModelListImpl<>(findTableEntries(null, session)));
			if (keepSelection) {
				setSelectedEntry(selectedEntry);
			}
			// The total is rebuilt from the new list on every refresh.
			recalculateTotal();
		} finally {
			session.close();
		}
	}

	/**
	 * Updates the rows of one order without reloading the rest. Rows with that order id are
	 * matched in turn with the freshly fetched entries: each is replaced by the next fetched
	 * entry, or removed once none are left. If no row matched, only the first fetched entry is
	 * appended. Example: one row for order 42 and an empty result removes the row; no row and one
	 * result appends it.
	 */
	public synchronized void refresh(Long orderId) {
		Session session = HibernateUtils.createSession();
		try {
			List<PosOrderTableEntry> tableEntries = findTableEntries(orderId, session);
			boolean done = false;
			for (int i = 0; i < table.getSuperTableModel().getRowCount(); i++) {
				PosOrderTableEntry tableEntry = (PosOrderTableEntry) table.getSuperTableModel().getObjectAt(i);
				if (tableEntry.getOrderId() == orderId) {
					if (tableEntries.isEmpty()) {
						table.getSuperTableModel().removeElementAt(i);
						// After a removal the following rows shift up by one, so the index steps
						// back to check the row now at i.
						i--;
					} else {
						PosOrderTableEntry updatedEntry = tableEntries.get(0);
						table.getSuperTableModel().replaceElementAt(i, updatedEntry);
						// Each fetched entry is used once, so a second row for the same order gets
						// the next fetched entry.
						tableEntries.remove(0);
					}
					done = true;
				}
			}
			
			if (!done && !tableEntries.isEmpty()) {
				table.getSuperTableModel().addElement(tableEntries.get(0));
			}
			
			recalculateTotal();
		} finally {
			session.close();
		}
	}

	/**
	 * refresh passes null as the order id when it wants the full list for the mode.
	 */
	private List<PosOrderTableEntry> findTableEntries(Long orderId, Session session) {
		return mode.isShowingDocuments() ? findDocuments(session, orderId) : findOrders(session, orderId);
	}

	/**
	 * Adds the gross total of every entry in the model, voided ones included since none is
	 * skipped. An empty table leaves the Sum without a value, which is shown as zero.
	 */
	private void recalculateTotal() {
		Sum<Money> total = new Sum<>();
		for (PosOrderTableEntry entry : (List<PosOrderTableEntry>) table.getSuperTableModel().getList()) {
			total.add(entry.getGrossTotal());
		}
		totalLabel.setText(I18n.i18n("OrdersTable.TotalLabel.Text", "Total: {0}", total.getValue() == null ? new Money(BigDecimal.ZERO) : total.getValue()));
	}

	/**
	 * In modes that show other users' orders no user is passed; otherwise the query is limited to
	 * the current user, and the third argument comes from the VAT change manager.
	 */
	private List<PosOrderTableEntry> findOrders(Session session, Long orderId) {
		User user = mode.isShowingOtherUsers() ? null : User.currentUser();
		return SalesOrderDAO.getInstance(session).findOrders(user, orderId, VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
	}

	/**
	 * Merges invoices, dispatch documents and special orders from one date interval computed by
	 * the DAO, then sorts the combined list by the entries' natural order so the three kinds
	 * interleave.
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
		return (PosOrderTableEntry) getSuperTable().getSelectedObject();
	}

	public List<PosOrderTableEntry> getSelectedEntries() {
		return getSuperTable().getSelectedObjects();
	}

	public boolean contains(PosOrderTableEntry tableEntry) {
		return table.contains(tableEntry);
	}

	/**
	 * True only when more than one row is selected, which the table allows only in
	 * multiple-selection mode.
	 */
	public boolean areMultipleDocumentsSelected() {
		return getSuperTable().getSelectedRowCount() > 1;
	}

	public JSuperTable getSuperTable() {
		return table;
	}

	/**
	 * Listeners are kept in the listenerList inherited from JComponent, under the ActionListener
	 * key.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Calls each listener synchronously on the calling thread with this panel as source; the
	 * command names the gesture, such as OrderSelectedWithEnter or OrderSelectedWithDoubleClick.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Detects double clicks from two left-button presses: the second must come less than 300 ms
	 * after the first and lie less than DRAG_THRESHOLD pixels away on both axes. Example: presses
	 * at 1000 ms and 1200 ms, 3 pixels apart, fire one event when the threshold is above 3.
	 */
	private class MyDoubleClickListener extends MouseAdapter {
		private Point lastMousePressedPoint;
		private long lastMousePressedTimestamp = 0;
		private final long DOUBLE_CLICK_TIME_THRESHOLD = 300;
		private final int DOUBLE_CLICK_MOVE_THRESHOLD = TouchScreenUtils.DRAG_THRESHOLD;

		@Override public void mousePressed(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			long time = System.currentTimeMillis();
			// The time test is evaluated first; on the first press the timestamp is still 0, so
			// the gap is far above 300 ms and the null lastMousePressedPoint is never read.
			if (time - lastMousePressedTimestamp < DOUBLE_CLICK_TIME_THRESHOLD &&
				Math.abs(e.getPoint().x - lastMousePressedPoint.x) < DOUBLE_CLICK_MOVE_THRESHOLD &&
				Math.abs(e.getPoint().y - lastMousePressedPoint.y) < DOUBLE_CLICK_MOVE_THRESHOLD) {
				fireActionPerformed("OrderSelectedWithDoubleClick");
			}
			// Every press becomes the new reference, so a quick third press pairs with the second
			// and fires again.
			lastMousePressedTimestamp = time;
			lastMousePressedPoint = e.getPoint();
		}
	}

	/**
	 * Status icons shown in the comment column; the declaration order INACTIVE, TRANSFER,
	 * MODIFIED_BY_NON_OWNER is the order RowStatusIcons compares by.
	 */
	private enum RowStatus {
		INACTIVE("Alarm Warning.png"),
		TRANSFER("User Group Home Refresh.png"),
		MODIFIED_BY_NON_OWNER("User Home Male Warning.png");

		private Icon icon;

		RowStatus(String iconName) {
			// Loaded once per constant from /icons32 on the classpath when the enum initializes.
			icon = new ImageIcon(getClass().getResource("/icons32/" + iconName));
		}

		public Icon getIcon() {
			return icon;
		}

		/**
		 * Maps a displayed icon back to its status by equals; an icon not owned by this enum
		 * throws IllegalArgumentException.
		 */
		public static RowStatus valueOf(Icon icon) {
			for (RowStatus status : RowStatus.values()) {
				if (status.getIcon().equals(icon)) {
					return status;
				}
			}
			throw new IllegalArgumentException();
		}
	}

	/**
	 * A composite icon built from row statuses, comparable so status sets can be ordered.
	 */
	private static class RowStatusIcons extends MultiIconIcon implements Comparable<RowStatusIcons> {
		public void addStatus(RowStatus status) {
			add(status.getIcon());
		}

		/**
		 * Compares by the status of the first icon only: empty sets sort after any non-empty set,
		 * otherwise the lower ordinal comes first. Example: a set starting with TRANSFER (1)
		 * against one starting with INACTIVE (0) gives 1, so it sorts after.
		 */
		@Override public int compareTo(RowStatusIcons o) {
			Icon myFirstIcon = getIcons().isEmpty() ? null : getIcons().get(0);
			Icon otherFirstIcon = o.getIcons().isEmpty() ? null : o.getIcons().get(0);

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
	 * Collects the statuses for one row, added in the order TRANSFER, MODIFIED_BY_NON_OWNER,
	 * INACTIVE, which fixes the first icon used by compareTo. TRANSFER shows both for the agent
	 * who owns an order under transfer and for the user it is going to.
	 */
	private RowStatusIcons getRowStatusIcons(PosOrderTableEntry entry) {
		RowStatusIcons icon = new RowStatusIcons();
		User currentUser = User.currentUser();
		boolean currentUserIsTransferringOrder = currentUser.getParty().getId() == entry.getSalesAgentPartyId() && entry.getTransferTargetUsername() != null;
		boolean currentUserIsTransferTargetUser = currentUser.getUsername().equals(entry.getTransferTargetUsername());
		if (currentUserIsTransferringOrder || currentUserIsTransferTargetUser) {
			icon.addStatus(RowStatus.TRANSFER);
		}
		// The modified flag is shown only to the sales agent who owns the order.
		if (entry.getSalesAgentPartyId() == User.currentUser().getParty().getId() && entry.isModifiedByNonOwner()) {
			icon.addStatus(RowStatus.MODIFIED_BY_NON_OWNER);
		}
		if (entry.isInactive()) {
			icon.addStatus(RowStatus.INACTIVE);
		}
		return icon;
	}
	
	private static class MyLabel extends JMultiFontLabel {
		private int preferredWidth;

		public MyLabel(int horizontalAlignment) {
			setOpaque(true);
			setVerticalAlignment(JLabel.TOP);
			setHorizontalAlignment(horizontalAlignment);
		}

		public void setPreferredWidth(int preferredWidth) {
			this.preferredWidth = preferredWidth;
		}

		public Dimension getOriginalPreferredSize() {
			return super.getPreferredSize();
		}

		/**
		 * Width comes only from setPreferredWidth and height is always the minimum touchable size,
		 * whatever the text; getOriginalPreferredSize still gives the size the label would compute
		 * itself.
		 */
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(preferredWidth, TouchableSizeProvider.getInstance().getMinTouchableSize());
		}
	}

	/**
	 * Base for the column renderers: one label instance is reused for all cells and filled by
	 * addTexts from the row's PosOrderTableEntry rather than from the cell value.
	 */
	private abstract class MyRenderer extends MyLabel implements TableCellRenderer {
		private Border DEFAULT_BORDER = BorderFactory.createCompoundBorder(new MgLineBorder(Color.LIGHT_GRAY, false, false, true, false), BorderFactory.createEmptyBorder(2, 2, 2, 2));
		private DefaultTableCellRenderer piggyRenderer = new DefaultTableCellRenderer();
		
		private MyRenderer() {
			super(SwingConstants.LEADING);
			setBorder(DEFAULT_BORDER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// A stock DefaultTableCellRenderer renders the same cell only to lend its
			// selection-aware background and foreground colors.
			JComponent piggyComponent = (JComponent) piggyRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setBackground(piggyComponent.getBackground());
			setForeground(piggyComponent.getForeground());
			// The view row is converted to a model row before lookup, so a sorted or filtered view
			// still gets the right entry.
			PosOrderTableEntry entry = (PosOrderTableEntry) OrdersTable.this.table.getSuperTableModel().getObjectAt(table.convertRowIndexToModel(row));
			addTexts(entry);
			return this;
		}

		protected abstract void addTexts(PosOrderTableEntry entry);
	}

	private class ServicePointAndCustomerNameRenderer extends MyRenderer {
		/**
		 * One reused square icon, recolored per row with the entry's display color.
		 */
		private ColorSquareIcon icon = new ColorSquareIcon(Color.BLACK, 36);

		private ServicePointAndCustomerNameRenderer() {
		}

		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			// Without service points the cell shows only the customer name on its first line.
			if (isServicePointAvailable()) {
				icon.setColor(entry.getDisplayColor());
				// No square is drawn when the entry has no service points.
				setIcon(entry.getServicePoints().isEmpty() ? null : icon);
				setText(0, entry.getServicePoints(), true, Font.BOLD, 1F * (float) FullScreenFrame.getWideScreenFontScalingRatio());
				setText(1, entry.getCustomerName(), true, Font.PLAIN, .8F);
			} else {
				setText(0, entry.getCustomerName(), true, Font.PLAIN, .8F);
			}
		}
	}

	private class StatusAndCommentRenderer extends MyRenderer {
		/**
		 * Read once when the renderer is created, so a change to the workstation setting shows
		 * only in a renderer built afterwards.
		 */
		private boolean showCustomerDetails = Workstation.currentWorkstation().isShowCustomerDetailsInOpenOrders();

		private StatusAndCommentRenderer() {
		}

		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			setIcon(getRowStatusIcons(entry));
			setText(0,
					showCustomerDetails ? buildCommentWithCustomerDetails(entry) : entry.getComment(),
					true, Font.PLAIN, .8F * (float) FullScreenFrame.getWideScreenFontScalingRatio());
		}

		/**
		 * Returns the plain comment when the entry has no address; otherwise joins comment,
		 * address line, city and additional line with commas. The city comes from the post record
		 * and is null when there is none.
		 */
		private String buildCommentWithCustomerDetails(PosOrderTableEntry entry) {
			String comment = entry.getComment();

			GeographicAddressFields address = entry.getGeographicAddress();
			if (address == null) {
				return comment;
			}

			String addressLine = address.getAddressLine();
			String additionalAddressLine = address.getAdditionalAddressLine();
			String city = address.getPost() == null ? null : address.getPost().getCity();
			return StringUtils.build(", ", comment, addressLine, city, additionalAddressLine);
		}
	}

	private class DocumentAndPaymentMethodRenderer extends MyRenderer {
		private DocumentAndPaymentMethodRenderer() {
		}

		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			// The first line is bold and scaled by the wide-screen ratio; the second line is drawn
			// at 80% size.
			setText(0, entry.getDocumentAndNumber().toString(), false, Font.BOLD, 1F * (float) FullScreenFrame.getWideScreenFontScalingRatio());
			setText(1, entry.getPaymentMethods(), false, Font.PLAIN, .8F);
		}
	}

	private class SalesAgentAndTimestampRenderer extends MyRenderer {
		private SalesAgentAndTimestampRenderer() {
		}

		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			setText(0, entry.getSalesAgentName(), false, Font.BOLD, 1F * (float) FullScreenFrame.getWideScreenFontScalingRatio());
			setText(1, formatTimestamp(entry.getTimestamp()), false, Font.PLAIN, .8F);
		}

		private String formatTimestamp(Date timestamp) {
			// Today's timestamps show just hour and minute; older ones show a short date and time.
			return I18n.i18n(timestamp, DateUtils.isToday(timestamp) ? DateFormatKey.HOUR_MINUTE : DateFormatKey.SHORT_DATETIME);
		}
	}
	
	private class TotalRenderer extends MyRenderer {
		private TotalRenderer() {
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Reuses the base rendering, then aligns the amount to the trailing edge, replacing
			// the leading alignment set in the constructor.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			label.setVerticalAlignment(JLabel.TOP);
			label.setHorizontalAlignment(JLabel.TRAILING);
			return label;
		}

		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			setText(0, entry.getGrossTotal().toLocalizedString(), false, Font.BOLD, 1F * (float) FullScreenFrame.getWideScreenFontScalingRatio());
		}
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * The field is set first because refresh reads it to choose between orders and documents. The
	 * selection is captured before the columns are replaced and set again after refresh, then an
	 * OrdersChanged event is forwarded through ForwardingActionListener.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
		PosOrderTableEntry selectedEntry = getSelectedEntry();
		table.setTableColumnProviders(createColumns(mode));
		updateTotalLabelVisibility(table);
		boolean isOpenOrdersMode = mode == Mode.ALL_OPEN_ORDERS || mode == Mode.MY_OPEN_ORDERS;
		multipleSelectionCheckbox.setVisible(isOpenOrdersMode);
		// The bottom strip stays visible in open-order modes, or in other modes when the total
		// column is visible and the user may see issued invoice totals; && binds tighter than ||.
		multipleSelectionPanel.setVisible(isOpenOrdersMode || isTotalColumnVisible(table) && User.currentUser().hasPrivilege(Privilege.VIEW_ISSUED_INVOICES_TOTALS_IN_POS));
		// Leaving the open-order modes unchecks the box, which through its item listener also
		// returns the table to single selection.
		if (!isOpenOrdersMode) {
			multipleSelectionCheckbox.setSelected(false);
		}
		refresh();
		setSelectedEntry(selectedEntry);
		ForwardingActionListener.forwardActionEvent(this, new ActionEvent(this, 0, "OrdersChanged"));
	}

	/**
	 * Comment column whose cell clicks act on the status icons.
	 */
	private class CommentColumnProvider extends PropertyPathTableColumnProvider {
		public CommentColumnProvider() {
			super("salesAgent", I18n.i18n("OrdersTable.CommentColumnName", "Comment"), String.class, "comment", new StatusAndCommentRenderer());
		}

		/**
		 * Finds the status icon, if any, under the click point. INACTIVE shows a warning naming
		 * the configured inactivity minutes, MODIFIED_BY_NON_OWNER clears the flag in the
		 * database, and a TRANSFER icon has no case, so clicking it does nothing.
		 */
		@Override public void cellClicked(int row, Object object, Point clickPoint) {
			RowStatusIcons icons = getRowStatusIcons((PosOrderTableEntry) object);
			if (icons == null) {
				return;
			}

			Icon icon = icons.getIconAt(clickPoint);
			if (icon == null) {
				return;
			}

			switch (RowStatus.valueOf(icon)) {
			case INACTIVE:
				//noinspection ResultOfMethodCallIgnored
				MgOptionPane.showMessageDialog(null, I18n.i18n("OrdersTable.OrderInactive.Message", "This order has been inactive for more than {0} minutes!", OrganizationUnitSettings.getInstance().getOrderHighlightMinutes()), I18n.i18n("OrdersTable.OrderInactive.Title", "Order inactive"), MgOptionPane.MessageType.WARNING_MESSAGE, icon);
				break;
			case MODIFIED_BY_NON_OWNER:
				removeModifiedByNonOwnerFlag((PosOrderTableEntry) object);
				break;
			}
		}
	}
}
