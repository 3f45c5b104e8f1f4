/*
 * Supplies parameters for a one-off till transfer report filled by the named Jasper template. The
 * constructor stores the transfer details, and getParameters turns them into localized strings on
 * each call.
 */
package si.quasara.blagajna.till;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.i18n.DateFormatKey;

public class TillEventManualReport extends AbstractReportData {

	private String description;
	private String fromTill;
	private String toTill;
	private Date date;
	private Money oldValue;
	private Money transferValue;

	public TillEventManualReport(String description, String fromTill, String toTill, Date date, Money oldValue, Money transferValue) {
		super("/si/quasara/blagajna/sale/report/TillEventManualReport.jasper",
				I18n.i18n("TillEventReport.Title", "Till event report"));
		this.description = description;
		this.fromTill = fromTill;
		this.toTill = toTill;
		this.date = date;
		this.oldValue = oldValue;
		this.transferValue = transferValue;
	}

	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("tillName", fromTill);
		parameters.put("transactionDescription", description);
		parameters.put("transactionDate", I18n.i18n(date, DateFormatKey.SHORT_DATETIME));
		parameters.put("beforeTransaction", oldValue.toLocalizedString());
		// The transferred amount is shown as leaving the till: with an old value of 200 and a
		// transfer of 50, the value is -50 and the after value is 150.
		parameters.put("transactionValue", transferValue.negate().toLocalizedString());
		parameters.put("afterTransaction", oldValue.subtract(transferValue).toLocalizedString());
		// The current user and the print time are read when parameters are built, not when the
		// object is constructed.
		parameters.put("user", User.currentUser().getPublicName());
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return null;
	}
}
