/*
 * Feeds a Jasper A4 registrations report. The constructor runs the registration query once through
 * RegistrationsReportDataSource, and the header parameters and both data sources all read from
 * that one loaded instance. getParameters supplies the header texts, a compiled sums subreport
 * loaded from the classpath, and a rewindable source over the per-offer-type totals. getDataSource
 * wraps the sorted detail rows. Because the data is fetched at construction, a report object shows
 * the registrations as they were at that moment, while printDate is taken fresh on each
 * getParameters call.
 */
package si.quasara.blagajna.registration;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateInterval;
import si.quasara.common.i18n.DateFormatKey;

public class A4RegistrationsReport extends AbstractReportData {

    /**
     * Holds the rows and totals loaded once in the constructor; every later call reads these
     * results instead of querying again.
     */
    private final RegistrationsReportDataSource dataSource;

    public A4RegistrationsReport(DateInterval dateInterval) {
        super("/si/quasara/blagajna/order/report/RegistrationsReport.jasper", I18n.i18n("RegistrationsReport.Title", "Registrations report"));
        dataSource = new RegistrationsReportDataSource(getSession(), dateInterval);
    }

    @Override
    public Map<String, Object> getParameters() {
        HashMap<String, Object> parameters = new HashMap<>();

        // Falls back to an empty string when no organization unit is current, so this header
        // parameter is never null.
        parameters.put("allOrgUnits", Party.currentOrganizationUnit() == null ? "" : Party.currentOrganizationUnit().getName());
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
        parameters.put("from", I18n.i18n(dataSource.getDateInterval().getFromDate(), DateFormatKey.SHORT_DATE_ZEROPAD));
        parameters.put("to", I18n.i18n(dataSource.getDateInterval().getToDate(), DateFormatKey.SHORT_DATE_ZEROPAD));

        try {
            // A JRException while loading the compiled subreport is rethrown unchecked, so
            // getParameters fails instead of producing a report without the sums section.
            JasperReport dailySumsSubreport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/order/report/RegistrationsSumsSubReport.jasper"));
            // The loaded subreport is run through I18n.i18n before it is put into the parameters.
            I18n.i18n(dailySumsSubreport);
            parameters.put("sumsSubreport", dailySumsSubreport);
        } catch (JRException e) {
            throw new RuntimeException(e);
        }

        // The iterator is created lazily on the first next() and recreated by moveFirst(), so the
        // subreport can be run again from the start over the same totals, in the map's iteration
        // order.
        parameters.put("sumsSubreportDataSource", new JRRewindableDataSource() {
            private Iterator<Map.Entry<String, Long>> iter;
            public Map.Entry<String, Long> row;

            @Override
            public boolean next() throws JRException {
                if (iter == null) {
                    iter = dataSource.getSumsByDailyOfferType().entrySet().iterator();
                }
                if (iter.hasNext()) {
                    row = iter.next();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public Object getFieldValue(JRField field) throws JRException {
                if ("dailyOfferTypeName".equals(field.getName())) {
                    return row.getKey();
                } else if ("sum".equals(field.getName())) {
                    return row.getValue();
                } else {
                    return null;
                }
            }

            @Override
            public void moveFirst() throws JRException {
                iter = dataSource.getSumsByDailyOfferType().entrySet().iterator();
            }
        });

        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource(dataSource.getRows());
    }

    /**
     * Maps the field names used in the main report to row values: the date is returned already
     * formatted as a short zero-padded string, amount stays a Long, and unknown field names yield
     * null.
     */
    private class MyDataSource extends IteratorDataSource<RegistrationsReportDailyDataRow> {

        public MyDataSource(List<RegistrationsReportDailyDataRow> data) {
            setCollection(data);
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            RegistrationsReportDailyDataRow row = getCurrentElement();
            if ("date".equals(jrField.getName())) {
                return I18n.i18n(row.getDate(), DateFormatKey.SHORT_DATE_ZEROPAD);
            } else if ("dailyOfferTypeName".equals(jrField.getName())) {
                return row.getDailyOfferTypeName();
            } else if ("catalogProductName".equals(jrField.getName())) {
                return row.getCatalogProductName();
            } else if ("amount".equals(jrField.getName())) {
                return row.getAmount();
            } else {
                return null;
            }
        }
    }

}
