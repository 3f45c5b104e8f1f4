/*
 * Builds a report of the amend-order-line events on sales orders sold by the given organization
 * units within a date interval, optionally for a single user. The single interval is wrapped in a
 * list so that the multi-interval HQL helpers and the "includedDateIntervals" parameter can use
 * it. The data source runs its query once when created, holds every row, steps through them with
 * next(), and maps each Jasper field name to a fixed position in the current row. Events caused by
 * an order split are filtered out unless the flag asks for them.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

@SuppressWarnings("unchecked")
public class AmendOrderLinesReport extends AbstractReportData {

	private List<DateTimeInterval> dateIntervals;
	private User user;
	private Collection<Party> organizationUnits;
	private boolean includeOrderSplitEvents;

	public AmendOrderLinesReport(DateTimeInterval dateInterval, Collection<Party> organizationUnits, User user, boolean includeOrderSplitEvents) {
		super("/si/quasara/blagajna/sale/report/AmendOrderLinesReport.jasper",
				I18n.i18n("AmendOrderLinesReport.Title", "Amend order lines report"));
		// The list form is what createDateIntervalsCondition, setQueryParameters and the
		// "includedDateIntervals" parameter all take.
		this.dateIntervals = Collections.singletonList(dateInterval);
		this.organizationUnits = organizationUnits;
		this.user = user;
		this.includeOrderSplitEvents = includeOrderSplitEvents;
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();

		if (user == null) {
			parameters.put("user", I18n.i18n("AmendOrderLinesReport.AllUsers","All users"));
		} else {
			parameters.put("user", I18n.i18n("AmendOrderLinesReport.User","User: ") + user.getPublicName());
		}
		// The print date is the current time at the moment the parameters are requested.
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("allOrgUnits", StringUtils.build(this.organizationUnits, "\n", "\n", "name"));
		parameters.put("includedDateIntervals", StringUtils.build(this.dateIntervals, "\n", "\n", "localizedString"));
		// The organization is the current one, independent of the selected organization units.
		parameters.put("organization", Party.currentOrganizationUnit().getName());

		return parameters;
	}

	@Override
	public JasperReport getReport() throws JRException {
		return super.getReport();
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}

	private class MyDataSource implements JRDataSource {

		private Iterator iterator;
		private Object[] row;
		private List<Object> rows;

		public MyDataSource() {
			// The join of SalesOrder so to ao.order through so.id = o.id keeps only events on
			// sales orders and gives the gross-total helper a sales order to work from. The left
			// outer join keeps events with no new line, such as deletions and split moves, which
			// leaves positions 9 to 11 null. The ordering groups rows per user, then per order.
			Query query = getSession().createQuery(
					"SELECT "+
					       "u.id, " +
					       "up.name, " +
					       "so.number, " +
					       "ao.reason, " +
					       "ao.id, " +
					       "ao.timestamp, " +
					       "ol.productName, " +
					       "ol.quantity, " +
					       OrderLine.Hql.grossTotalWithBothDiscounts("so", "ol") + "," +
					       "nl.productName, " +
					       "nl.quantity, " +
					       OrderLine.Hql.grossTotalWithBothDiscounts("so", "nl") + " " +
					"FROM AmendOrderLineEvent ao, SalesOrder so JOIN ao.order o LEFT OUTER JOIN ao.newOrderLine nl JOIN ao.originalOrderLine ol JOIN ao.user u JOIN u.party up WHERE so.id = o.id AND o.vendorParty IN (:organizationUnits) " + getReasonCondition() +
					DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "ao.timestamp") + " " +
					(user != null ? "AND u = :user " : "") +
					"ORDER BY u.id, so.id"
					);

			DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
			// The user is bound only when its clause was added to the HQL, which keeps the named
			// parameters in step with the query text.
			if (user != null) {
				query.setParameter("user", user);
			}
			query.setParameterList("organizationUnits", organizationUnits);

			// All rows are loaded into memory at once, and next() only walks this list.
			rows = query.list();
			iterator = rows.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (iterator.hasNext()) {
				row = (Object[]) iterator.next();
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// Both quantities are read up front because the quantity fields and isDecrease all use
			// them.
			Quantity newQuantity = (Quantity) row[10];
			Quantity originalQuantity = (Quantity) row[7];
			if ("userId".equals(field.getName())) {
				return row[0];
			} else if ("userName".equals(field.getName())) {
				return row[1];
			} else if ("orderId".equals(field.getName())) {
				return row[2].toString();
			} else if ("reason".equals(field.getName())) {
				return row[3] == null ? null : row[3];
			} else if ("amendOrderId".equals(field.getName())) {
				return row[4];
			} else if ("amendOrderTimestamp".equals(field.getName())) {
				return I18n.i18n((Date) row[5], DateFormatKey.SHORT_DATETIME);
			} else if ("originalProductName".equals(field.getName())) {
				return row[6].toString();
			} else if ("originalQuantity".equals(field.getName())) {
				return originalQuantity;
			} else if ("originalGrossTotal".equals(field.getName())) {
				// Money is built from the amount alone, without a currency.
				return row[8] == null ? null : new Money((BigDecimal) row[8]);
			} else if ("newProductName".equals(field.getName())) {
				// With no new line, the reason picks the text to show; a null reason reads as a deletion.
				return row[9] == null ? getDeletionTypeString((String) row[3]) : row[9].toString();
			} else if ("newQuantity".equals(field.getName())) {
				return newQuantity;
			} else if ("newGrossTotal".equals(field.getName())) {
				return row[11] == null ? null : new Money((BigDecimal) row[11]);
			} else if ("isDecrease".equals(field.getName())) {
				// Since && binds tighter than ||, this is true when there is no new line, or when
				// both quantities exist and the new one is smaller. For example, 5 to 3 is true, 5
				// to 5 is false, and a missing original with a present new quantity is false.
				return newQuantity == null || originalQuantity != null && newQuantity.compareTo(originalQuantity) < 0;
			}
			// Any field name not matched above yields null.
			return null;
		}

		/**
		 * This matches the same "Split order" literal used in getReasonCondition.
		 */
		private String getDeletionTypeString(String reason) {
			return "Split order".equals(reason)
			? I18n.i18n("AmendOrderLinesReport.RowMoved.SplitOrder", "Moved because of order split")
			: I18n.i18n("AmendOrderLinesReport.RowDeleted", "Order line deleted");
		}

		private String getReasonCondition() {
			// IS NULL is needed because comparing a null reason with != is not true in HQL, so
			// without it events with no reason would be dropped as well.
			return includeOrderSplitEvents ? "" : " AND (ao.reason IS NULL OR ao.reason != 'Split order') ";
		}
	}
}
