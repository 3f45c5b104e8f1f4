/*
 * Builds a JasperReports report of cancelled invoices for one organization unit and date interval,
 * pairing each cancelled invoice with the invoice that replaced it when one can be found. The
 * constructor loads the compiled order-lines subreport once, and getParameters hands it to the
 * report under two names. Each getDataSource call creates a MyDataSource, which runs four HQL
 * queries up front and merges their results into one map keyed by the cancelled invoice. The
 * report engine then walks that map one entry at a time. Field values, including nested subreport
 * data sources, are built from the current entry only when the engine asks for them.
 */
package si.quasara.blagajna.sale.gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.event.CancelInvoiceEvent;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.common.data.DateTimeInterval;

public class CancelledInvoicesReport extends AbstractReportData {
	
	/**
	 * Vendor party that every query restricts invoices to, bound as the organizationUnit HQL
	 * parameter.
	 */
	private Party organizationUnit;
	/**
	 * Applied to the document timestamp of the cancelled or voided invoice in each query, never to
	 * its replacement.
	 */
	private DateTimeInterval dateInterval;
	private JasperReport orderLinesSubReport;

	public CancelledInvoicesReport(Party organizationUnit, DateTimeInterval dateInterval) {
		super("/si/quasara/blagajna/sale/report/CancelledInvoicesReport.jasper",
		    I18n.i18n("CancelledInvoicesReport.WindowTitle", "Cancelled invoices report"),
		    dateInterval);
		try {
			// The resource path is absolute, so loading through ZReport's class only picks the
			// class loader. A missing or unreadable file ends in a JRException, which is rethrown
			// unchecked so construction fails at once.
			this.orderLinesSubReport = (JasperReport) JRLoader.loadObject(ZReport.class.getResourceAsStream(
			    "/si/quasara/blagajna/sale/report/CancelledInvoicesOrderLinesSubReport.jasper"));
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
		this.organizationUnit = organizationUnit;
		this.dateInterval = dateInterval;
	}

	@Override
	public JasperReport getReport() throws JRException {
		return super.getReport();
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		// The same compiled subreport object serves both columns, and the template tells them
		// apart only by parameter name.
		parameters.put("CancelledOrderLinesSubReport", this.orderLinesSubReport);
		parameters.put("OkOrderLinesSubReport", this.orderLinesSubReport);
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		// A fresh source is made per call, so the queries run again each time and reflect current
		// data.
		return new MyDataSource();
	}

	private class MyDataSource implements JRDataSource {
		private Iterator<Map.Entry<Invoice,Invoice>> iterator;
		private Map.Entry<Invoice,Invoice> row;

		/**
		 * The queries run in this order on purpose. Each put replaces an earlier pairing for the
		 * same cancelled invoice, so later queries win, while the last query only adds invoices
		 * not yet present. Example: an invoice paired with a voiding invoice by the first query
		 * and with a valid invoice by the third is shown against the valid one.
		 */
		public MyDataSource() {
			// invoice that was cancelled mapped to (possibly) the invoice that was re-issued
			Map<Invoice,Invoice> map = new HashMap<>();

			// find voided invoices whose order was replaced by the order of a negative (voiding) invoice
			Query query = getSession().createQuery(
			    "SELECT DISTINCT iVoided, iVoid " +
			    "FROM Invoice iVoid, Invoice iVoided " +
			    "WHERE iVoid.order.vendorParty = :organizationUnit AND iVoid.order.grossTotal.amount < 0 " +
			    "AND iVoided.order.replacedByOrder = iVoid.order " +
				DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "iVoided.documentTimestamp"));
			query.setEntity("organizationUnit", organizationUnit);
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			for (Object row: query.list()) {
				// Each row is an Object[] in SELECT order: index 0 is the voided invoice, used as
				// the key, and index 1 is the negative invoice that voided it.
				map.put((Invoice)((Object[])row)[0], (Invoice)((Object[])row)[1]);
			}

			// find cancelled invoices for same order (where there is a new valid invoice for the same order)
			query = getSession().createQuery(
			    "SELECT DISTINCT iCancelled, iOk " +
			    "FROM Invoice iCancelled, Invoice iOk " +
			    " WHERE iCancelled.order.vendorParty = :organizationUnit AND iCancelled.cancelled = true AND iOk.cancelled = false " +
				"AND iCancelled.order = iOk.order " +
				DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "iCancelled.documentTimestamp"));
			query.setEntity("organizationUnit", organizationUnit);
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			// If one cancelled invoice has several non-cancelled invoices on its order, only the
			// pair returned last stays in the map.
			for (Object row: query.list()) {
				map.put((Invoice)((Object[])row)[0], (Invoice)((Object[])row)[1]);
			}

			// find cancelled invoices whose order was replaced by the order of a valid invoice
			query = getSession().createQuery(
			    "SELECT DISTINCT iCancelled, iOk " +
			    "FROM Invoice iCancelled, Invoice iOk JOIN iCancelled.order oCancelled " +
			    "WHERE iCancelled.order.vendorParty = :organizationUnit AND iCancelled.cancelled = true AND iOk.cancelled = false " +
				"AND oCancelled.replacedByOrder = iOk.order " +
				DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "iCancelled.documentTimestamp"));
			query.setEntity("organizationUnit", organizationUnit);
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			for (Object row: query.list()) {
				map.put((Invoice)((Object[])row)[0], (Invoice)((Object[])row)[1]);
			}

			// find invoices that were cancelled but for which there is no other invoice for that order
			Query cancelledQuery = getSession().createQuery(
			    "SELECT DISTINCT iCancelled " +
			    "FROM Invoice iCancelled " +
			    "WHERE iCancelled.order.vendorParty = :organizationUnit AND iCancelled.cancelled = true " +
				"AND NOT EXISTS (SELECT 1 FROM Invoice iOk WHERE iOk.cancelled = false AND iCancelled.order = iOk.order) " +
		    DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "iCancelled.documentTimestamp"));
			cancelledQuery.setEntity("organizationUnit", organizationUnit);
			DateTimeInterval.Hql.setQueryParameters(cancelledQuery, dateInterval);
			for (Object row: cancelledQuery.list()) {
				Invoice invoice = (Invoice)row;
				// The third query matches through replacedByOrder, so an invoice with no valid
				// invoice on its own order may already be paired with one on the replacing order.
				// This guard keeps that pairing instead of overwriting it with null.
				if (! map.containsKey(invoice)) {
					map.put(invoice, null);
				}
			}

			// HashMap iteration order is unspecified, so report rows are not sorted by number or
			// date.
			iterator = map.entrySet().iterator();
		}
		@Override
		public boolean next() throws JRException {
			if (! iterator.hasNext()) {
				return false;
			}
			row = iterator.next();
			return true;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			Invoice cancelledInvoice = row.getKey();
			// okInvoice is null for invoices added only by the last query, and each ok field below
			// handles that case.
			Invoice okInvoice = row.getValue();


			if ("cancelledInvoiceNumber".equals(field.getName())) {
				return cancelledInvoice.getNumber().toString();
			}
			if ("CancelledSubReportData".equals(field.getName())) {
				// Each request builds a new data source over the invoice's order lines, so the
				// subreport iterates them from the start.
				return generateOrderLinesSubReportDataSource(cancelledInvoice.getOrderLines());
			}
			if ("cancelledInvoiceTotal".equals(field.getName())) {
				return I18n.i18n(cancelledInvoice.getGrossTotal());
			}
			if ("cancelledInvoiceReason".equals(field.getName())) {
				CancelInvoiceEvent cancelEvent = cancelledInvoice.getCancelEvent();
				// An invoice flagged cancelled may still have no cancel event, and an empty reason
				// is shown then.
				return cancelEvent == null ? "" : cancelEvent.getReason();
			}
			if ("CancelledSubReportParameters".equals(field.getName())) {
				return new HashMap<String,Object>();
			}
			if ("okInvoiceNumber".equals(field.getName())) {
				// Without a replacement invoice, the number column shows the localized
				// WasNotIssued text instead of a number.
				return okInvoice == null ?
				    I18n.i18n("CancelledInvoicesReport.WasNotIssued", "ni bil izdan") :
				    okInvoice.getNumber().toString();
			}
			if ("OkSubReportData".equals(field.getName())) {
				// Returns null rather than a data source when there is no replacement invoice.
				return okInvoice == null ? null : generateOrderLinesSubReportDataSource(okInvoice.getOrderLines());
			}
			if ("OkSubReportParameters".equals(field.getName())) {
				return new HashMap<String,Object>();
			}
			if ("okInvoiceTotal".equals(field.getName())) {
				return okInvoice == null ? "" : I18n.i18n(okInvoice.getGrossTotal());
			}
			// Any field name not matched above yields null.
			return null;
		}

		/**
		 * IteratorDataSource walks the list and supplies getCurrentElement for the line being
		 * printed. The quantity is split into its amount and its metric code.
		 */
		private JRDataSource generateOrderLinesSubReportDataSource(List<OrderLine> orderLines) {
			return new IteratorDataSource<OrderLine>(orderLines) {
				@Override
				public Object getFieldValue(JRField jrField) {
					OrderLine orderLine = getCurrentElement();
					if ("productName".equals(jrField.getName())) {
						return orderLine.getProductName();
					}
					if ("quantityAmount".equals(jrField.getName())) {
						return orderLine.getQuantity().getAmount();
					}
					if ("quantityMetric".equals(jrField.getName())) {
						return orderLine.getQuantity().getMetric().getCode();
					}
					return null;
				}
			};
		}
	}
}
