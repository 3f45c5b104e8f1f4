/*
 * Lets the user choose which received invoices, invoices and quotations one bank statement line
 * pays, and how much goes to each. setMappings loads the line's existing mappings into the list
 * model as selected rows. A search runs one query per ticked document type through the session and
 * lists the results after the rows already kept. Toggling a row or editing its amount updates
 * totalMap, which drives the remaining-amount label. updateMappings writes the selection back into
 * the mapping set, so setSession and setMappings must come before searching or saving.
 */
package si.quasara.blagajna.document.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SortOrder;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModel;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.blagajna.document.data.BankStatementLineMapping;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.table.DecimalTableCellEditor;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.ObjectUtils;

class BankStatementLineMappingsSelectorTable extends JPanel {
	private JSuperTable superTable;
	private MgTextField searchField;
	private MgButton searchButton;
	private DocumentWrapperListModel listModel;
	/**
	 * Set handed in by setMappings; updateMappings adds new mapping objects to it and sets a null
	 * payment amount on deselected ones instead of removing them.
	 */
	private Set<BankStatementLineMapping> mappings = new HashSet<BankStatementLineMapping>();
	private BankStatementLine line;
	private MgCheckBox checkBox = new MgCheckBox();
	/**
	 * totalToPay comes from setTotalToPay; totalPaid is rebuilt as the sum of totalMap on every
	 * label update, so totalSumMatches sees the last computed value.
	 */
	private Money totalToPay = new Money(BigDecimal.ZERO);
	private Money totalPaid = new Money(BigDecimal.ZERO);
	/**
	 * Amount each row contributes to the line: a selected row maps to its amountToPay, a
	 * deselected row maps to null.
	 */
	private Map<DocumentWrapper, Money> totalMap = new HashMap<DocumentWrapper, Money>() {
		@Override
		public Money put(DocumentWrapper key, Money value) {
			return super.put(key, value);
		}
		@Override
		public void clear() {
			super.clear();
		}
	};
	private MgLabel amountToPayLabel  = new MgLabel();
	private Color positiveColor = new Color(0, 0, 0);
	private Color negativeColor = new Color(255, 0, 0);
	private Color normalColor = new Color(0, 0, 0);
	/**
	 * Grey marks rows whose document already has an unsaved payment on another line of the
	 * statement.
	 */
	private Color pendingColor = new Color(128, 128, 128);

	/**
	 * Unsaved payment amounts per statement line and document; entries for lines other than the
	 * current one reduce a row's unpaid amount.
	 */
	private Map<BankStatementLine, Map<Document, Money>> transientMappings;
	private MgCheckBox receivedInvoicesCheckBox;
	private MgCheckBox invoicesCheckBox;
	private MgCheckBox quotationsCheckBox;

	/**
	 * Builds the table, the search bar and the type checkboxes; the checkbox states are read from
	 * the current user's internal properties, defaulting to ticked.
	 */
	BankStatementLineMappingsSelectorTable(Map<BankStatementLine, Map<Document, Money>> transientMappings) {
		super(new BorderLayout());

		this.transientMappings = transientMappings;

		superTable = new JSuperTable(createTableColumnProviders());

		// Selected rows are drawn bold; rows with a pending mapping elsewhere are grey and get an
		// explanatory tooltip.
		superTable.setRowDecorator(new TableRowDecorator() {
			@Override
			public Font decorateFont(int rowIndex, Object rowData, Font font) {
				DocumentWrapper wrapper = (DocumentWrapper) rowData;
				if (wrapper.isSelected()) {
					font = font.deriveFont(Font.BOLD);
				}
				return super.decorateFont(rowIndex, rowData, font);
			}

			@Override
			public Color getRowTextColor(int rowIndex, Object rowData) {
				DocumentWrapper wrapper = (DocumentWrapper) rowData;
				return wrapper.isMappingPending() ? pendingColor : normalColor;
			}

			@Override
			public String getRowToolTipText(int rowIndex, Object rowData) {
				DocumentWrapper wrapper = (DocumentWrapper) rowData;
				return wrapper.isMappingPending() ? I18n.i18n("BankStatementLineMappingsSelectorTable.MappingPending", "This document is paid with another line on the currrent statement") : null;
			}
		});

		superTable.getTable().setRenderBooleansAsCheckboxes(true);
		// Column 0 is the Selected checkbox column from createTableColumnProviders, so its width
		// is fixed to a checkbox plus 5 pixels.
		superTable.getTable().getColumnModel().getColumn(0).setMaxWidth(checkBox.getPreferredSize().width + 5);
		superTable.getTable().getColumnModel().getColumn(0).setResizable(false);
		superTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A double click flips every selected row; setSelectedWithAmount proposes an
				// amount when a row without one becomes selected.
				if ("RowDoubleClicked".equals(e.getActionCommand())) {
					for (Object o : superTable.getSelectedObjects()) {
						DocumentWrapper wrapper = (DocumentWrapper) o;
						wrapper.setSelectedWithAmount(!wrapper.isSelected());
						superTable.updateObject(wrapper);
					}
				}
			}
		});
		
		listModel = new DocumentWrapperListModel();
		superTable.setListModel(listModel);

		searchField = new MgTextField();
		searchButton = new MgButton(I18n.widgetI18n("BankStatementLineMappingsSelectorTable.SearchButton", "&Search"));
		ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The checkbox states are stored on every search so the next panel built starts
				// with the same document types ticked.
				User.currentUser().getInternalProperties().setProperty("BankStatementLineMappingsSelectorTable.InvoicesCheckbox", invoicesCheckBox.isSelected());
				User.currentUser().getInternalProperties().setProperty("BankStatementLineMappingsSelectorTable.QuotationsCheckbox", quotationsCheckBox.isSelected());
				User.currentUser().getInternalProperties().setProperty("BankStatementLineMappingsSelectorTable.ReceivedInvoicesCheckbox", receivedInvoicesCheckBox.isSelected());
				// Focus moves to the table only when the search found documents beyond the rows
				// already kept.
				if (listModel.search(searchField.getText())) {
					superTable.requestFocusInWindow();
				}
			}
		};

		searchField.addActionListener(listener);
		searchButton.addActionListener(listener);

		invoicesCheckBox  = new MgCheckBox(I18n.widgetI18n("BankStatementLineMappingsSelectorTable.InvoicesCheckbox", "invoices"));
		invoicesCheckBox.setSelected(User.currentUser().getInternalProperties().getBooleanProperty("BankStatementLineMappingsSelectorTable.InvoicesCheckbox", true));
		quotationsCheckBox = new MgCheckBox(I18n.widgetI18n("BankStatementLineMappingsSelectorTable.QuotationsCheckbox", "quotations"));
		quotationsCheckBox.setSelected(User.currentUser().getInternalProperties().getBooleanProperty("BankStatementLineMappingsSelectorTable.QuotationsCheckbox", true));
		receivedInvoicesCheckBox = new MgCheckBox(I18n.widgetI18n("BankStatementLineMappingsSelectorTable.ReceivedInvoicesCheckbox", "received invoices"));
		receivedInvoicesCheckBox.setSelected(User.currentUser().getInternalProperties().getBooleanProperty("BankStatementLineMappingsSelectorTable.ReceivedInvoicesCheckbox", true));

		JPanel panel = new JPanel();
		panel.add(searchField);
		panel.add(searchButton);
		panel.add(new MgLabel(I18n.widgetI18n("BankStatementLineMappingsSelectorTable.IncludeLabel", "Include: ")));
		panel.add(invoicesCheckBox);
		panel.add(quotationsCheckBox);
		panel.add(receivedInvoicesCheckBox);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(panel, BorderLayout.WEST);
		topPanel.add(amountToPayLabel, BorderLayout.EAST);

		add(topPanel, BorderLayout.NORTH);
		add(superTable, BorderLayout.CENTER);
	}

	/**
	 * Sums totalMap into totalPaid and shows totalToPay minus totalPaid. The result is negated for
	 * a negative total, so the label shows the remaining amount with a positive sign either way
	 * and turns red only when the line is overpaid. Example: total 100 with rows of 60 and 50
	 * gives -10 in red; total -100 with -60 paid gives -40, which is negated to 40 in black.
	 */
	private void updateAmountToPayLabel() {
		totalPaid = totalPaid.newAmount(BigDecimal.ZERO);
		for (Money mon: totalMap.values()) {
			totalPaid = totalPaid.add(mon);
		}
		Money money = totalToPay.subtract(totalPaid);
		if (totalToPay.isNegative()) {
			money = money.negate();
		}
		amountToPayLabel.setText(money.toLocalizedString());
		if (money.isNegative()) {
			amountToPayLabel.setForeground(negativeColor);
		} else {
			amountToPayLabel.setForeground(positiveColor);
		}
	}

	public Set<BankStatementLineMapping> getMappings() {
		return mappings;
	}

	/**
	 * line is assigned before the list is rebuilt because the wrapper constructors compare against
	 * it to skip this line's own transient mappings.
	 */
	public void setMappings(Set<BankStatementLineMapping> mappings, BankStatementLine line) {
		this.mappings = mappings;
		this.line = line;
		listModel.setMappedItems(mappings);
		searchField.setText(null);
	}
	
	/**
	 * Call before saving so that the selections and amounts made in the table reach the mapping
	 * set.
	 */
	public void updateMappings() {
		listModel.updateMappings(mappings);
	}

	public void setSession(Session session) {
		listModel.setSession(session);
	}

	public void setTotalToPay(Money totalToPay) {
		this.totalToPay = totalToPay;
		updateAmountToPayLabel();
	}

	/**
	 * compareTo ignores BigDecimal scale, so 0.00 and 0 both count as a match; only an exact zero
	 * difference passes.
	 */
	public boolean totalSumMatches() {
		return totalToPay.subtract(totalPaid).getAmount().compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * The first six columns read wrapper properties by path; the last column is the editable
	 * payment amount. Received invoice amounts are kept negative inside the wrapper but shown
	 * positive: getData negates on the way out and setData negates on the way in, so typing 30 on
	 * a received invoice stores -30.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders() {
		return Arrays.asList(
				new PropertyPathTableColumnProvider(I18n.i18n("Documents.BankStatementLineMappingsSelectorTable.Selected", "Selected"), Boolean.class, "selected"),
				new PropertyPathTableColumnProvider(I18n.i18n("Documents.BankStatementLineMappingsSelectorTable.DocumentType", "Document"), String.class, "type"),
				new PropertyPathTableColumnProvider(I18n.i18n("Documents.BankStatementLineMappingsSelectorTable.DocumentNumber", "Document number"), DocumentNumber.class, "documentNumber"),
				new PropertyPathTableColumnProvider(I18n.i18n("Documents.BankStatementLineMappingsSelectorTable.Party", "Party"), String.class, "party"),
				new PropertyPathTableColumnProvider(I18n.i18n("Documents.BankStatementLineMappingsSelectorTable.OrderNumber", "Order number"), DocumentNumber.class, "orderNumber"),
				new PropertyPathTableColumnProvider(I18n.i18n("Documents.BankStatementLineMappingsSelectorTable.UnpaidAmount", "Unpaid amount"), Money.class, "unpaidAmount"),
				new AbstractTableColumnProvider("amountToPay", I18n.i18n("Documents.BankStatementLineMappingsSelectorTable.AmountToPay", "Payment amount"),
						Money.class, null, new DecimalTableCellEditor() {
					@Override
					public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
						// The decimal editor works on BigDecimal, so the Money cell value is
						// unwrapped first, with null kept as null.
						Money money = (Money) value;
						BigDecimal amount = money == null ? null : money.getAmount();
						return super.getTableCellEditorComponent(table, amount, isSelected, row, column);
					}
				}, true, SortOrder.UNSORTED) {
					@Override
					public Object getData(int rowIndex, Object object) {
						DocumentWrapper wrapper = (DocumentWrapper) object;
						if (wrapper.getType() == DocumentWrapperType.RECEIVED_INVOICE) {
							return wrapper.getAmountToPay() == null ? null : wrapper.getAmountToPay().negate();
						} else {
							return wrapper.getAmountToPay();
						}
					}

					@Override
					public void setData(int rowIndex, Object object, Object data) {
						DocumentWrapper wrapper = (DocumentWrapper) object;
						// A cleared cell stores null, which leaves the selected flag unchanged but
						// counts nothing toward the line total.
						if (data != null) {
							Money money;
							if (data instanceof BigDecimal) {
								money = new Money((BigDecimal) data);
							} else if (data instanceof Money) {
								money = (Money) data;
							} else {
								throw new IllegalArgumentException("Wrong argument type: " + data.getClass().getName());
							}
							if (wrapper.getType() == DocumentWrapperType.RECEIVED_INVOICE) {
								wrapper.setAmountToPay(money.negate());
							} else {
								wrapper.setAmountToPay(money);
							}
						} else wrapper.setAmountToPay(null);
					}
				});
	}

	/**
	 * Fills the field and clicks the button, which runs the same listener as a manual search,
	 * including saving the checkbox states.
	 */
	public void doAutomaticSearch(String partyName) {
		searchField.setText(partyName);
		searchButton.doClick();
	}

	/**
	 * items is what the table shows. mappedItems holds the rows kept across searches, meaning
	 * selected rows and rows that already have a stored mapping.
	 */
	private class DocumentWrapperListModel extends AbstractListModel implements MutableListModel {
		List<DocumentWrapper> mappedItems = new ArrayList<DocumentWrapper>();
		List<DocumentWrapper> items = new ArrayList<DocumentWrapper>();
		Session session;

		/**
		 * Mappings with a null payment amount are the ones updateMappings cleared, so they are not
		 * shown again. totalMap is emptied first, and every kept row is then put back with its
		 * stored amount.
		 */
		public void setMappedItems(Set<BankStatementLineMapping> mappings) {
			mappedItems.clear();
			clear();
			totalMap.clear();
			for (BankStatementLineMapping mapping : mappings) {
				if (mapping.getPaymentAmount() == null) continue;
				DocumentWrapper wrapper = new DocumentWrapper(mapping.getDocument());
				wrapper.setSelected(true);
				wrapper.setMapping(mapping);
				wrapper.setAmountToPay(mapping.getPaymentAmount());
				mappedItems.add(wrapper);
				items.add(wrapper);
				totalMap.put(wrapper, wrapper.getAmountToPay());
			}
			if (items.size() > 0) {
				fireIntervalAdded(this, 0, items.size() - 1);
			}
			BankStatementLineMappingsSelectorTable.this.updateAmountToPayLabel();
		}

		public void setSession(Session session) {
			this.session = session;
		}

		/**
		 * Removal is only announced when there was something to remove, because an interval from 0
		 * to -1 would be invalid.
		 */
		private void clear() {
			int i = items.size();
			if (i > 0) {
				items.clear();
				fireIntervalRemoved(this, 0, i - 1);
			}
		}

		/**
		 * Only elements currently shown can be refreshed; any other element throws.
		 */
		public void elementUpdated(Object element) {
			int index = items.indexOf(element);
			if (index == -1) {
				throw new IllegalArgumentException("this list model does not contain element " + element + ", so it cannot update it");
			}
			fireContentsChanged(this, index, index);
		}

		public void elementsUpdated() {
			if (getSize() > 0) fireContentsChanged(this, 0, getSize() - 1);
		}

		public Object removeElementAt(int index) {
			DocumentWrapper wrapper = items.remove(index);
			fireIntervalRemoved(this, index, index);
			return wrapper;
		}

		public boolean removeElement(Object element) {
			int index = items.indexOf(element);
			boolean value = items.remove(element);
			fireIntervalRemoved(this, index, index);
			return value;
		}

		public void removeElements(List elements) {
			for (Object element : elements) {
				removeElement(element);
			}
		}

		public void removeAllElements() {
			removeElements(getList());
		}

		public void replaceElement(Object element, Object otherElement) {
			throw new InternalError("not implemented!");
		}

		public void replaceElementAt(int index, Object newElement) {
			throw new InternalError("not implemented!");
		}

		/**
		 * Appends to the end and returns the new row's index.
		 */
		public int addElement(Object element) {
			items.add((DocumentWrapper) element);
			int index = items.size() - 1;
			fireIntervalAdded(this, index, index);
			return index;
		}

		public int indexOf(Object element) {
			return items.indexOf(element);
		}

		public List getList() {
			return items;
		}

		public int getSize() {
			return items.size();
		}

		public Object getElementAt(int i) {
			return items.get(i);
		}

		/**
		 * Syncs mappedItems first so rows ticked in the previous results survive, then rebuilds
		 * the list with the kept rows first and the found documents after them. Found documents
		 * equal to a kept row are skipped. Example: 2 kept rows and 5 hits, one of them kept, give
		 * 6 rows and a true result.
		 */
		public boolean search(String searchString) {
			updateMappedItems();
			clear();
			items.addAll(mappedItems);
			for (DocumentWrapper item : findDocuments(searchString)) {
				if (!mappedItems.contains(item)) items.add(item);
			}
			if (items.size() > 0) fireIntervalAdded(this, 0, items.size() - 1);
			return items.size() > mappedItems.size();
		}

		/**
		 * Each query returns the type letter, number, timestamp, id, party name (empty without a
		 * party), order number and order unpaid amount (gross total minus paid total). A null
		 * search string drops the filter and returns every non-cancelled document of that type.
		 */
		private List<DocumentWrapper> findDocuments(String searchString) {
			List<DocumentWrapper> list = new ArrayList<DocumentWrapper>();

			if (receivedInvoicesCheckBox.isSelected()) {
				Query q = session.createQuery(
					"SELECT 'R', ri.number, ri.documentTimestamp, ri.id, coalesce(ve.name, ''), po.number, po.grossTotal.amount - po.paidTotalAmount  " +
							"FROM ReceivedInvoice ri LEFT JOIN ri.order o LEFT JOIN o.vendor ve, PurchaseOrder po  " +
							"WHERE ri.cancelled = false AND po = o " +
							(searchString == null ? "" : " AND (lower(ri.number) LIKE lower(:search) OR normalizeString(ve.name) LIKE normalizeString(:search)) ") +
							" GROUP BY ri.number, ri.documentTimestamp, ri.id, ve.name, po.number, po.grossTotal, po.paidTotalAmount ");
				processQuery(q, searchString, list);
			}

			if (invoicesCheckBox.isSelected()) {
				Query q = session.createQuery(
						"SELECT 'I', iv.number, iv.documentTimestamp, iv.id, coalesce(pu.name, ''), so.number, so.grossTotal.amount - so.paidTotalAmount  " +
								"FROM Invoice iv LEFT JOIN iv.order o LEFT JOIN o.purchaser pu, SalesOrder so  " +
								"WHERE iv.cancelled = false AND so = o " +
								(searchString == null ? "" : " AND (lower(iv.number) LIKE lower(:search) OR normalizeString(pu.name) LIKE normalizeString(:search) OR lower(iv.reference) LIKE lower(:search)) "));
				processQuery(q, searchString, list);
			}

			if (quotationsCheckBox.isSelected()) {
				Query q = session.createQuery(
						"SELECT 'Q', qt.number, qt.documentTimestamp, qt.id, coalesce(pu.name, ''), so.number, so.grossTotal.amount - so.paidTotalAmount  " +
								"FROM Quotation qt JOIN qt.order o LEFT JOIN o.purchaser pu, SalesOrder so  " +
								"WHERE qt.cancelled = false AND so = o " +
								(searchString == null ? "" : " AND (lower(qt.number) LIKE lower(:search) OR normalizeString(pu.name) LIKE normalizeString(:search) OR lower(qt.reference) LIKE lower(:search)) "));
				processQuery(q, searchString, list);
			}

			return list;
		}

		private void processQuery(Query q, String searchString, List<DocumentWrapper> list) {
			// The term is wrapped in % for a substring match, and the parameter is bound only when
			// the query contains the filter clause.
			if (searchString != null) q.setString("search", "%" + searchString + "%");
			for (Object result : q.list()) {
				Object[] array = (Object[]) result;
				// The array positions follow the SELECT order; the first value chooses the wrapper
				// type.
				list.add(new DocumentWrapper(
						(String) array[0],
						(DocumentNumber) array[1],
						(Date) array[2],
						(Long) array[3],
						(String) array[4],
						(DocumentNumber) array[5],
						(BigDecimal) array[6]));
			}
		}

		/**
		 * Drops kept rows that were deselected and have no stored mapping, but keeps deselected
		 * rows that do have one so updateMappings can clear their amount. Then it adds newly
		 * selected rows from the current results.
		 */
		private void updateMappedItems() {
			for (Iterator<DocumentWrapper> it = mappedItems.iterator(); it.hasNext();) {
				DocumentWrapper wrapper = it.next();
				if (!wrapper.isSelected() && wrapper.getMapping() == null) {
					it.remove();
				}
			}
			for (DocumentWrapper wrapper : items) {
				if (wrapper.isSelected() && !mappedItems.contains(wrapper))
					mappedItems.add(wrapper);
			}
		}

		/**
		 * A selected row with a non-zero amount gets a mapping, created and added to the set if it
		 * does not exist. Only one of the three loaders returns a document, because only one id is
		 * non-zero. Any other row that has a mapping gets a null amount, which setMappedItems
		 * later skips.
		 */
		public void updateMappings(Set<BankStatementLineMapping> mappings) {
			updateMappedItems();
			for (DocumentWrapper wrapper : mappedItems) {
				BankStatementLineMapping mapping = wrapper.getMapping();
				Money paymentAmount = wrapper.getAmountToPay();
				if (wrapper.isSelected() && paymentAmount != null && !paymentAmount.isZero()) {
					if (mapping == null) {
						mapping = new BankStatementLineMapping();
						mappings.add(mapping);
					}
					mapping.setDocument(wrapper.getReceivedInvoice(session), wrapper.getInvoice(session), wrapper.getQuotation(session));
					mapping.setPaymentAmount(paymentAmount);
				} else {
					if (mapping != null)
						mapping.setPaymentAmount(null);
				}
			}
		}
	}

	protected enum DocumentWrapperType implements Localized {
		RECEIVED_INVOICE, INVOICE, QUOTATION;

		public String toLocalizedString() {
			// The localisation key is the fixed prefix plus the constant name, for example
			// ...DocumentWrapperType.INVOICE.
			return I18n.i18n("BankStatementLineMappingsSelectorTable.DocumentWrapperType." + name());
		}
	}

	/**
	 * One table row. Exactly one of the three ids is non-zero and identifies the document, which
	 * can then be loaded on demand with the session.
	 */
	public class DocumentWrapper {
		private DocumentWrapperType type;
		private DocumentNumber documentNumber;
		private Date documentDate;
		private String party;
		private DocumentNumber orderNumber;
		private Money unpaidAmount;
		private boolean selected;
		private Money amountToPay;
		private long receivedInvoiceId;
		private long invoiceId;
		private long quotationId;
		private BankStatementLineMapping mapping;
		private boolean mappingPending = false;

		/**
		 * Built from a search result row, where "R", "I" or "Q" selects the type. The type is set
		 * before processTransientMappings because the subtraction there depends on it. Newlines in
		 * the party name become spaces so the row stays on one line.
		 */
		public DocumentWrapper(String type, DocumentNumber number, Date documentDate, long id, String party, DocumentNumber orderNumber, BigDecimal amount) {
			unpaidAmount = new Money(amount);
			if ("R".equalsIgnoreCase(type)) {
				this.type = DocumentWrapperType.RECEIVED_INVOICE;
				receivedInvoiceId = id;
				processTransientMappings(ReceivedInvoice.class, id);
			} else if ("I".equalsIgnoreCase(type)) {
				this.type = DocumentWrapperType.INVOICE;
				invoiceId = id;
				processTransientMappings(Invoice.class, id);
			} else if ("Q".equalsIgnoreCase(type)) {
				this.type = DocumentWrapperType.QUOTATION;
				quotationId = id;
				processTransientMappings(Quotation.class, id);
			}
			this.documentNumber = number;
			this.documentDate = documentDate;
			this.party = party.replaceAll("\n", " ");
			this.orderNumber = orderNumber;
		}

		/**
		 * Built from a mapped document. The unpaid amount is the order's gross total with both
		 * discounts minus its paid total. The vendor must be present for received invoices, while
		 * a missing purchaser gives an empty party.
		 */
		public DocumentWrapper(Document document) {
			assert document != null : "document should not be null";
			if (document instanceof ReceivedInvoice) {
				this.type = DocumentWrapperType.RECEIVED_INVOICE;
				Order order = ((ReceivedInvoice)document).getOrder();
				party = order.getVendor().getFormattedName();
				orderNumber = order.getNumber();
				unpaidAmount = order.getGrossTotalWithBothDiscounts().subtract(order.getPaidTotal());
				receivedInvoiceId = document.getId();
			} else if ((document instanceof Invoice) || (document instanceof Quotation)) {
				Order order;
				if (document instanceof Invoice) {
					this.type = DocumentWrapperType.INVOICE;
					order = ((Invoice)document).getOrder();
					invoiceId = document.getId();
				} else {
					this.type = DocumentWrapperType.QUOTATION;
					order = ((Quotation)document).getOrder();
					quotationId = document.getId();
				}
				if (order.getPurchaser() != null)
					party = order.getPurchaser().getFormattedName();
				else
					party = "";
				orderNumber = order.getNumber();
				unpaidAmount = order.getGrossTotalWithBothDiscounts().subtract(order.getPaidTotal());
			} else {
				throw new IllegalArgumentException("Unsupported document " + document);
			}
			processTransientMappings(document.getClass(), document.getId());
			this.documentNumber = document.getNumber();
			this.documentDate = document.getDocumentTimestamp();
		}

		/**
		 * Goes through every statement line except the current one. Each pending amount for the
		 * same document (same class and id) is subtracted from the unpaid amount and marks the row
		 * as pending. Received invoice amounts are stored negative, so they are negated first.
		 * Example: invoice unpaid 100 with 40 pending on another line leaves 60 and a grey row.
		 */
		private void processTransientMappings(Class clazz, long id) {
			for (Map.Entry<BankStatementLine, Map<Document, Money>> entry : transientMappings.entrySet()) {
				if (entry.getKey().equals(line)) {
					continue;
				}
				Map<Document, Money> map = entry.getValue();
				for (Document key : map.keySet()) {
					if (classMatches(key.getClass(), clazz) && key.getId().equals(id)) {
						Money amount = map.get(key);
						if (amount != null) {
							System.out.println("amount = " + amount);
							unpaidAmount = unpaidAmount.subtract(type == DocumentWrapperType.RECEIVED_INVOICE ? amount.negate() : amount);
							mappingPending = true;
						}
					}
				}
			}
		}

		// Compares class names ignoring everything from the first '$' on
		private boolean classMatches(Class first, Class second) {
			// Example: "a.Invoice$1" and "a.Invoice" both reduce to "a.Invoice" and therefore
			// match.
			String firstName = first.getName().replaceAll("\\$.*", "");
			String secondName = second.getName().replaceAll("\\$.*", "");
			return firstName.equals(secondName);
		}

		public ReceivedInvoice getReceivedInvoice(Session session) {
			// An id of zero means the row is not this document type, so null is returned.
			if (receivedInvoiceId != 0)
				return (ReceivedInvoice) session.load(ReceivedInvoice.class, receivedInvoiceId);
			else
				return null;
		}

		public Invoice getInvoice(Session session) {
			if (invoiceId != 0)
				return (Invoice) session.load(Invoice.class, invoiceId);
			else
				return null;
		}

		public Quotation getQuotation(Session session) {
			if (quotationId != 0)
				return (Quotation) session.load(Quotation.class, quotationId);
			else
				return null;
		}

		public DocumentWrapperType getType() {
			return type;
		}

		public DocumentNumber getDocumentNumber() {
			return documentNumber;
		}

		public Date getDocumentDate() {
			return documentDate;
		}

		public String getParty() {
			return party;
		}

		public DocumentNumber getOrderNumber() {
			return orderNumber;
		}

		public Money getUnpaidAmount() {
			// Rounded to two decimals for display only; the stored value keeps its full precision.
			return unpaidAmount == null ? null : unpaidAmount.round(2);
		}

		public boolean isSelected() {
			return selected;
		}

		/**
		 * Records only the flag and the current amount in totalMap; unlike setSelectedWithAmount
		 * it never proposes an amount.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
			totalMap.put(this, selected ? amountToPay : null);
			updateAmountToPayLabel();
		}

		/**
		 * When a row without an amount becomes selected, its unpaid amount is put in the line's
		 * sign (negated for received invoices) and compared with the amount still open on the
		 * line. If the signs agree, the smaller magnitude is proposed; if they differ, no amount
		 * is set. Examples: unpaid 80 with 50 open gives 50; received invoice 80, as -80, with -30
		 * open gives -30; unpaid 80 with -20 open gives null.
		 */
		public void setSelectedWithAmount(boolean selected) {
			if (!this.selected && selected && this.amountToPay == null) {
				Money unpaidAmount;
				if (type == DocumentWrapperType.RECEIVED_INVOICE) {
					unpaidAmount = this.unpaidAmount.negate();
				} else {
					unpaidAmount = this.unpaidAmount;
				}
				Money unpaidOnLine = totalToPay.subtract(totalPaid);
				if (unpaidAmount.isNegative() == unpaidOnLine.isNegative()) {
					if (unpaidAmount.isNegative())
						this.amountToPay = ObjectUtils.greatest(unpaidAmount, unpaidOnLine);
					else
						this.amountToPay = ObjectUtils.least(unpaidAmount, unpaidOnLine);
				} else {
					this.amountToPay = null;
				}
			}
			this.selected = selected;
			totalMap.put(this, selected ? amountToPay : null);
			updateAmountToPayLabel();
		}

		public Money getAmountToPay() {
			return amountToPay;
		}

		public void setAmountToPay(Money amountToPay) {
			// A non-null amount also marks the row selected, but null does not deselect it;
			// totalMap is updated either way.
			this.amountToPay = amountToPay;
			if (amountToPay != null) selected = true;
			totalMap.put(this, amountToPay);
			updateAmountToPayLabel();
		}

		/**
		 * Equality uses the three ids only, so a search hit and a mapped row for the same document
		 * are equal for contains and indexOf. Any argument that is not a wrapper throws instead of
		 * returning false.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof DocumentWrapper))
				throw new IllegalArgumentException("Can't cast DocumentWrapper to " + o.getClass().getName());
			DocumentWrapper w = (DocumentWrapper) o;
			return receivedInvoiceId == w.receivedInvoiceId &&
					invoiceId == w.invoiceId &&
					quotationId == w.quotationId;
		}
		
		/**
		 * A case-sensitive substring test on the document number, the order number and the party.
		 */
		public boolean matches(String string) {
			return documentNumber.toString().contains(string) || orderNumber.toString().contains(string) || party.contains(string);
		}

		public BankStatementLineMapping getMapping() {
			return mapping;
		}

		public void setMapping(BankStatementLineMapping mapping) {
			this.mapping = mapping;
		}

		public boolean isMappingPending() {
			return mappingPending;
		}
	}
}
