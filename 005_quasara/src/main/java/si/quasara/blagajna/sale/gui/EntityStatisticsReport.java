/*
 * Supplies the compiled Jasper statistics template with header parameters and a row-by-row data
 * source. The data is a map from category to bucket start date to value. The constructor only
 * stores what the form passes in. getParameters adds the print time, the interval text and the
 * current organization unit's name. Each getDataSource call returns a fresh cursor that emits one
 * row per category and date pair, with categories in the map's iteration order and dates sorted
 * ascending within each category.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

public class EntityStatisticsReport extends AbstractReportData {

    /**
     * Shown as the report's included interval, and also passed to the superclass together with the
     * template path and the localized title.
     */
    private DateTimeInterval dateInterval;
    /**
     * The outer key is the category label, emitted as the "category" field; the inner key is the
     * start date of a grouping bucket, and the value is that bucket's total.
     */
    private Map<String, Map<Date, BigDecimal>> dataMap;
    /**
     * Chooses how each row's date is formatted and which bucket interval the "dateInterval" field
     * spans.
     */
    private EntityStatisticsForm.EntityStatisticsIntervalGroups intervalGroup;
    /**
     * When false, the "moneyValue" field yields null instead of a Money.
     */
    private boolean isMoneyReport;
    private String entityName;
    private String rangeAxisLabel;

    public EntityStatisticsReport(DateTimeInterval dateInterval,
                                  Map<String, Map<Date, BigDecimal>> dataMap,
                                  EntityStatisticsForm.EntityStatisticsIntervalGroups intervalGroup,
                                  boolean isMoneyReport, String entityName, String rangeAxisLabel) {
        super("/si/quasara/blagajna/sale/report/EntityStatisticsReport.jasper",
                I18n.i18n("EntityStatisticsReport.Title", "Entity statistics report"), dateInterval);
        this.dataMap = dataMap;
        this.dateInterval = dateInterval;
        this.intervalGroup = intervalGroup;
        this.isMoneyReport = isMoneyReport;
        this.entityName = entityName;
        this.rangeAxisLabel = rangeAxisLabel;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("includedDateInterval", dateInterval.toLocalizedString());
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("entityName", entityName);
        parameters.put("isMoneyReport", isMoneyReport);
        parameters.put("rangeAxisLabel", rangeAxisLabel);

        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    /**
     * Cursor over dataMap: the iterators hold the position, and the remaining fields hold the
     * current row, which getFieldValue reads after each next() that returns true.
     */
    private class MyDataSource implements JRDataSource {

        private Iterator<Map.Entry<String, Map<Date, BigDecimal>>> categoryIterator;
        private Iterator<Date> dateIterator;

        private Map.Entry<String, Map<Date, BigDecimal>> categoryMapEntry;
        private Date date;
        private BigDecimal value;
        private Currency currency;

        public MyDataSource() {
            categoryIterator = dataMap.entrySet().iterator();
            // The currency is read once per data source and attached to every moneyValue.
            currency = OrganizationUnitSettings.getInstance().getCurrency();
        }


        @Override
        public boolean next() throws JRException {
            // Rows run out only when no category is left and the current category's dates are used
            // up.
            if ((!categoryIterator.hasNext()) && (dateIterator == null || !dateIterator.hasNext())) {
                return false;
            } else {
                // Advances within the current category while dates remain; otherwise moves to the
                // next category and sorts its dates. For example, {A: {Feb, Jan}, B: {Mar}} yields
                // A/Jan, A/Feb, B/Mar, then false.
                if (dateIterator != null && dateIterator.hasNext()) {
                    date = dateIterator.next();
                    value = categoryMapEntry.getValue().get(date);
                } else {
                    categoryMapEntry = categoryIterator.next();
                    List<Date> keys = new ArrayList<Date>(categoryMapEntry.getValue().keySet());
                    Collections.sort(keys);
                    dateIterator = keys.iterator();
                    if (dateIterator.hasNext()) {
                        date = dateIterator.next();
                        value = categoryMapEntry.getValue().get(date);
                    }
                }
                return true;
            }
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Field names must match those declared in the report template; any name not matched
            // here yields null.
            if ("category".equals(field.getName())) {
                return categoryMapEntry.getKey();
            } else if ("value".equals(field.getName())) {
                return value;
            } else if ("moneyValue".equals(field.getName())) {
                if (isMoneyReport) {
                    return new Money(value, currency);
                }
            } else if ("dateInterval".equals(field.getName())) {
                // The full bucket interval for the row, for example the whole month when grouping
                // by months.
                return EntityStatisticsForm.getDateInterval(date, intervalGroup).toLocalizedString();
            } else if ("date".equals(field.getName())) {
                return I18n.i18n(date, intervalGroup.equals(
                        EntityStatisticsForm.EntityStatisticsIntervalGroups.BY_MONTHS) ? DateFormatKey.MONTH_YEAR :
                        DateFormatKey.SHORT_DATE_ZEROPAD);
            }
            return null;
        }
    }
}
