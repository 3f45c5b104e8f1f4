/*
 * Shows a touchscreen table of sales orders or issued documents and keeps it filled from the
 * database according to the current SalesOrderDAO.Mode. setMode rebuilds the columns, sets which
 * bottom-panel widgets are visible and reloads the rows. The refresh methods either reload every
 * row or patch the rows of a single order, and each ends by recalculating the total label. Each
 * column's cells are drawn by a custom renderer that stacks one or two text lines, plus status
 * icons that can be clicked. Registered ActionListeners hear about double taps and Enter, and a
 * timer re-renders the rows every 30 seconds while the panel is displayed.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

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
import si.quasara.blagajna.common.cashregister.wolt.WoltServicePointProvider;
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
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.product.catalog.gui.ColorSquareIcon;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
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

public class OrdersTable extends JPanel {
	
	/**
	 * Orders rows by the entries' own sort order and falls back to their natural order when that
	 * ties, so rows with equal sort order still get a stable relative position.
	 */
	public static final Comparator<PosOrderTableEntry> MY_POS_ORDER_TABLE_ENTRY_COMPARATOR = (o1, o2) -> {
		int result = o1.compareToUsingSortOrder(o2);
		if (result == 0) {
			return o1.compareTo(o2);
		}
		else {
			return result;
		}
	};
	
	/**
	 * Created in addNotify and cancelled in removeNotify. A cancelled java.util.Timer cannot be
	 * scheduled again, so each attach needs a fresh instance.
	 */
	private Timer timer;
	
	private MgLabel totalLabel;
	private JPanel multipleSelectionPanel;
	/**
	 * Starts in the current user's open orders. Every data query and column layout reads this
	 * field, and setMode is the one place that changes it and also rebuilds the columns to match.
	 */
	private SalesOrderDAO.Mode mode = SalesOrderDAO.Mode.MY_OPEN_ORDERS;
	private JSuperTable table;
	private MgCheckBox multipleSelectionCheckbox;
	
	/**
	 * Kept as a single shared instance so that isTotalColumnVisible can look it up among the
	 * table's current column providers after createColumns has placed it there.
	 */
	private final PropertyPathTableColumnProvider totalColumnProvider = new PropertyPathTableColumnProvider(I18n.i18n
			("OrdersTable.TotalColumnName", "Total"), Money.class, "grossTotal", new TotalRenderer());
	
	public OrdersTable() {
		setLayout(new BorderLayout(0, 0));
		table = createTable();
		add(table, BorderLayout.CENTER);
		createMultipleSelectionPanel();
		add(multipleSelectionPanel, BorderLayout.SOUTH);
	}
	
	private void createMultipleSelectionPanel() {
		multipleSelectionPanel = new JPanel(new BorderLayout());
		// The large left inset indents the checkbox. The opaque client property goes together with
		// setVisible in setMode, which hides the whole strip when it has nothing to show.
		multipleSelectionPanel.setBorder(BorderFactory.createEmptyBorder(0, 150, 0, 5));
		multipleSelectionPanel.putClientProperty("MustRemainOpaque", true);
		// On screens wider than 1024 pixels the long label key is used, and on other screens the
		// short key. Both keys have the same default text, so any difference comes from the
		// translations.
		multipleSelectionCheckbox = Toolkit.getDefaultToolkit().getScreenSize().width > 1024?
				new MgCheckBox(I18n.widgetI18n
						("OrdersTable.MultipleSelectionCheckBox", "Select more than one order",
								"When this checkbox is selected, you can select\nmore than one order in the table " +
										"above.")):
				new MgCheckBox(I18n.widgetI18n
						("OrdersTable.MultipleSelectionCheckBoxShort", "Select more than one order",
								"When this checkbox is selected, you can select\nmore than one order in the table " +
										"above."));
		multipleSelectionPanel.add(multipleSelectionCheckbox, BorderLayout.BEFORE_LINE_BEGINS);
		totalLabel = new MgLabel();
		totalLabel.setFont(totalLabel.getFont().deriveFont(Font.BOLD));
		totalLabel.setBorder(new EmptyBorder(0, 0, 0, 10));
		multipleSelectionPanel.add(totalLabel, BorderLayout.AFTER_LINE_ENDS);
		// Switches between single selection and multiple-interval selection. The selected view row
		// is captured first and put back afterwards, so the current row is still selected after
		// the mode change.
		multipleSelectionCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
				MgTable mgTable = table.getTable();
				int selectedViewRow = table.getSelectedViewRow();
				if (isSelected) {
					mgTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
					// Toggle behaviour is turned on for multiple selection and turned off again in
					// single-selection mode.
					mgTable.setSelectionToggleAlwaysTrue(true);
				}
				else {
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
		JSuperTable table = new JSuperTable();
		// Voided entries are drawn in the cancelled-row colour. Returning null leaves the table's
		// normal text colour.
		table.setRowDecorator(new TableRowDecorator() {
			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				return ((PosOrderTableEntry) rowData).isVoided()? AdvantikConstants.CANCELLED_ROW_COLOR : null;
			}
		});
		// Nothing is preselected after a load, so an Enter or double tap only acts on a row the
		// user picked or that refresh restored.
		table.getTable().setFirstRowAutomaticallySelected(false);
		table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setName("OrdersTable");
		table.getTable().addMouseListener(new MyDoubleClickListener());
		// The edit-order shortcut is active while focus is anywhere inside the table. It fires
		// only when a row is selected, so listeners can rely on getSelectedEntry being non-null.
		table.getTable().registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getSelectedEntry() != null) {
					fireActionPerformed("OrderSelectedWithEnter");
				}
			}
		}, KeyboardShortcuts.EDIT_ORDER, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		table.getTable().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER && getSelectedEntry() !=
						null) {
					fireActionPerformed("OrderSelectedWithEnter");
				}
			}
		});
		// Whenever the user shows or hides columns, the bold total label follows the visibility of
		// the total column.
		HidingTableColumnModel hidingTableColumnModel = (HidingTableColumnModel) table.getTable().getColumnModel();
		hidingTableColumnModel.addHidingTableColumnModelListener(new HidingTableColumnModelListener() {
			@Override
			public void columnsChanged() {
			}
			
			@Override
			public void columnVisibilityChanged() {
				updateTotalLabelVisibility(table);
			}
		});
		table.setToolTipText(I18n.i18n("OrdersTable.ToolTipText",
				"Shows a list of open (unprocessed) orders or issued documents."));
		return table;
	}
	
	private void updateTotalLabelVisibility(JSuperTable table) {
		totalLabel.setVisible(isTotalColumnVisible(table));
	}
	
	/**
	 * The total column counts as visible only if this mode's createColumns included it and the
	 * user has not hidden it.
	 */
	private boolean isTotalColumnVisible(JSuperTable table) {
		return table.getTableColumnProviders().contains(totalColumnProvider) && table.isColumnVisible
				(totalColumnProvider);
	}
	
	/**
	 * Once the panel is displayed, a non-daemon timer waits 30 s and then fires every 30 s. The
	 * model update is posted to the Swing event thread because the timer thread must not touch the
	 * table. This lets time-dependent cells such as inactivity icons and timestamps redraw without
	 * a reload.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						table.getSuperTableModel().elementsUpdated();
					}
				});
			}
		}, 30000, 30000);
	}
	
	@Override
	public void removeNotify() {
		// Stops the periodic updates when the panel leaves the hierarchy. Without this call the
		// non-daemon timer thread would keep running.
		timer.cancel();
		super.removeNotify();
	}
	
	/**
	 * Toggles the checkbox, which in turn changes the selection mode through its item listener.
	 */
	public void setMultipleSelectionEnabled(boolean enabled) {
		multipleSelectionCheckbox.setSelected(enabled);
	}
	
	private List<? extends TableColumnProvider> createColumns(SalesOrderDAO.Mode mode) {
		// Totals are shown in the three open-order modes. In any other mode they are shown only
		// with the published-documents quantity privilege. In every case the open-orders amount
		// privilege is also needed. For example, a user in a document mode who has the amount
		// privilege but lacks the quantity privilege gets no total column.
		boolean isShowingTotals = (mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS || mode == SalesOrderDAO
				.Mode.MY_OPEN_ORDERS || mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS_ON_RESERVATION_UNITS ||
				User.currentUser().hasPrivilege(Privilege.VIEW_QUANTITIES_OF_PUBLISHED_DOCS));
		isShowingTotals &= User.currentUser().hasPrivilege(Privilege.VIEW_OPEN_ORDERS_AMOUNT_COLUMN);
		boolean isStore = OrganizationUnitSettings.getInstance().isStore();
		// The document slot is null unless the mode shows documents, and the total slot is null
		// unless isShowingTotals is true. Apart from those, the list is service point, sales
		// agent/time, and comment.
		return Arrays.asList(
			new PropertyPathTableColumnProvider(
				"servicePoint",
					getServicePointColumnTitle(),
				String.class, "servicePoints", new ServicePointAndCustomerNameRenderer()),
			mode.isShowingDocuments()? new
				PropertyPathTableColumnProvider(I18n.i18n("OrdersTable.DocumentColumnName", "Document"),
				DocumentAndNumber.class, "documentAndNumber", new DocumentAndPaymentMethodRenderer()) : null,
				new PropertyPathTableColumnProvider(
					null,
					isStore? I18n.i18n("OrdersTable.SalesAgentTimeColumnName", "Sales agent"):
							I18n.i18n("OrdersTable.WaiterTimeColumnName", "Waiter"),
					Date.class,
					"timestamp", new SalesAgentAndTimestampRenderer()),
				new CommentColumnProvider(),
				isShowingTotals? totalColumnProvider : null);
	}
	
	/**
	 * The two-line title that names the customer is used when service points can be selected,
	 * which matches the two-line cell drawn by ServicePointAndCustomerNameRenderer.
	 */
	private String getServicePointColumnTitle() {
		if (isServicePointAvailable()) {
			return I18n.i18n("OrdersTable.ServicePointAndCustomerColumnName", "Customer\nService Point");
		}
		else {
			return I18n.i18n("OrdersTable.ServicePointColumnName", "Service Point");
		}
	}
	
	private boolean isServicePointAvailable() {
		ServicePointSelectionOption servicePointSelectionOption = OrganizationUnitSettings.getInstance()
				.getServicePointSelectionOption();
		return !ServicePointSelectionOption.NOT_POSSIBLE.equals(servicePointSelectionOption);
	}
	
	/**
	 * Clears the flag in the database first and only then on the in-memory entry, so if the commit
	 * throws, the row still shows the icon. The model update makes the cell redraw without that
	 * icon.
	 */
	private void removeModifiedByNonOwnerFlag(PosOrderTableEntry tableEntry) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			SalesOrder salesOrder = SalesOrderDAO.getInstance(session).findById(tableEntry.getOrderId(),
					false);
			salesOrder.setModifiedByNonOwner(false);
			session.save(salesOrder);
			tx.commit();
			tableEntry.setModifiedByNonOwner(false);
			table.getSuperTableModel().elementUpdated(tableEntry);
		}
		finally {
			session.close();
		}
	}
	
	public void refresh() {
		refresh(true);
	}
	
	/**
	 * In archive mode the list is just emptied, because archive rows come only from
	 * showArchiveDocuments with a filter. The selection is read before the model is replaced and
	 * restored afterwards. The session is closed even if loading fails.
	 */
	public void refresh(boolean keepSelection) {
		if (mode.equals(SalesOrderDAO.Mode.ARCHIVE)) {
			table.setListModel(new MutableListModelListImpl(Collections.EMPTY_LIST));
			return;
		}
		Session session = HibernateUtils.createSession();
		try {
			PosOrderTableEntry selectedEntry = null;
			if (keepSelection) {
				selectedEntry = getSelectedEntry();
			}
			table.setListModel(new MutableListModelListImpl(findTableEntries(session)));
			if (keepSelection) {
				setSelectedEntry(selectedEntry);
			}
			recalculateTotal();
		}
		finally {
			session.close();
		}
	}

	/**
	 * Synchronises slorder draft rows with the database without a full reload. Drafts are keyed by
	 * their first service point id. Because Collectors.toMap throws IllegalStateException on
	 * duplicate keys, two drafts on the same service point would fail here. Existing draft rows
	 * with no matching draft are removed. Matched keys are dropped from the map, so whatever
	 * remains are new drafts, and those are inserted at the top.
	 */
	public synchronized void refreshSlorderDraftsIfNecessary(Session session) {
		if (mode.isShowingDocuments()) {
			return;
		}
		if (!OrganizationUnitSettings.getInstance().isSlorderIntegrated()) {
			return;
		}
		Map<Long, PosOrderTableEntry> slorderDraftsByServicePointId = ServicePointDAO.getInstance(session)
				.findSlorderDrafts().stream().collect(Collectors.toMap(entry -> entry.getServicePointIds().iterator()
						.next(), entry -> entry));
		for (int i = 0; i < table.getSuperTableModel().getRowCount(); i++) {
			PosOrderTableEntry tableEntry = (PosOrderTableEntry) table.getSuperTableModel().getObjectAt(i);
			// Every row, not just draft rows, must carry at least one service point id, or
			// iterator().next() throws NoSuchElementException.
			Long servicePointId = tableEntry.getServicePointIds().iterator().next();
			if (tableEntry.getDocumentType().equals(DocumentType.SALES_ORDER_DRAFT)) {
				if (!slorderDraftsByServicePointId.containsKey(servicePointId)) {
					table.getSuperTableModel().removeElementAt(i);
					// the following row has moved into this index
					i--;
				}
				else {
					slorderDraftsByServicePointId.remove(servicePointId);
				}
			}
		}
		for (PosOrderTableEntry tableEntry : slorderDraftsByServicePointId.values()) {
			((MutableListModelListImpl) table.getSuperTableModel().getListModel()).insertElement(tableEntry, 0);
		}
	}
	
	/**
	 * Each model row with this order id uses up one freshly loaded entry, and once the loaded
	 * entries run out, any further matching rows are removed. For example, with 2 loaded entries
	 * and 3 matching rows, the first two rows are replaced and the third is removed. If no row
	 * matched, only the first loaded entry is inserted at the top.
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
						// the following row has moved into this index
						i--;
					}
					else {
						PosOrderTableEntry updatedEntry = tableEntries.get(0);
						table.getSuperTableModel().replaceElementAt(i, updatedEntry);
						tableEntries.remove(0);
					}
					done = true;
				}
			}
			if (!done && !tableEntries.isEmpty()) {
				((MutableListModelListImpl)table.getSuperTableModel().getListModel()).insertElement(tableEntries.get(0), 0);
			}
			recalculateTotal();
		}
		finally {
			session.close();
		}
	}
	
	/**
	 * Switches to archive mode first, if needed, because setMode's own refresh empties the table
	 * in that mode. The filtered results then replace that empty list.
	 */
	public void showArchiveDocuments(SearchFilter searchFilter) {
		if (!mode.equals(SalesOrderDAO.Mode.ARCHIVE)) {
			setMode(SalesOrderDAO.Mode.ARCHIVE);
		}
		Session session = HibernateUtils.createSession();
		try {
			table.setListModel(new MutableListModelListImpl(findArchiveDocuments(session, searchFilter)));
		}
		finally {
			session.close();
		}
	}
	
	/**
	 * Clears any user column sorting so the order built here is what shows. In order modes the
	 * slorder drafts are appended and the whole list is re-sorted with the row comparator.
	 */
	private List<PosOrderTableEntry> findTableEntries(Session session) {
		table.getTable().clearSorting();
		List<PosOrderTableEntry> entries = mode.isShowingDocuments()? findDocuments(session) : findOrders(session);
		if (!mode.isShowingDocuments()) {
			entries.addAll(ServicePointDAO.getInstance(session).findSlorderDrafts());
			entries.sort(MY_POS_ORDER_TABLE_ENTRY_COMPARATOR);
		}
		return entries;
	}
	
	/**
	 * Returns a mutable list, because refresh(Long) removes items from it as it consumes them.
	 * Collections.emptyList is returned only when there is nothing to consume.
	 */
	private List<PosOrderTableEntry> findTableEntries(Long orderId, Session session) {
		table.getTable().clearSorting();
		if (mode.isShowingDocuments()) {
			return findDocuments(session, orderId);
		}
		PosOrderTableEntry entry = findOrder(session, orderId);
		if (entry == null) {
			return Collections.emptyList();
		}
		else {
			return new ArrayList<PosOrderTableEntry>(Collections.singleton(entry));
		}
	}
	
	/**
	 * Adds up the gross totals of all rows in the model. An empty model leaves the sum null, which
	 * is shown as zero money instead.
	 */
	private void recalculateTotal() {
		Sum<Money> total = new Sum<>();
		for (PosOrderTableEntry entry : (List<PosOrderTableEntry>) table.getSuperTableModel().getList()) {
			total.add(entry.getGrossTotal());
		}
		totalLabel.setText(I18n.i18n("OrdersTable.TotalLabel.Text", "Total: {0}",
				total.getValue() == null? new Money(BigDecimal.ZERO) : total.getValue()));
	}
	
	private List<PosOrderTableEntry> findOrders(Session session) {
		// A null user asks the DAO for orders of all users. This is used in the modes that show
		// other users.
		User user = mode.isShowingOtherUsers()? null : User.currentUser();
		boolean slorderIntegrated = OrganizationUnitSettings.getInstance().isSlorderIntegrated();
		boolean woltIntegrated = OrganizationUnitSettings.getInstance().isWoltIntegrated();

		List<PosOrderTableEntry> orders = SalesOrderDAO.getInstance(session)
				.findOrders(user, null, VatChangeManager.getInstance().forcePosToShowAllOpenOrders(),
						mode.equals(SalesOrderDAO.Mode.ALL_OPEN_ORDERS_ON_RESERVATION_UNITS));

		// In the per-user modes, when either integration is on, the system user's open orders are
		// added, because those integrations place orders under that user.
		if (user != null && (woltIntegrated || slorderIntegrated)) {
			orders.addAll(SalesOrderDAO.getInstance(session).findOpenOrdersForUser(User.getMgSystemUser(session), true));
		}

		modifyWoltComment(orders);
		orders.sort(MY_POS_ORDER_TABLE_ENTRY_COMPARATOR);
		return orders;
	}
	
	/**
	 * Loads one order with no user filter and then applies the same visibility rule as findOrders.
	 * More than one result is treated as an error.
	 */
	private PosOrderTableEntry findOrder(Session session, Long orderId) {
		List<PosOrderTableEntry> orders = SalesOrderDAO.getInstance(session).findOrders(null, orderId, VatChangeManager
				.getInstance().forcePosToShowAllOpenOrders(), mode.equals(SalesOrderDAO.Mode
				.ALL_OPEN_ORDERS_ON_RESERVATION_UNITS));
		if (orders.isEmpty()) {
			return null;
		}
		if (orders.size() > 1) {
			throw new RuntimeException("Multiple orders with same order id.");
		}
		PosOrderTableEntry entry = orders.get(0);
		if (!mode.isShowingOtherUsers()) {
			boolean slorderIntegrated = OrganizationUnitSettings.getInstance().isSlorderIntegrated();
			boolean woltIntegrated = OrganizationUnitSettings.getInstance().isWoltIntegrated();
			User user = User.currentUser();
			long salesAgentPartyId = entry.getSalesAgentPartyId();
			// Hidden unless the current user is the sales agent or the transfer target, or an
			// integration is on and the system user is the sales agent. For example, with both
			// integrations off, someone else's untransferred order returns null.
			if (!user.getParty().getId().equals(salesAgentPartyId) &&
					!user.getUsername().equals(entry.getTransferTargetUsername()) &&
					(!slorderIntegrated && !woltIntegrated ||
							!User.getMgSystemUser(session).getParty().getId().equals(salesAgentPartyId))) {
				return null;
			}
		}
		modifyWoltComment(orders);
		return entry;
	}
	
	private List<PosOrderTableEntry> findDocuments(Session session) {
		return findDocuments(session, null);
	}
	
	/**
	 * The comment adjustment runs right after the invoices are loaded and before dispatch and
	 * special-order documents are appended, so only invoice comments are changed. The merged list
	 * is then sorted in descending natural order.
	 */
	private List<PosOrderTableEntry> findDocuments(Session session, Long orderId) {
		SalesOrderDAO dao = SalesOrderDAO.getInstance(session);			
		DateTimeInterval dateInterval = dao.createSearchDateInterval();
		List<PosOrderTableEntry> list = dao.findInvoices(orderId, getMode(), dateInterval);
		modifyWoltComment(list);
		list.addAll(dao.findDispatchDocuments(orderId, getMode(), dateInterval));
		list.addAll(dao.findSpecialOrders(orderId, getMode(), dateInterval));
		Collections.sort(list, Collections.reverseOrder());
		return list;
	}
	
	/**
	 * Only invoices are searched here, filtered by the date interval, number and comment text in
	 * the search filter, and sorted like findDocuments.
	 */
	private List<PosOrderTableEntry> findArchiveDocuments(Session session, SearchFilter searchFilter) {
		SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
		List<PosOrderTableEntry> list = dao.findInvoices(null, getMode(), searchFilter.getDateInterval(),
				searchFilter.getDocumentNumber(), searchFilter.getCommentText());
		modifyWoltComment(list);
		Collections.sort(list, Collections.reverseOrder());
		return list;
	}
	
	public void setSelectedEntry(PosOrderTableEntry entry) {
		table.setSelectedItem(entry);
	}
	
	public PosOrderTableEntry getSelectedEntry() {
		return (PosOrderTableEntry) getSuperTable().getSelectedObject();
	}
	
	public List<PosOrderTableEntry> getSelectedEntries() {
		return (List<PosOrderTableEntry>) getSuperTable().getSelectedObjects();
	}
	
	public boolean contains(PosOrderTableEntry tableEntry) {
		return table.contains(tableEntry);
	}
	
	public boolean areMultipleDocumentsSelected() {
		return getSuperTable().getSelectedRowCount() > 1;
	}
	
	public JSuperTable getSuperTable() {
		return table;
	}
	
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	/**
	 * Calls every registered listener in the order listenerList returns them. The command string
	 * tells a double tap from Enter.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * For entries on service points that WoltServicePointProvider recognises, the first line of
	 * the comment is dropped. For example, "A\nB\nC" becomes "B\nC" and a one-line comment becomes
	 * empty. Each entry must have a non-null comment. Nothing happens when that integration is
	 * off.
	 */
	private void modifyWoltComment(List<PosOrderTableEntry> posOrderTableEntries) {
		if (!OrganizationUnitSettings.getInstance().isWoltIntegrated()) {
			return;
		}

		for (PosOrderTableEntry entry: posOrderTableEntries) {
			if (WoltServicePointProvider.getInstance().isWoltServicePointName(entry.getServicePoints())) {
				List<String> commentLines = Arrays.asList(entry.getComment().split("\n"));
				entry.setComment(String.join("\n", commentLines.subList(1, commentLines.size())));
			}
		}
	}
	
	/**
	 * Detects a double tap from two presses of the primary button, because touch input may not
	 * give reliable click counts. The two presses must be less than 300 ms apart and move less
	 * than the drag threshold on each axis.
	 */
	private class MyDoubleClickListener extends MouseAdapter {
		
		private Point lastMousePressedPoint;
		private long lastMousePressedTimestamp = 0;
		private final long DOUBLE_CLICK_TIME_THRESHOLD = 300;
		private final int DOUBLE_CLICK_MOVE_THRESHOLD = TouchScreenUtils.DRAG_THRESHOLD;
		
		@Override
		public void mousePressed(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			long time = System.currentTimeMillis();
			// On the first press the stored timestamp is 0, so the time test fails and the null
			// last point is never read. For example, presses 250 ms apart and 3 pixels apart fire
			// the event, provided 3 is below the drag threshold.
			if (time - lastMousePressedTimestamp < DOUBLE_CLICK_TIME_THRESHOLD && Math.abs(e.getPoint().x -
							lastMousePressedPoint.x) < DOUBLE_CLICK_MOVE_THRESHOLD && Math.abs(e.getPoint().y -
							lastMousePressedPoint.y) < DOUBLE_CLICK_MOVE_THRESHOLD) {
				fireActionPerformed("OrderSelectedWithDoubleClick");
			}
			// The stored press is updated even after a double tap fires, so a third quick tap
			// counts as another double tap.
			lastMousePressedTimestamp = time;
			lastMousePressedPoint = e.getPoint();
		}
		
	}
	
	/**
	 * Lists the status icons a comment cell can show. The declaration order is also the sort rank
	 * used by RowStatusIcons.compareTo, and each constant loads its icon once from the icons32
	 * resource folder.
	 */
	private enum RowStatus {
		INACTIVE("Alarm Warning.png"),
		COURSES_PENDING("Pull Right.png"),
		TRANSFER("User Group Home Refresh.png"),
		SLORDER("Slorder.png"),
		MODIFIED_BY_NON_OWNER("User Home Male Warning.png");
		
		private Icon icon;

		RowStatus(String iconName) {
			this.icon = new ImageIcon(getClass().getResource("/icons32/" + iconName));
		}
		
		public Icon getIcon() {
			return icon;
		}
		
		/**
		 * Maps a clicked or displayed icon back to its status by comparing icons with equals. Any
		 * icon that is not one of these constants throws IllegalArgumentException.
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
	 * Cells are compared only by their first icon. Rows with no icons sort after rows with icons.
	 * Otherwise the order follows the enum ordinals, so an INACTIVE-first row (0) comes before a
	 * SLORDER-first row (3) with result -3.
	 */
	private static class RowStatusIcons extends MultiIconIcon implements Comparable<RowStatusIcons> {
		
		public void addStatus(RowStatus status) {
			add(status.getIcon());
		}
		
		@Override
		public int compareTo(RowStatusIcons o) {
			Icon myFirstIcon = getIcons().isEmpty()? null : getIcons().get(0);
			Icon otherFirstIcon = o.getIcons().isEmpty()? null : o.getIcons().get(0);
			if (myFirstIcon == null) {
				if (otherFirstIcon == null) {
					return 0;
				}
				else {
					return 1;
				}
			}
			else {
				if (otherFirstIcon == null) {
					return -1;
				}
				else {
					return RowStatus.valueOf(myFirstIcon).ordinal() - RowStatus.valueOf(otherFirstIcon).ordinal();
				}
			}
		}
		
	}
	
	/**
	 * Icons are added in a fixed order: transfer, modified by non-owner, inactive, pending
	 * courses, draft. So the first icon, which is what sorting uses, is the first status present
	 * in that order, not the lowest ordinal. A new set is built on every call, both for rendering
	 * and for clicks.
	 */
	private RowStatusIcons getRowStatusIcons(PosOrderTableEntry entry) {
		RowStatusIcons icon = new RowStatusIcons();
		User currentUser = User.currentUser();
		// Marks a transfer when the current user started it, meaning they are the agent and a
		// target is set, or when the current user is the target.
		boolean currentUserIsTransferringOrder = currentUser.getParty().getId() == entry.getSalesAgentPartyId()
				&& entry.getTransferTargetUsername() != null;
		boolean currentUserIsTransferTargetUser = currentUser.getUsername().equals(entry.getTransferTargetUsername());
		if (currentUserIsTransferringOrder || currentUserIsTransferTargetUser) {
			icon.addStatus(RowStatus.TRANSFER);
		}
		if (entry.getSalesAgentPartyId() == User.currentUser().getParty().getId() && entry.isModifiedByNonOwner()) {
			icon.addStatus(RowStatus.MODIFIED_BY_NON_OWNER);
		}
		if (entry.isInactive()) {
			icon.addStatus(RowStatus.INACTIVE);
		}
		if (OrganizationUnitSettings.getInstance().isManuallyTriggerCourses() && entry.hasPendingCourses()) {
			icon.addStatus(RowStatus.COURSES_PENDING);
		}
		if (entry.getDocumentType() == DocumentType.SALES_ORDER_DRAFT) {
			icon.addStatus(RowStatus.SLORDER);
		}
		return icon;
	}
	
	/**
	 * Fixes the preferred height to the minimum touchable size so that every row is tall enough to
	 * tap. The width comes from setPreferredWidth and stays 0 until it is set.
	 * getOriginalPreferredSize still returns the label's own computed size.
	 */
	private static class MyLabel extends JMultiFontLabel {
		
		private int preferredWidth;
		
		public MyLabel(int horizontalAlignment) {
			setOpaque(true);
			setVerticalAlignment(SwingConstants.NORTH);
			setHorizontalAlignment(horizontalAlignment);
		}
		
		public void setPreferredWidth(int preferredWidth) {
			this.preferredWidth = preferredWidth;
		}
		
		public Dimension getOriginalPreferredSize() {
			return super.getPreferredSize();
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(preferredWidth, TouchableSizeProvider.getInstance().getMinTouchableSize());
		}
		
	}
	
	/**
	 * A shared cell renderer that takes background and foreground from a DefaultTableCellRenderer,
	 * so selection colours match a normal table. It ignores the passed value and reads the whole
	 * entry from the model, because each cell draws several fields of the row.
	 */
	private abstract class MyRenderer extends MyLabel implements TableCellRenderer {
		
		private Border DEFAULT_BORDER = BorderFactory.createCompoundBorder(new MgLineBorder(Color.LIGHT_GRAY, false,
				false, true, false), BorderFactory.createEmptyBorder(2, 2, 2, 2));
		private DefaultTableCellRenderer piggyRenderer = new DefaultTableCellRenderer();
		
		private MyRenderer() {
			super(SwingConstants.LEADING);
			setBorder(DEFAULT_BORDER);
		}
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean
				hasFocus, int row, int column) {
			JComponent piggyComponent = (JComponent) piggyRenderer.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			setBackground(piggyComponent.getBackground());
			setForeground(piggyComponent.getForeground());
			// The view row is converted to a model row because the table can be sorted, and the
			// view index would pick the wrong entry.
			PosOrderTableEntry entry = (PosOrderTableEntry) OrdersTable.this.table.getSuperTableModel().getObjectAt
					(table.convertRowIndexToModel(row));
			addTexts(entry);
			return this;
		}
		
		protected abstract void addTexts(PosOrderTableEntry entry);
		
	}
	
	/**
	 * The coloured square is one icon shared by all cells and recoloured per row, which works
	 * because a renderer paints immediately. The square is hidden when the entry has no service
	 * point text.
	 */
	private class ServicePointAndCustomerNameRenderer extends MyRenderer {
		
		private ColorSquareIcon icon = new ColorSquareIcon(Color.BLACK, 36);
		
		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			if (OrdersTable.this.isServicePointAvailable()) {
				this.icon.setColor(entry.getDisplayColor());
				setIcon(entry.getServicePoints().isEmpty()? null : this.icon);
				setText(0, entry.getServicePoints(), true, Font.BOLD, 1.0F * FullScreenFrame
						.getWideScreenFontScalingRatio());
				setText(1, entry.getCustomerName(), true, Font.PLAIN, 0.8F);
			}
			else {
				setText(0, entry.getCustomerName(), true, Font.PLAIN, 0.8F);
			}
		}
		
	}
	
	private class StatusAndCommentRenderer extends MyRenderer {
		
		private boolean showCustomerDetails;

		/**
		 * The customer-details setting is read once when the renderer is created. createColumns
		 * creates a new renderer on each setMode, so a changed setting shows up at the next mode
		 * change.
		 */
		private StatusAndCommentRenderer() {
			this.showCustomerDetails = Workstation.currentWorkstation().isShowCustomerDetailsInOpenOrders();
		}

		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			setIcon(OrdersTable.this.getRowStatusIcons(entry));
			setText(0, this.showCustomerDetails ? buildCommentWithCustomerDetails(entry) : entry.getComment(), true, Font.PLAIN, 0.8F * FullScreenFrame
					.getWideScreenFontScalingRatio());
		}

		/**
		 * Without an address the plain comment is returned. Otherwise the comment, street line,
		 * city and additional line are joined with commas by StringUtils.build. The city is taken
		 * from the post record and is null when there is none.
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
		
		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			setText(0, entry.getDocumentAndNumber().toString(), false, Font.BOLD, 1.0F * FullScreenFrame
					.getWideScreenFontScalingRatio());
			setText(1, entry.getPaymentMethods(), false, Font.PLAIN, 0.8F);
		}
		
	}
	
	private class SalesAgentAndTimestampRenderer extends MyRenderer {
		
		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			setText(0, entry.getSalesAgentName(), false, Font.BOLD, 1.0F * FullScreenFrame
					.getWideScreenFontScalingRatio());
			setText(1, formatTimestamp(entry.getTimestamp()), false, Font.PLAIN, 0.8F);
		}
		
		/**
		 * Timestamps from today show only hour and minute. Older ones show the short date and
		 * time.
		 */
		private String formatTimestamp(Date timestamp) {
			return I18n.i18n(timestamp, DateUtils.isToday(timestamp)? DateFormatKey.HOUR_MINUTE : DateFormatKey.SHORT_DATETIME);
		}
		
	}
	
	private class TotalRenderer extends MyRenderer {
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean
				hasFocus, int row, int column) {
			// The alignment is set after the base renderer runs, so money is right-aligned and
			// top-aligned like the other columns.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);
			label.setVerticalAlignment(SwingConstants.NORTH);
			label.setHorizontalAlignment(SwingConstants.TRAILING);
			return label;
		}
		
		@Override
		protected void addTexts(PosOrderTableEntry entry) {
			setText(0, getGrossTotal(entry), false, Font.BOLD, 1.0F * FullScreenFrame
					.getWideScreenFontScalingRatio());
		}
		
		/**
		 * Slorder drafts show an empty cell instead of an amount.
		 */
		private String getGrossTotal(PosOrderTableEntry entry) {
			if (entry.getDocumentType() == DocumentType.SALES_ORDER_DRAFT) {
				return "";
			}
			return entry.getGrossTotal().toLocalizedString();
		}
		
	}
	
	public SalesOrderDAO.Mode getMode() {
		return this.mode;
	}
	
	/**
	 * Order matters. The selection is captured before the columns change. The checkbox is
	 * unchecked when leaving the open-order modes, which also switches the table back to single
	 * selection. refresh then reloads with the new mode, and the earlier selection is restored
	 * before listeners are told that the orders changed.
	 */
	public void setMode(SalesOrderDAO.Mode mode) {
		this.mode = mode;
		PosOrderTableEntry selectedEntry = getSelectedEntry();
		this.table.setTableColumnProviders(createColumns(mode));
		updateTotalLabelVisibility(this.table);
		boolean isOpenOrdersMode = mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS || mode == SalesOrderDAO.Mode
				.MY_OPEN_ORDERS || mode == SalesOrderDAO.Mode.ALL_OPEN_ORDERS_ON_RESERVATION_UNITS;
		this.multipleSelectionCheckbox.setVisible(isOpenOrdersMode);
		// Outside the open-order modes the bottom strip stays visible only when the total column
		// is shown and the user has the privilege to see issued-invoice totals.
		this.multipleSelectionPanel.setVisible(isOpenOrdersMode || isTotalColumnVisible(this.table) && User.currentUser
				().hasPrivilege(Privilege.VIEW_ISSUED_INVOICES_TOTALS_IN_POS));
		if (!isOpenOrdersMode) {
			this.multipleSelectionCheckbox.setSelected(false);
		}
		refresh();
		setSelectedEntry(selectedEntry);
		ForwardingActionListener.forwardActionEvent(this, new ActionEvent(this, 0,
				"OrdersChanged"));
	}
	
	/**
	 * Maps a tap inside the comment cell to the status icon under the tap. Inactive shows a
	 * warning with the configured highlight minutes, and modified-by-non-owner clears that flag.
	 * Taps on any other icon do nothing.
	 */
	private class CommentColumnProvider extends PropertyPathTableColumnProvider {
		
		public CommentColumnProvider() {
			super("salesAgent", I18n.i18n("OrdersTable.CommentColumnName", "Comment"), String.class, "comment",
					new StatusAndCommentRenderer());
		}
		
		@Override
		public void cellClicked(int row, Object object, Point clickPoint) {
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
					MgOptionPane.showMessageDialog(null, I18n.i18n("OrdersTable.OrderInactive.Message",
							"This order has been inactive for more than {0} minutes!", OrganizationUnitSettings
									.getInstance().getOrderHighlightMinutes()), I18n.i18n
							("OrdersTable.OrderInactive.Title", "Order inactive"), MgOptionPane.MessageType
							.WARNING_MESSAGE, icon);
					break;
				case MODIFIED_BY_NON_OWNER:
					removeModifiedByNonOwnerFlag((PosOrderTableEntry) object);
					break;
			}
		}
		
	}
	
	
}
