/*
 * Base for JasperReports data sources that list invoice payments split by tax type, for given date
 * intervals and organization units. Subclasses name the invoice date field used in the filter and
 * turn the lines from getInvoicePaymentLines into rows through createIterator; they must assign
 * the result to iterator before next is called. next walks that iterator, and getFieldValue looks
 * each field name up on the current row through ReflectionUtils.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ReflectionUtils;

public abstract class AbstractTaxesByPaymentMethodsDataSource<ROW> implements JRDataSource {
	private Session session;
	private List<DateTimeInterval> dateTimeIntervals;
	private Set<Party> organizationUnits;
	protected Iterator<ROW> iterator;
	protected ROW row;

	/**
	 * Single-interval form: wraps the interval's date range and its organization unit as singleton
	 * collections.
	 */
	public AbstractTaxesByPaymentMethodsDataSource(Session session, SalesInterval salesInterval) {
		this(session, Collections.singletonList(salesInterval.getDateInterval()), Collections.singleton(salesInterval.getOrganizationUnit()));
	}
	public AbstractTaxesByPaymentMethodsDataSource(Session session, List<DateTimeInterval> dateTimeIntervals, Set<Party> organizationUnits) {
		this.session = session;
		this.dateTimeIntervals = dateTimeIntervals;
		this.organizationUnits = organizationUnits;
	}

	/**
	 * Turns the fetched payment lines into the rows the report iterates.
	 */
	protected abstract Iterator<ROW> createIterator(List<InvoicePaymentLine> invoicePaymentLines);


	/**
	 * Because the query also groups by payment id, each tax type's gross repeats for every payment
	 * on an invoice. An invoice with 100.00 at one tax type and 50.00 at another, paid partly by
	 * card and partly by cash, gives four lines: both payments carry 100.00 and 50.00, each with
	 * its own paidAmount and the invoice's paidTotalAmount.
	 */
	@SuppressWarnings("unchecked") // For Hibernate iterate()
	protected List<InvoicePaymentLine> getInvoicePaymentLines() {
		// One row per invoice, accepted payment and tax type, excluding cancelled
		// invoices, with gross summed per group.
		Query query = getSession().createQuery(
				"SELECT i.id, pm.name, t.id, ap.moneyPaidInOrderCurrency, i.paidTotalAmount, SUM(" + OrderLine.Hql.grossTotalWithBothDiscounts("o2", "ol") + ") " +
						"FROM Invoice i " +
						"JOIN i.order o " +
						"JOIN o.vendorParty ou " +
						"JOIN i.orderLines ol " +
						"JOIN i.acceptedPayments ap " +
						"JOIN ap.paymentMethod pm " +
						"LEFT OUTER JOIN ol.taxOnLine.taxType t " +
						"LEFT JOIN ol.order o2 "  +
						"WHERE i.cancelled = false " +
						"AND ou IN (:orgUnits) " +
						DateTimeInterval.Hql.createDateIntervalsCondition("AND", getDateTimeIntervals(), getInvoiceDateField()) + " " +
						"GROUP BY i.id, ap.id, pm.name, t.id, ap.moneyPaidInOrderCurrency " +
						"ORDER BY i.id, pm.name");
		// The date condition and its bound values are both built from getDateTimeIntervals, so the
		// HQL placeholders and the parameters match.
		query.setParameterList("orgUnits", organizationUnits);
		DateTimeInterval.Hql.setQueryParameters(query, getDateTimeIntervals());

		List<InvoicePaymentLine> paymentLines = new ArrayList<>();
		Iterator paymentLinesIterator = query.iterate();
		while (paymentLinesIterator.hasNext()) {
			Object[] values = (Object[]) paymentLinesIterator.next();
			long invoiceId = (Long) values[0];
			String paymentMethodName = (String) values[1];
			// Can be null, because the tax type is reached through an outer join.
			Long taxTypeId = (Long) values[2];
			// The paid amount already arrives as Money, while the invoice total and the summed
			// gross arrive as BigDecimal and are wrapped.
			Money paidAmount = (Money) values[3];
			Money paidTotalAmount = new Money((BigDecimal)values[4]);
			Money grossTotal = new Money((BigDecimal)values[5]);

			paymentLines.add(new InvoicePaymentLine(invoiceId, paymentMethodName, paidAmount, paidTotalAmount, taxTypeId, grossTotal));
		}

		return paymentLines;
	}

	protected abstract String getInvoiceDateField();

	@Override
	public boolean next() throws JRException {
		// Returns false once the iterator is exhausted; row then still holds the last element.
		if (!iterator.hasNext())
			return false;
		row = iterator.next();
		return true;
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {
		return ReflectionUtils.getValueFromGetter(row, field.getName());
	}


	protected Session getSession() {
		return session;
	}

	protected List<DateTimeInterval> getDateTimeIntervals() {
		return dateTimeIntervals;
	}


	/**
	 * Holds one query row and has getters only.
	 */
	protected static class InvoicePaymentLine {
		private long invoiceId;
		private String paymentMethod;
		private Money paidAmount;
		private Money paidTotalAmount;
		private Long taxTypeId;
		private Money grossTotal;

		protected InvoicePaymentLine(long invoiceId, String paymentMethod, Money paidAmount, Money paidTotalAmount,
		                             Long taxType, Money grossTotal) {
			this.invoiceId = invoiceId;
			this.paymentMethod = paymentMethod;
			this.paidAmount = paidAmount;
			this.paidTotalAmount = paidTotalAmount;
			this.taxTypeId = taxType;
			this.grossTotal = grossTotal;
		}

		public long getInvoiceId() {
			return invoiceId;
		}

		public String getPaymentMethod() {
			return paymentMethod;
		}

		public Money getPaidAmount() {
			return paidAmount;
		}

		public Money getPaidTotalAmount() {
			return paidTotalAmount;
		}

		public Long getTaxTypeId() {
			return taxTypeId;
		}

		public Money getGrossTotal() {
			return grossTotal;
		}
	}
}
