/*
 * Builds the data for a till return report: revenue per payment method since the till was
 * acquired, compared with the amounts the user entered on return. The constructor computes every
 * header parameter at once, including cash figures for the default payment method and overall
 * totals. The inner data source iterates over the entered amounts, producing one row per payment
 * method, and computes each field on demand from both maps. printReport sends the data either to
 * DraftTillReturnReport for text printing or to the Jasper template.
 */
package si.quasara.blagajna.till;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractPrintableReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;

public class TillReturnReportData extends AbstractPrintableReportData {

	/**
	 * Filled once by the constructor and returned as is by getParameters.
	 */
	Map<String,Object> parameters= new HashMap<>();
	private MyDataSource dataSource;
	private Map<PaymentMethod, Money> paymentsSinceAcquire;
	private Map<PaymentMethod, Money> enteredAmounts;

	public TillReturnReportData(Money change, Map<PaymentMethod, Money> paymentsSinceAcquire,
			Map<PaymentMethod, Money> enteredAmounts, User user, DateTimeInterval interval) {
		super("/si/quasara/blagajna/sale/report/TillReturnReport.jasper");
		this.paymentsSinceAcquire = paymentsSinceAcquire;
		this.enteredAmounts = enteredAmounts;
		PaymentMethod cashPaymentMethod = GlobalSettings.getInstance().getDefaultPaymentMethod();
		// Cash is the global default payment method; its revenue and entered amount may be missing
		// from the maps, which the null checks below handle.
		Money cashRevenue = paymentsSinceAcquire.get(cashPaymentMethod);
		Money enteredCashAmount = enteredAmounts.get(cashPaymentMethod);
		Money cashDifference = getDifference(cashPaymentMethod);
		parameters.put("header", OrganizationUnitSettings.getInstance().getReceiptHeader());
		parameters.put("acquireDate", I18n.i18n(interval.getFromDate(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
		parameters.put("returnDate", I18n.i18n(interval.getToDate() == null ? new Date() : interval.getToDate(),
				DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD));
		parameters.put("user", PartyUtils.getNameAndUsername(user));
		parameters.put("cashRevenue", I18n.i18n(cashRevenue == null ? new Money(BigDecimal.ZERO) : cashRevenue));
		// A missing entered amount, change or difference prints as a fixed placeholder string
		// instead of a formatted amount.
		parameters.put("returnedCash", enteredCashAmount == null ? "Ni podatka" : I18n.i18n(enteredCashAmount));
		parameters.put("change", change == null ? "Ni podatka" : I18n.i18n(change));
		parameters.put("difference", cashDifference == null ? "Ni podatka" : I18n.i18n(cashDifference));
		dataSource = new MyDataSource(enteredAmounts);
		Money totalAmount = new Money(BigDecimal.ZERO);
		// Sums every revenue entry; an empty map leaves the total at zero.
		for (Iterator iterator = paymentsSinceAcquire.values().iterator(); iterator.hasNext();) {
			Money eenteredAmount = (Money)iterator.next();
			totalAmount = totalAmount.add(eenteredAmount);
		}
		Money totalEnteredAmount = new Money(BigDecimal.ZERO);
		for (Iterator iterator = enteredAmounts.values().iterator(); iterator.hasNext();) {
			Money eenteredAmount = (Money)iterator.next();
			totalEnteredAmount = totalEnteredAmount.add(eenteredAmount);
		}
		parameters.put("totalRevenue", totalAmount);
		parameters.put("totalReturned", totalEnteredAmount);
		// A positive difference means more was returned than earned: revenue of 100 and 20 against
		// entered amounts of 110 and 20 gives 130 - 120 = 10.
		parameters.put("totalDifference", totalEnteredAmount.subtract(totalAmount));
		parameters.put("showBalance", OrganizationUnitSettings.getInstance().isShowBalanceOnTillReturnReport());
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public JRDataSource getDataSource() {
		return dataSource;
	}

	private class MyDataSource extends IteratorDataSource<Entry<PaymentMethod, Money>> {

		public MyDataSource(Map<PaymentMethod, Money> paymentsByMethod) {
			// Rows follow the entered-amount map, so a method with revenue but no entered amount
			// gets no row.
			super(paymentsByMethod.entrySet());
		}

		public Object getFieldValue(JRField jrField) throws JRException {
			PaymentMethod paymentMethod = getCurrentElement().getKey();
			if ("paymentMethod".equals(jrField.getName())) {
				return getCurrentElement().getKey().getName();
			} else if ("cardAmount".equals(jrField.getName())) {
				// A method with no recorded revenue shows zero revenue.
				if (!paymentsSinceAcquire.containsKey(paymentMethod)) {
					return I18n.i18n(new Money(BigDecimal.ZERO));
				}
				return I18n.i18n(paymentsSinceAcquire.get(paymentMethod));
			} else if ("enteredCardAmount".equals(jrField.getName())) {
				return I18n.i18n(getCurrentElement().getValue());
			} else if ("cardDifference".equals(jrField.getName())) {
				return I18n.i18n(getDifference(paymentMethod));
			} else if ("revenueLabel".equals(jrField.getName())) {
				return I18n.i18n("TillReturnReport.Revenue", "Revenue {0}:", new Object[]{paymentMethod.getName()});
			} else if ("enteredLabel".equals(jrField.getName())) {
				return I18n.i18n("TillReturnReport.EnteredAmount", "Returned {0}:", new Object[]{paymentMethod.getName()});
			} else if ("differenceLabel".equals(jrField.getName())) {
				return I18n.i18n("TillReturnReport.CardDifferenceLabel", "Difference {0}:", new Object[]{paymentMethod.getName()});
			}
			// Unknown field names yield null.
			return null;
		}
	}

	/**
	 * Returns entered minus revenue for one method, or null when nothing was entered for it.
	 */
	private Money getDifference(PaymentMethod paymentMethod) {
		Money paymentAmount = enteredAmounts.get(paymentMethod);
		// no entered amount means no known difference
		if (paymentAmount == null || !paymentsSinceAcquire.containsKey(paymentMethod)) {
			// With an entered amount but no revenue, the entered amount itself is the difference:
			// 50 entered and no revenue gives 50, the same as 50 - 0.
			return paymentAmount;
		}
		return paymentAmount.subtract(paymentsSinceAcquire.get(paymentMethod));
	}

	@Override
	public void printReport(String posPrinter) {
		// Draft printers take the text rendering; any other printer is filled from the Jasper
		// template through PrintUtils.
		if (PrintUtils.isDraftPrinter(posPrinter)) {
			DraftTillReturnReport report= new DraftTillReturnReport(posPrinter, this);
			report.printOnPosPrinter();
		} else {
			PrintUtils.print(this, posPrinter, "Till return report");
		}
	}

}
