/*
 * Builds the data for a prepaid card report that is filled from a compiled Jasper resource, with a
 * localized window title passed to the base class. Card-wide values such as number, balance,
 * holder name, expiry date and daily usage limit become report parameters. The card's event list
 * becomes the report rows through an inner data source. Both read the two fields set in the
 * constructor, so the summary and list must be in place before the report is filled.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;

import si.quasara.blagajna.card.plugin.CardForm;
import si.quasara.blagajna.card.plugin.CardSummary;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.common.i18n.DateFormatKey;

public class PrepaidCardReportData extends AbstractReportData {
    /**
     * Holds the report rows in list order; it is read only when a data source is created, so later
     * changes to the list still show up.
     */
    private List<CardForm.CardEventSummary> cardEventSummaries;
    private CardSummary cardSummary;

    public PrepaidCardReportData(CardSummary cardSummary, List<CardForm.CardEventSummary> cardEventSummaries) {
        super("/si/quasara/blagajna/sale/report/PrepaidCardReport.jasper", I18n.i18n(
                "PrepaidCardReport.WindowTitle", "Prepaid card report"));
        this.cardSummary = cardSummary;
        this.cardEventSummaries = cardEventSummaries;
    }

    @Override
    public JasperReport getReport() throws JRException {
        // Adds nothing to the base class; it only keeps the same report loading as the superclass.
        return super.getReport();
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("cardNumber", cardSummary.getNumber());
        parameters.put("balance", I18n.i18n(cardSummary.getBalance()));
        parameters.put("name", cardSummary.getName());
        parameters.put("validTo", I18n.i18n(cardSummary.getValidTo(), DateFormatKey.SHORT_DATE));
        String unlimitedLocalizedString = I18n.i18n("PrepaidCardReportData.Unlimited", "unlimited");
        // A null limit means the card has no daily cap, so the localized "unlimited" text is sent
        // instead; the parameter is therefore either a String or the limit number, and the report
        // field must accept both.
        parameters.put("maxDailyUsages", cardSummary.getMaxDailyUsages() == null ?
                unlimitedLocalizedString : cardSummary.getMaxDailyUsages());
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call returns a new iterator over the list, so every fill starts again at the first
        // event.
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {
        private Iterator<CardForm.CardEventSummary> iterator;
        /**
         * Holds the current row; it is null until next() first returns true, so Jasper must call
         * next() before reading fields.
         */
        private CardForm.CardEventSummary summary;

        public MyDataSource() {
            iterator = cardEventSummaries.iterator();
        }

        @Override
        public boolean next() throws JRException {
            // At the end of the list this returns false and leaves summary on the last row.
            if (!iterator.hasNext()) {
                return false;
            }
            summary = iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Fields are matched by name: date as a short date-time, amount as the localized
            // monetary change, and the document description as it is; any other field name gives
            // null.
            if ("date".equals(field.getName())) {
                return I18n.i18n(summary.getDate(), DateFormatKey.SHORT_DATETIME);
            }
            if ("amount".equals(field.getName())) {
                return I18n.i18n(summary.getMonetaryChange());
            }
            if ("documentDescription".equals(field.getName())) {
                return summary.getDocumentDescription();
            }
            return null;
        }
    }
}
