/*
 * Provides a lookup field for choosing a purchase order. The model loads lightweight summaries of
 * all orders with one HQL query and caches them. It then filters that cache in memory by the typed
 * text. The field converts between the selected summary and the PurchaseOrder entity. setCurrency
 * and refresh drop the cache so the next search reloads, and getOrder needs a Hibernate session
 * reachable from the widget.
 */
package si.quasara.blagajna.order.gui.edit;

import static si.quasara.blagajna.common.I18n.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

/** GUI component for picking {@link PurchaseOrder}s. */
public class PurchaseOrderField extends JLookupTableField {

	/**
	 * One model per field, kept here so setCurrency can still reach it after it is handed to the
	 * base class.
	 */
	private MyLookupFieldModel model= new MyLookupFieldModel();

	public PurchaseOrderField() {
		this.setActionCommand("OrderSelected");
		this.setTableColumnProviders(getTableColumnProviders());
		this.setLookupFieldModel(model);

		// Reads any current selection back as an entity and sets it again, so the held item is a
		// summary built by setOrder; with no selection both calls deal in null.
		PurchaseOrder order=getOrder();
		setOrder(order);
    }

	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(new PropertyPathTableColumnProvider[] {
				new PropertyPathTableColumnProvider(
					i18n("PurchaseOrderSelectorField.OrderNumberColumn", "Order"),
					DocumentNumber.class,
					"orderNumber"),
				new PropertyPathTableColumnProvider(
					i18n("PurchaseOrderSelectorField.DocumentNumberColumn", "Document"),
					DocumentNumber.class,
					"documentNumber"),
				new PropertyPathTableColumnProvider("documentDate",
					i18n("PurchaseOrderSelectorField.DocumentDateColumn", "Date"),
					Date.class,
					"documentDate",
					new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE))),
				new PropertyPathTableColumnProvider(i18n("PurchaseOrderSelectorField.VendorColumn", "Vendor"), String.class, "vendorName")
			});
	}

	public void setOrder(PurchaseOrder order) {
		// Builds the summary from the entity: the creation timestamp fills the date column and the
		// document number is null, unlike summaries from the lookup query, which carry receipt
		// document data. The vendor must be set, as its formatted name is read unconditionally.
		setSelectedItem(order==null ? null :
			new PurchaseOrderSummary(order.getId(), order.getNumber(), order.getCreatedTimestamp(), null, order.getVendor().getFormattedName()));
	}

	public PurchaseOrder getOrder() {
		if( getSelectedItem()==null )
			return null;

		// Loads the full entity by id through the widget's session, so the selected item must be a
		// PurchaseOrderSummary.
		Session session=MgWidgetUtils.getSession(this);
		return (PurchaseOrder) session.get(PurchaseOrder.class, ((PurchaseOrderSummary)getSelectedItem()).getId());
	}

	public void setCurrency(Currency currency) {
		this.model.setCurrency(currency);
	}


	private static class PurchaseOrderSummary {
		private long id;
		private DocumentNumber orderNumber;
		private Date documentDate;
		private String vendorName;
		private DocumentNumber documentNumber;

		/**
		 * Argument order and types must match the constructor expression in the lookup query,
		 * which names this class by its binary name with a dollar sign.
		 */
		public PurchaseOrderSummary(long id, DocumentNumber number, Date documentDate, DocumentNumber documentNumber, String vendorName) {
			super();
			this.id = id;
			this.orderNumber = number;
			this.documentDate = documentDate;
			this.vendorName=vendorName;
			this.documentNumber=documentNumber;
		}

		public long getId() {
			return this.id;
		}

		public DocumentNumber getOrderNumber() {
			return this.orderNumber;
		}

		public Date getDocumentDate() {
			return this.documentDate;
		}

		public String getVendorName() {
			return this.vendorName;
		}

		public DocumentNumber getDocumentNumber() {
			return this.documentNumber;
		}

		public boolean matches(String searchString) {
			// Only the search text is lowercased here, so searchString must not be null; how each
			// field is compared is left to StringUtils.matches.
			searchString=searchString.toLowerCase();
			return
				StringUtils.matches(searchString, orderNumber) ||
				StringUtils.matches(searchString, documentNumber) ||
				StringUtils.matches(searchString, vendorName);
		}

		@Override
		public String toString() {
			return i18n("PurchaseOrderSelectorField.SummaryDescription","Order: {0}, document {1}, {2}, date: {3}",
				new Object[] { orderNumber, documentNumber, vendorName, i18n(documentDate, DateFormatKey.SHORT_DATE) });
		}
	}


	private static class MyLookupFieldModel implements LookupFieldModel {
		/**
		 * Null means not loaded yet; the next findOptions call queries the database and fills it.
		 */
		private List<PurchaseOrderSummary> allOrders;
		private Currency currency;

		public List findOptions(String searchString) {
			if( allOrders==null )
			{
				Session session=HibernateUtils.createSession();
				try {
					// The two subqueries take, per order, the latest receipt document timestamp
					// and the highest receipt document number, so orders without receipts get
					// nulls in those columns.
					String query="SELECT new si.quasara.blagajna.order.gui.edit.PurchaseOrderField$PurchaseOrderSummary(\n"
						+"o.id, o.number, " +
								"(SELECT MAX(rd.documentTimestamp) FROM ReceiptDocument rd JOIN rd.receiptEvent re WHERE re.order = o), " +
								"(SELECT MAX(rd.number) FROM ReceiptDocument rd JOIN rd.receiptEvent re WHERE re.order = o), " +
								"o.vendor.name"
							+")\n"
						+"FROM PurchaseOrder o";

					// Keeps only orders whose first order line, index 0, is priced in the chosen
					// currency.
					if( currency!=null )
						query+=" WHERE o.orderLines[0].grossUnitPrice.currency = :currency";

					Query q=session.createQuery(query);
					if( currency!=null )
						q.setParameter("currency", currency);

			        // Assigned only when the query succeeds; if it throws, the cache stays null so
			        // the next search tries again, and the finally block still closes the session.
			        allOrders=q.list();
				}
				finally {
					session.close();
				}
			}

			// Filtering runs over the cached list, so later searches cost no query until the cache
			// is cleared.
			List<PurchaseOrderSummary> list=new ArrayList<PurchaseOrderSummary>();
			for( PurchaseOrderSummary orderSummary: allOrders )
			{
				if( orderSummary.matches(searchString) )
					list.add(orderSummary);
			}

            return list;
		}

		public void setCurrency(Currency currency) {
			this.currency=currency;
			// Clearing the cache makes the new currency restriction apply on the next search.
			allOrders=null;
		}

		public void refresh() {
			allOrders=null;
		}
	}
}
