/*
 * Builds the data for a Jasper report of the current user's takings by payment type. The
 * constructor stores the rows, formats the date interval as a short date and adds the rounded
 * amounts into the "totalValue" parameter. getDataSource wraps the same rows in an inner source
 * that yields "paymentType" and "moneyAmount" for each row.
 */
package si.quasara.blagajna.statistics;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.common.i18n.DateFormatKey.SHORT_DATE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.statistics.StatisticsUtils.CurrentUserReportData;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.Sum;

public class PosStatisticForCurrentUserReportData  extends AbstractReportData
{
	private Map<String, Object> parameters;
	private List<CurrentUserReportData> data;

	public PosStatisticForCurrentUserReportData(List<CurrentUserReportData> dataArray, DateTimeInterval dateInterval)
	{
		// Path of the compiled report on the classpath; its parameter and field names must match
		// the keys used in this class.
		super("/si/quasara/blagajna/sale/report/PosStatisticForCurrentUserReport.jasper");

		data = dataArray;

		parameters = new HashMap<String, Object>();
		parameters.put("dateInterval", i18n(dateInterval, SHORT_DATE));

		Sum<Money> amount = new Sum<>();
		// Each amount is rounded with roundToCalculation before it is added, the same rounding the
		// data source applies per row, so the total equals the sum of the printed rows.
		for (CurrentUserReportData currentUserReportData : data) {
			amount.add(currentUserReportData.getAmount().roundToCalculation());
		}
		parameters.put("totalValue", amount.getValue() == null ? null : amount.getValue());
	}

	@Override public Map<String, Object> getParameters()
	{
		return parameters;
	}

	@Override public JRDataSource getDataSource()
	{
		// A new source over the same list is built on each call.
		return new MyDataSource(data);
	}


	private class MyDataSource  extends IteratorDataSource<CurrentUserReportData>
	{
		public MyDataSource(List<CurrentUserReportData> entries)
		{
			super(entries);
		}

		@Override public Object getFieldValue(JRField jrField) throws JRException
		{
			CurrentUserReportData entry = getCurrentElement();
			// Any field name other than these two yields null.
			if ("paymentType".equals(jrField.getName())) {
				return entry.getPaymentType();
			}
			else if ("moneyAmount".equals(jrField.getName())) {
				Money amount = entry.getAmount();
				return amount == null ? null : amount.roundToCalculation();
			}

			return null;
		}

	}
}
