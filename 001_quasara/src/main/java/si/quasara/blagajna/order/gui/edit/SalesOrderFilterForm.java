/*
 * Adapts the generic order filter to sales orders by supplying the entity class, field paths,
 * extra select columns, joins and search conditions that the inherited form combines into one HQL
 * query. The readAdditionalData and readDocumentNumbers overrides then enrich summaries keyed by
 * order id, querying in chunks of ids, with invoice numbers and, when the default party passes
 * isQuasara, customer initiator data. The debtDaysSubQueryEnabled flag switches one select column
 * between a real subquery and a placeholder, so it must be set before the select statement is
 * built.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.util.HqlUtils;

public class SalesOrderFilterForm extends OrderFilterForm {

	/**
	 * Read only inside createSelectStatement, so a change affects the next query that is built,
	 * not one already built.
	 */
	private boolean debtDaysSubQueryEnabled;

	public SalesOrderFilterForm() {
		intervalLabel.setWidgetI18n(I18n.widgetI18n("OrderFilterForm.DateEnteredLabel", "Date entered:"));
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and add would
		// throw UnsupportedOperationException. The null inserted at index 0 gives the combo box an
		// empty first choice ahead of the configured types.
		List<NewSalesOrderType> salesOrderTypes = new ArrayList<NewSalesOrderType>(Arrays.asList(NewSalesOrderType.getAvailableTypesBasedOnSettings()));
		salesOrderTypes.add(0, null);
		getSalesOrderTypeComboBox().setModel(new DefaultComboBoxModel<>(salesOrderTypes.toArray()));
		getSalesOrderTypeComboBox().setVisible(true);

		getPurchaserField().setVisible(true);
	}

	@Override
	protected Class<? extends Order> getOrderClass() {
		return SalesOrder.class;
	}

	@Override
	protected void readAdditionalData(Session session, Map<Long, OrderSummary> orderSummaries) {
		super.readAdditionalData(session, orderSummaries);

		if (Party.defaultParty().isQuasara()) {
			readQuasaraCustomerInitiators(session, orderSummaries);
		}
	}

	private void readQuasaraCustomerInitiators(Session session, Map<Long, OrderSummary> orderSummaries) {
		// Each chunk of ids gets its own query, which keeps every IN clause bounded in size.
		for (HqlUtils.IdChunk orderIds : HqlUtils.splitIntoChunks(orderSummaries.keySet())) {
			// A customer record matches when its party is either the delivery receiver or the
			// purchaser. The left joins keep customers that have no initiator, which yields a null
			// name. When several records match one order, later rows overwrite earlier values.
			Query query = session.createQuery("SELECT so.id, p.name, mc.initiatorTo, mc.installationDate"
					+ " FROM SalesOrder so, QuasaraCustomer mc LEFT JOIN mc.initiator i LEFT JOIN i.party p"
					+ " WHERE (mc.party.id = so.deliveryReceiverParty.id OR mc.party.id = so.purchaserParty.id)"
					+ " AND mc.deleted = false"
					+ " AND so.id IN " + HqlUtils.buildInClause(orderIds));
			
			for (Object[] row : (List<Object[]>)query.list()) {
				// The cast assumes every summary in the map is a SalesOrderSummary; any other
				// subtype would throw ClassCastException.
				SalesOrderSummary orderSummary = (SalesOrderSummary)orderSummaries.get(row[0]);
				if (orderSummary == null) {
					continue;
				}
				
				orderSummary.setQuasaraCustomerInitiator((String) row[1]);
				orderSummary.setQuasaraCustomerInitiatorTo((Date) row[2]);
				orderSummary.setQuasaraCustomerInstallationDate((Date) row[3]);
			}
		}
	}

	@Override
	protected void readDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
		readInvoiceNumbers(session, orderSummaries);
	}

	private void readInvoiceNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
		for (HqlUtils.IdChunk orderIds : HqlUtils.splitIntoChunks(orderSummaries.keySet())) {
			// Ascending order on cancelled puts false before true under the usual boolean
			// ordering, so a non-cancelled invoice tends to become the primary number.
			Query query = session.createQuery("SELECT o.id, i.number, i.cancelled FROM Invoice i JOIN i.order o" + " WHERE o.id IN " + HqlUtils.buildInClause(orderIds) + " ORDER BY i.cancelled");

			for (Object[] row : (List<Object[]>)query.list()) {
				SalesOrderSummary orderSummary = (SalesOrderSummary)orderSummaries.get(row[0]);
				if (orderSummary == null) {
					continue;
				}

				// The number column is mapped to DocumentNumber, and the row's cancelled flag is
				// copied onto it. The first row per order fills the primary slot, and every later
				// row is added to the other numbers.
				DocumentNumber number = (DocumentNumber)row[1];
				number.setCancelled((Boolean)row[2]);
				if (orderSummary.getInvoiceNumber() == null) {
					orderSummary.setInvoiceNumber(number);

				} else {
					orderSummary.addOtherInvoiceNumber(number);
				}
			}
		}
	}

	@Override
	protected List<String> createDocumentNumbersSearchConditions() {
		// Each condition matches the order when any of its related documents has a number LIKE the
		// shared :searchString parameter, which the caller must bind.
		return Arrays.asList(
				"o IN (SELECT i.order FROM Invoice i WHERE i.number LIKE :searchString)",
				"o IN (SELECT q.order FROM Quotation q WHERE q.number LIKE :searchString)",
				"o IN (SELECT de2.order FROM DispatchDocument dd2 JOIN dd2.dispatchEvent de2 WHERE dd2.number LIKE :searchString)",
				"o IN (SELECT apd.order FROM AdvancePaymentDocument apd WHERE apd.number LIKE :searchString)",
				"o IN (SELECT conse.order FROM ConsignmentEvent conse WHERE conse.number LIKE :searchString)"
		);
	}

	@Override
	protected String organizationUnitFieldName() {
		return "o.vendorParty";
	}

	@Override
	protected String orderTypeFieldName() {
		return "o.salesOrderType";
	}

	@Override
	protected String createSelectStatement() {
		// Columns are appended in a fixed order, so anything reading result rows by position must
		// match it. The aliases sp and go come from createServicePointJoin and
		// createGroupOrderJoin. The final parenthesis closes one opened in the inherited select.
		return super.createSelectStatement()
				+ ", o.discount"
				+ ", o.dateReceived"
				+ ", o.customerPurchaseOrderReference"
				+ ", (SELECT MAX(dd.number) FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE dd.cancelled = false AND de.order = o)"
				+ ", go.number"
				+ ", (SELECT concat_func(sp.name, aggr_concat(asp.name)) FROM ServicePoint asp WHERE asp.id IN ELEMENTS(o.additionalServicePoints))"
				+ ", (SELECT aggr_concat_distinct(pm.name) FROM Payment p JOIN p.paymentMethod pm WHERE p.order = o)"
				+ ", (SELECT MIN(iv.paymentDueDate) FROM Invoice iv WHERE iv.order = o)"
				+ ", o.dispatchFromConsigneesInventory"
				+ ", p.description"
				+ ", " + createDebtDaysSubQuery()
				+ ", (SELECT MAX(p.timestamp) FROM Payment p WHERE p.order = o)"
				+ ", o.workstation.name"
				+ ", o.salesChannel.name)";
	}

	@Override
	protected String createAdditionalJoins() {
		return super.createAdditionalJoins()
				+ createServicePointJoin();
	}
	
	/**
	 * Public and static so other queries can reuse the join; the alias sp must match the one used
	 * in the select.
	 */
	public static String createServicePointJoin() {
		return " LEFT JOIN o.servicePoint sp ";
	}

	/**
	 * When disabled, now() fills the slot so the column count and positions stay unchanged. When
	 * enabled, the subquery gives the earliest due date among the purchaser's invoices that are
	 * not fully paid.
	 */
	private String createDebtDaysSubQuery() {
		if (debtDaysSubQueryEnabled) {
			return "(SELECT MIN(i.paymentDueDate) FROM Invoice i WHERE i.paidTotalAmount < i.grossTotal AND i.order.purchaserParty = p)";
		} else {
			return "now()";
		}
	}

	@Override
	protected List<String> createSearchStringConditions() {
		List<String> list = super.createSearchStringConditions();
		// Adds the customer purchase order reference to the fields that free-text search checks.
		list.add(createSearchCondition("o.customerPurchaseOrderReference"));
		return list;
	}

	@Override
	protected String createGroupOrderJoin() {
		return "LEFT JOIN o.groupOrder go\n";
	}

	public boolean isDebtDaysSubQueryEnabled() {
		return debtDaysSubQueryEnabled;
	}

	public void setDebtDaysSubQueryEnabled(boolean debtDaysSubQueryEnabled) {
		this.debtDaysSubQueryEnabled = debtDaysSubQueryEnabled;
	}

}
