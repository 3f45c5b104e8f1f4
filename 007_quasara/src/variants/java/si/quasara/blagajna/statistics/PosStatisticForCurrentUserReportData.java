/*
 * Collects the current user's totals per payment type for a Jasper report. The constructor stores
 * the rows and builds the header parameters, including a grand total. getDataSource exposes the
 * rows through an iterator with two fields. DraftCurrentUserReport reads these same parameters and
 * fields for its text printout.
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
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.Sum;

public class PosStatisticForCurrentUserReportData extends AbstractReportData {

    private Map<String, Object> parameters = new HashMap<String, Object>();
    private List<StatisticsUtils.CurrentUserReportData> data;

    public PosStatisticForCurrentUserReportData(List<StatisticsUtils.CurrentUserReportData> dataArray,
                                                DateTimeInterval dateInterval) {
        super("/si/quasara/blagajna/sale/report/PosStatisticForCurrentUserReport.jasper");
        this.data = dataArray;

        User user = User.currentUser();
        parameters.put("dateInterval", I18n.i18n(dateInterval, DateFormatKey.SHORT_DATE));
        // Falls back to a fixed not-logged-in text when no user is signed in.
        parameters.put("currentUser", user.isNull() ? "Ni prijavljen" : user.getPublicName());
        parameters.put("reportDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));

        // Rows without an amount are skipped, and each other amount is rounded before adding. The
        // total therefore equals the sum of the rounded values shown per row: with two-place
        // rounding, 1.004 and 2.004 give 3.00 rather than 3.01.
        Sum<Money> amount = new Sum<Money>();
        for (StatisticsUtils.CurrentUserReportData currentUserReportData : data) {
            if (currentUserReportData.getAmount() != null) {
                amount.add(currentUserReportData.getAmount().roundToCalculation());
            }
        }
        // If the sum received no amounts and holds no value, the parameter is stored as null,
        // which the printout renders as blank.
        parameters.put("totalValue", amount.getValue() == null ? null : amount.getValue());
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource(data);
    }

    private class MyDataSource extends IteratorDataSource<StatisticsUtils.CurrentUserReportData> {

        public MyDataSource(List<StatisticsUtils.CurrentUserReportData> dataList) {
            super(dataList);
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            // Rows are visited in list order, and the cast matches the generic element type.
            StatisticsUtils.CurrentUserReportData entry = (StatisticsUtils.CurrentUserReportData)getCurrentElement();
            if ("paymentType".equals(jrField.getName())) {
                return entry.getPaymentType();
            } else if ("moneyAmount".equals(jrField.getName())) {
                Money amount = entry.getAmount();
                // Rounded like the summed amounts, so each printed row matches what went into the
                // total.
                return amount == null ? null : amount.roundToCalculation();
            }
            return null;
        }
    }
}
