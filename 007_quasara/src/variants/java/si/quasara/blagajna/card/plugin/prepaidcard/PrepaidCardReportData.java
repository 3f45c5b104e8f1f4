/*
 * Feeds the prepaid-card Jasper report: card-level values go in as parameters, and the card's
 * events become the report rows through an iterator-backed data source. Jasper calls next to move
 * to an event, then getFieldValue for each field of that row.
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

import si.quasara.blagajna.card.plugin.CardEventSummary;
import si.quasara.blagajna.card.plugin.CardSummary;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.common.i18n.DateFormatKey;

public class PrepaidCardReportData extends AbstractReportData {

    private List<CardEventSummary> cardEventSummaries;
    private CardSummary cardSummary;

    public PrepaidCardReportData(CardSummary cardSummary, List<CardEventSummary> cardEventSummaries) {
        // The compiled report path and a localized window title, with an English fallback, go to
        // the base class.
        super("/si/quasara/blagajna/sale/report/PrepaidCardReport.jasper", I18n.i18n("PrepaidCardReport.WindowTitle", "Prepaid card report"));
        this.cardSummary = cardSummary;
        this.cardEventSummaries = cardEventSummaries;
    }

    @Override
    public JasperReport getReport() throws JRException {
        return super.getReport();
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("cardNumber", cardSummary.getNumber());
        parameters.put("balance", I18n.i18n(cardSummary.getBalance()));
        parameters.put("name", cardSummary.getName());
        parameters.put("validTo", I18n.i18n(cardSummary.getValidTo(), DateFormatKey.SHORT_DATE));
        String unlimitedLocalizedString = I18n.i18n("PrepaidCardReportData.Unlimited", "unlimited");
        // A null daily limit prints the localized word for unlimited, so this parameter holds
        // either a string or the limit value itself.
        parameters.put("maxDailyUsages", cardSummary.getMaxDailyUsages() == null ? unlimitedLocalizedString : cardSummary.getMaxDailyUsages());
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // A new source is made for each request, so each fill starts again at the first event.
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {

        private Iterator<CardEventSummary> iterator;
        private CardEventSummary summary;

        public MyDataSource() {
            // Summaries are read in list order, one report row each.
            iterator = cardEventSummaries.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if(!iterator.hasNext()) {
                return false;
            }
            // Keeps the current event for getFieldValue, which therefore needs a preceding next
            // that returned true.
            summary = iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            if("date".equals(field.getName())) {
                return I18n.i18n(summary.getDate(), DateFormatKey.SHORT_DATETIME);
            }
            if("amount".equals(field.getName())) {
                return I18n.i18n(summary.getMonetaryChange());
            }
            if("documentDescription".equals(field.getName())) {
                return summary.getDocumentDescription();
            }
            // Any field other than date, amount and documentDescription gets null.
            return null;
        }
    }
}
