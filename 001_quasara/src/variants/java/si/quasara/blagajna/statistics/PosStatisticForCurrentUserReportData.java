/*
 * Supplies the parameters and rows for the current-user POS statistics Jasper report, built from a
 * list of per-payment-type rows and a date interval. The constructor fills the parameter map once
 * with the formatted interval, the user name or a fixed text when nobody is logged in, the report
 * time and the organisation unit name. It also adds the sum of all row amounts, each rounded with
 * roundToCalculation. getDataSource exposes the same list through "paymentType" and "moneyAmount"
 * fields, and DraftCurrentUserReport reads these same names.
 */
package si.quasara.blagajna.statistics;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.Sum;

public class PosStatisticForCurrentUserReportData extends AbstractReportData {

	/**
	 * getParameters returns this map itself, so changes made by a caller show up in later reads.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private List<StatisticsUtils.CurrentUserReportData> data;

	public PosStatisticForCurrentUserReportData(List<StatisticsUtils.CurrentUserReportData> dataArray, DateTimeInterval dateInterval) {
		super("/si/quasara/blagajna/sale/report/PosStatisticForCurrentUserReport.jasper");
		data = dataArray;

		User user = User.currentUser();
		
		parameters.put("dateInterval", I18n.i18n(dateInterval, DateFormatKey.SHORT_DATE));
		parameters.put("currentUser", user.isNull()?"Ni prijavljen":user.getPublicName());
		parameters.put("reportDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("orgUnit", Party.currentOrganizationUnit().getName());

		Sum<Money> amount = new Sum<Money>();
		// Every row must have a non-null amount here, since roundToCalculation is called on it
		// directly. In contrast, getFieldValue maps a null amount to null.
		for( StatisticsUtils.CurrentUserReportData currentUserReportData : data ) {
			amount.add(currentUserReportData.getAmount().roundToCalculation());
		}
		parameters.put("totalValue", amount.getValue() == null?null:amount.getValue());
	}

	@Override
	public Map<String, Object> getParameters() { return parameters; }
	
	@Override
	public JRDataSource getDataSource() { return new MyDataSource(data); }

	private class MyDataSource extends IteratorDataSource<StatisticsUtils.CurrentUserReportData> {

		public MyDataSource(List<StatisticsUtils.CurrentUserReportData> entries) { super(entries); }

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// The current row is whatever the iterator is positioned on. Any field name other than
			// the two handled yields null.
			StatisticsUtils.CurrentUserReportData entry = getCurrentElement();
			if( "paymentType".equals(jrField.getName()) ) return entry.getPaymentType();
			if( "moneyAmount".equals(jrField.getName()) ) {
				Money amount = entry.getAmount();
				return amount == null ? null : amount.roundToCalculation();
			}
			return null;
		}
		
	}

}
