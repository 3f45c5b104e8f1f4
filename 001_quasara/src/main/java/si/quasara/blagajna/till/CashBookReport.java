/*
 * Supplies the data for a Jasper cash book report covering one sales interval. `getParameters`
 * formats the interval's begin timestamp as a short date and passes it along with the interval
 * number. `getDataSource` builds a fresh `ReportDataSource` for each call. That source does all
 * its database work in its constructor: it reads the opening balance, merges cash payments and
 * cash book events from the interval into one timestamp-ordered list, and Jasper then walks that
 * list through `next` and `getFieldValue`.
 */
package si.quasara.blagajna.till;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.dao.PaymentDAO;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.till.dao.CashBookEventDAO;
import si.quasara.blagajna.till.data.event.CashBookEvent;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class CashBookReport extends AbstractReportData {

	/**
	 * Interval whose begin timestamp sets the opening balance and the report date, and whose date
	 * interval selects the rows.
	 */
	private final SalesInterval salesInterval;

	public CashBookReport(final SalesInterval salesInterval) {
		super("/si/quasara/blagajna/sale/report/CashBookReport.jasper",
				I18n.i18n("CashBookReport.Title", "Cash book"));
		this.salesInterval = salesInterval;
	}

	@Override
	public Map<String, Object> getParameters() {
		final Map<String, Object> parameters = new HashMap<>();
		parameters.put("CashBookDate", I18n.i18n(salesInterval.getBeginTimestamp(),
				DateFormatKey.SHORT_DATE));
		parameters.put("CashBookNumber", salesInterval.getNumber().toString());

		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new ReportDataSource();
	}

	/**
	 * Iterates over rows that are fully built in the constructor; every row reports the same
	 * `previousBalance`.
	 */
	private class ReportDataSource implements JRDataSource {
		/**
		 * Raw iterator over `CashBookReportRow` items, so `next` casts each element.
		 */
		private Iterator iterator;
		/**
		 * Row most recently returned by `next`; `getFieldValue` reads its fields.
		 */
		private CashBookReportRow row;
		private Money previousBalance;

		public ReportDataSource() {
			Money paymentsBalance =
					PaymentDAO.getInstance(getSession()).getBalance(salesInterval.getBeginTimestamp());
			Money cashBookBalance =
					CashBookEventDAO
							.getInstance(getSession())
							.getBalance(salesInterval.getBeginTimestamp());
			// Opening balance is the sum of the payment balance and the cash book event balance
			// that the DAOs report for the interval's begin timestamp.
			previousBalance = paymentsBalance.add(cashBookBalance);

			final ArrayList<CashBookReportRow> rows = new ArrayList<>();
			// Add payments to cash book rows
			for (final Payment payment : PaymentDAO.getInstance(getSession()).findCashPayments(
					salesInterval.getDateInterval())) {
				CashBookReportRow cashBookReportRow = new CashBookReportRow();
				cashBookReportRow.setAmount(payment.getMoneyPaidInOrderCurrency());
				cashBookReportRow.setDescription(getPaymentDescription(payment));
				cashBookReportRow.setTimestamp(payment.getTimestamp());
				rows.add(cashBookReportRow);
			}

			// Add cash book events to cash book rows
			for (final CashBookEvent cashBookEvent : CashBookEventDAO
					.getInstance(getSession()).find(salesInterval.getDateInterval())) {
				rows.add(new CashBookReportRow(getCashBookEventDescription(cashBookEvent),
						(cashBookEvent.getCashAmount()), cashBookEvent.getTimestamp()));
			}

			if ( !rows.isEmpty()) {
				// `Collections.sort` is stable, so rows with equal timestamps keep their insertion
				// order, with payments ahead of cash book events.
				Collections.sort(rows, (row1, row2) -> DateUtils.compareNullSafe(row1.getTimestamp(),
						row2.getTimestamp()));
			}
			else {
				// Show one line with 0 amount filled in
				rows.add(new CashBookReportRow("", Money.ZERO, DateUtils.now()));
			}
			iterator = rows.iterator();
		}

		/**
		 * Appends a non-empty comment in parentheses, e.g. "Deposit" with comment "float" gives
		 * "Deposit (float)"; a null or empty comment adds nothing.
		 */
		private String getCashBookEventDescription(final CashBookEvent cashBookEvent) {
			return cashBookEvent.getLocalizedDescription() +
					(StringUtils.isEmptyOrNull(cashBookEvent.getComment()) ? "" :
							" (" + cashBookEvent.getComment() + ")");
		}

		private String getPaymentDescription(final Payment payment) {
			// Tips are checked first, so a tip payment that also has an invoice is still labelled
			// as a tip.
			if (payment.isTip() || payment.isManuallyAddedTip()) {
				return I18n.i18n("CashBookReportRow.Tip", "Tip");
			}
			else if (payment.getInvoice() != null) {
				return I18n.i18n("CashBookReportRow.InvoicePayment", "InvoicePayment")
						+ " " + payment.getInvoice().getNumber();
			}
			else {
				return I18n.i18n("CashBookReportRow.CashPayment", "Cash payment");
			}
		}

		@Override
		public boolean next() throws JRException {
			if ( !iterator.hasNext())
				return false;

			row = (CashBookReportRow) iterator.next();
			return true;
		}

		/**
		 * Matches Jasper field names exactly; any other name yields null.
		 */
		@Override
		public Object getFieldValue(final JRField field) throws JRException {
			if ("previousBalance".equals(field.getName()))
				return previousBalance;

			if ("description".equals(field.getName()))
				return row.getDescription();

			if ("cashBookAmount".equals(field.getName()))
				return row.getAmount();

			if ("receiptAmount".equals(field.getName()))
				return row.getReceiptAmount();

			if ("disbursementAmount".equals(field.getName()))
				return row.getDisbursementAmount();

			return null;
		}
	}
}
