/*
 * Shows open, unprocessed main-variant sales orders whose vendor is one of the organization units
 * found from the current unit's parent. They appear in a single-selection table with service
 * point, customer and comment columns, and Enter, the EDIT_ORDER shortcut or a double click is
 * reported as an action event. refresh loads the rows through findOrders in a short-lived session
 * and restores the previous selection. findOrders merges the query's several rows per order into
 * one entry. Callers turn the selected entries back into SalesDocuments with getSelectedDocument
 * or getSelectedDocuments, using a session they supply.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Display list of {@link PosOrderTableEntry}s as return by 
 * {@link GroupOrdersTable#findOrders(Session)}.
 */
public class GroupOrdersTable extends JPanel {

	private JSuperTable table;

	public GroupOrdersTable() {
		setLayout(new BorderLayout(0, 5));
		table = new JSuperTable(createColumns());
		// Voided entries are drawn in CANCELLED_ROW_COLOR, and returning null keeps the default
		// text color. The cast means every row must be a PosOrderTableEntry.
		table.setRowDecorator(new TableRowDecorator() {

			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				return ((PosOrderTableEntry) rowData).isVoided()
						? AdvantikConstants.CANCELLED_ROW_COLOR
						: null;
			}
		});
		table.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setBorder(BorderFactory.createEtchedBorder());
		table.setName("OrdersTable");
		table.getTable().addMouseListener(new MyDoubleClickListener());
		// The EDIT_ORDER shortcut works while focus is anywhere inside the table, but fires only
		// when a row is selected.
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
				if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER) {
					if (getSelectedEntry() != null) {
						fireActionPerformed("OrderSelectedWithEnter");
					}
				} 
			}
		});
		table.setToolTipText(I18n.i18n("OrdersTable.ToolTipText",
				"Shows a list of open (unprocessed) orders or issued documents."));
		add(table, BorderLayout.CENTER);
		// Loads the rows during construction, which opens a Hibernate session straight away.
		refresh();
	}

	/**
	 * The service point column takes an extra leading "servicePoint" argument and reads the
	 * servicePoints path. The customer and comment columns read customerName and comment from each
	 * entry.
	 */
	private static List<? extends TableColumnProvider> createColumns() {
		return Arrays.asList(new PropertyPathTableColumnProvider("servicePoint",
				I18n.i18n("OrdersTable.ServicePointColumnName", "Service Point"),
				String.class, "servicePoints"),
				new PropertyPathTableColumnProvider(
						I18n.i18n("OrdersTable.CustomerColumnName", "Customer"), 
						String.class, "customerName"),
				new PropertyPathTableColumnProvider(
						I18n.i18n("OrdersTable.CommentColumnName", "Comment"),
						String.class, "comment"));
	}

	/**
	 * The selection is captured as a document before the model is replaced, and
	 * setSelectedDocument then reselects through an entry built from just its type and id. If the
	 * selected entry has a type getDocument does not handle, refresh throws before the model
	 * changes. The session is closed in finally, even when loading fails.
	 */
	public void refresh() {
		Session session = HibernateUtils.createSession();
		try {
			SalesDocument selectedDocument = getSelectedDocument(session);
			getSuperTable().getSelectedViewRow();
			table.setListModel(new MutableListModelListImpl(findOrders(session)));
			setSelectedDocument(selectedDocument);
		} finally {
			session.close();
		}
	}

	/**
	 * The additional-service-point join gives one row per additional point, or a single row with a
	 * null name when there are none. Rows are therefore merged by order id, and the TreeMap also
	 * orders the result by ascending id.
	 */
	public static List<PosOrderTableEntry> findOrders(Session session) {
		Party parentOrganization = PartyUtils.findParentUnit(Party
				.currentOrganizationUnit());
		Set<Party> organizationUnits = PartyUtils.findSubUnits(parentOrganization, true, true);
		List<Long> orgUnitIds = CollectionUtils.extract(organizationUnits, "id");
		Query query = session.createQuery(
				  "SELECT o.id, o.number, o.salesOrderType,"
				+ " ttu.username, sp.name, sp.displayColor, asp.name,"
				+ " p.name, o.comment, o.createdTimestamp,"
				+ " sea.name, sa.party.id, sa.name"
				+ " FROM SalesOrder o"
				+ " LEFT OUTER JOIN o.servicePoint sp"
				+ " LEFT OUTER JOIN sp.serviceArea sea"
				+ " LEFT OUTER JOIN o.additionalServicePoints asp"
				+ " LEFT OUTER JOIN o.salesAgent sa"
				+ " LEFT OUTER JOIN o.vendor v"
				+ " LEFT OUTER JOIN o.purchaser p"
				+ " LEFT OUTER JOIN o.transferTargetUser ttu"
				+ " WHERE o.processed = false"
				+ " AND o.status = :openStatus"
				+ " AND o.variant.main = true"
				+ " AND o.vendorParty.id IN (:orgUnitIds)");
		query.setParameter("openStatus", OrderStatus.OPEN);
		query.setParameterList("orgUnitIds", orgUnitIds);
		Map<Long, PosOrderTableEntry> map = new TreeMap<Long, PosOrderTableEntry>();
		for (Object[] row : (List<Object[]>) query.list()) {
			int col = 0;
			// Reading by col++ ties this order to the SELECT list: thirteen columns, from o.id at
			// index 0 to sa.name at index 12. A change in one must be made in the other.
			long orderId = (long) row[col++];
			DocumentNumber orderNumber = (DocumentNumber) row[col++];
			SalesOrderType salesOrderType = (SalesOrderType) row[col++];
			String transferTargetUsername = (String) row[col++];
			String servicePointName = (String) row[col++];
			Color servicePointColor = (Color) row[col++];
			String additionalServicePointName = (String) row[col++];
			String purchaserName = (String) row[col++];
			String comment = (String) row[col++];
			Date createdTimestamp = (Date) row[col++];
			String serviceAreaName = (String) row[col++];
			long salesAgentPartyId = (long) row[col++];
			String salesAgentName = (String) row[col++];
			PosOrderTableEntry tableEntry = map.get(orderId);
			// The first row of an order creates the entry and adds the main service point name.
			// Every row, the first included, then adds its additional point name. Example: order 7
			// with main point "Bar" and extras "T1" and "T2" returns two rows, and its entry
			// receives Bar, T1 and T2.
			if (tableEntry == null) {
				tableEntry = new PosOrderTableEntry(SalesOrder
						.getDocumentType(salesOrderType), orderId, orderNumber,
						salesAgentPartyId, salesAgentName, purchaserName, comment,
						createdTimestamp, null, false, false, serviceAreaName,
						transferTargetUsername, servicePointColor);
				tableEntry.addServicePoint(servicePointName);
				map.put(orderId, tableEntry);
			}
			tableEntry.addServicePoint(additionalServicePointName);
		}
		// Both branches return a new ArrayList, so callers may modify the result.
		return map.isEmpty() ? new ArrayList<PosOrderTableEntry>()
				: new ArrayList<PosOrderTableEntry>(map.values());

	}
	
	public void setSelectedEntry(PosOrderTableEntry entry) {
		table.setSelectedItem(entry);
	}

	public PosOrderTableEntry getSelectedEntry() {
		return (PosOrderTableEntry) getSuperTable().getSelectedObject();
	}
	
	/**
	 * Null clears the selection. Otherwise a lookup entry made from the document's type and id is
	 * passed to setSelectedItem.
	 */
	public void setSelectedDocument(SalesDocument salesDocument) {
		if (salesDocument == null) {
			table.setSelectedItem(null);
		} else {
			table.setSelectedItem(new PosOrderTableEntry(salesDocument
					.getDocumentType(), salesDocument.getId().longValue()));
		}
	}

	/**
	 * @return selected {@link SalesDocument} in <code>session</code> or 
	 * <code>null</code> if none is selected.
	 */
	public SalesDocument getSelectedDocument(Session session) {
		PosOrderTableEntry selectedEntry = getSelectedEntry();
		// Returns null when no session is given, even if a row is selected, without loading
		// anything.
		if (selectedEntry != null && session != null) {
			return getDocument(selectedEntry, session);
		} else {
			return null;
		}
	}

	/**
	 * @return {@link SalesDocument} for <code>selectedEntry</code> in <code>session</code>
	 */
	private SalesDocument getDocument(PosOrderTableEntry selectedEntry,
			Session session) {
		// Sales orders, consumption, internal consumption, representation and write-off are
		// fetched by HQL with the purchaser joined, and the result is null if no row matches.
		// Invoices and dispatch documents use session.load, which in Hibernate can return an
		// uninitialized proxy. Any other type throws UnsupportedOperationException.
		if (selectedEntry.getType() == DocumentType.SALES_ORDER
				|| selectedEntry.getType() == DocumentType.CONSUMPTION
				|| selectedEntry.getType() == DocumentType.INTERNAL_CONSUMPTION
				|| selectedEntry.getType() == DocumentType.REPRESENTATION
				|| selectedEntry.getType() == DocumentType.WRITE_OFF) {
			return (SalesOrder) session
					.createQuery("FROM SalesOrder so LEFT JOIN FETCH so.purchaser WHERE so.id = :id")
					.setParameter("id", selectedEntry.getId()).uniqueResult();
		} else if (selectedEntry.getType() == DocumentType.INVOICE) {
			return (Invoice) session.load(Invoice.class, selectedEntry.getId());
		} else if (selectedEntry.getType() == DocumentType.DISPATCH_DOCUMENT) {
			return (DispatchDocument) session.load(DispatchDocument.class,
					selectedEntry.getId());
		} else {
			throw new UnsupportedOperationException("Not implemented!");
		}
	}

	/**
	 * @param session if <code>null</code> {@link MgWidgetUtils#getSession(Component)} is called
	 * @return selected {@link SalesDocument}s in <code>session</code>
	 */
	public List<SalesDocument> getSelectedDocuments(Session session) {
		// With no session passed, the session registered for this component through MgWidgetUtils
		// is used instead.
		if (session == null) {
			session = MgWidgetUtils.getSession(this);
		}
		List<SalesDocument> salesDocuments = new ArrayList<SalesDocument>();
		// Documents come back in selection order under getDocument's type rules, so one
		// unsupported type aborts the whole call.
		for (Object o : getSuperTable().getSelectedObjects()) {
			PosOrderTableEntry tableEntry = (PosOrderTableEntry) o;
			salesDocuments.add(getDocument(tableEntry, session));
		}
		return salesDocuments;
	}
	
	/**
	 * @return <code>true</code> if there is more than one table 
	 * entry (and object specified by it) selected
	 */
	public boolean areMultipleDocumentsSelected() {
		return getSuperTable().getSelectedObjects().size() > 1;
	}

	public JSuperTable getSuperTable() {
		return table;
	}

	/**
	 * Fires only on a click whose count is exactly 2. Unlike the keyboard paths, it does not check
	 * that a row is selected.
	 */
	private class MyDoubleClickListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				fireActionPerformed("OrderSelectedWithDoubleClick");
			}
		}

	}

	public void addActionListener(ActionListener actionListener) {
		listenerList
				.add(java.awt.event.ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(java.awt.event.ActionListener.class,
				actionListener);
	}

	/**
	 * Uses the same synchronous delivery as the dialog's listeners: each registered listener gets
	 * one shared event whose source is this panel.
	 */
	protected void fireActionPerformed(String actionCommand) {
		final java.awt.event.ActionEvent actionEvent = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, actionCommand);
		for (java.awt.event.ActionListener actionListener : listenerList
				.getListeners(java.awt.event.ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}
}
