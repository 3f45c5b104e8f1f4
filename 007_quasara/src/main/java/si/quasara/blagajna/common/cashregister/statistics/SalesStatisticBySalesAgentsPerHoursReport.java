/*
 * Builds a DynamicJasper report of gross sales per sales agent per hour over a sales interval,
 * reading the data through a Hibernate session. The constructor defines the columns, a per-agent
 * group with a gross-total footer sum, and a grand total. It then creates MyDataSource, which runs
 * the HQL query at once and keeps the rows in memory. collectData turns each queried
 * agent-and-hour row into a ReportDataSummary and inserts zero-amount rows for the hours between
 * two consecutive rows of the same agent. getJasperPrint fills the report from that data source,
 * which the engine reads through next and getFieldValue.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.ColumnProperty;
import ar.com.fdvs.dj.domain.DJCalculation;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.builders.GroupBuilder;
import ar.com.fdvs.dj.domain.constants.Border;
import ar.com.fdvs.dj.domain.constants.GroupLayout;
import ar.com.fdvs.dj.domain.constants.HorizontalAlign;
import ar.com.fdvs.dj.domain.constants.Page;
import ar.com.fdvs.dj.domain.entities.DJGroup;
import ar.com.fdvs.dj.domain.entities.DJGroupVariable;
import ar.com.fdvs.dj.domain.entities.columns.AbstractColumn;
import ar.com.fdvs.dj.domain.entities.columns.PropertyColumn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;

import org.hibernate.Query;
import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.gui.MgColumnBuilder;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ReflectionUtils;

public class SalesStatisticBySalesAgentsPerHoursReport {

    private DynamicReport dynamicReport;
    private MyDataSource dataSource;
    /**
     * The session must be open when the constructor runs, because the data is queried there and
     * not in getJasperPrint.
     */
    private Session session;
    private final int FONT_SIZE = 8;

    private MyGrossTotalStyle grossTotalStyle = new MyGrossTotalStyle(FONT_SIZE);
    private MyGrandTotalSumStyle grandTotalSumStyle = new MyGrandTotalSumStyle(FONT_SIZE);

    public SalesStatisticBySalesAgentsPerHoursReport(SalesInterval salesInterval, Session session)
            throws ClassNotFoundException, ColumnBuilderException {
        this.session = session;
        MgFastReportBuilder drb = new MgFastReportBuilder();

        drb.setTitle(I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.Title",
                "Sales statistic by sales agents per hours report"), false);
        drb.setPageSizeAndOrientation(new Page(1500, 226, true));

        Style titleStyle = new MgFastReportBuilder.TitleStyle();
        Style detailStyle = new MgFastReportBuilder.DetailStyle(FONT_SIZE);
        Style headerStyle = new MgFastReportBuilder.GroupHeaderStyle(FONT_SIZE);
        drb.setDefaultStyles(titleStyle, null, headerStyle, detailStyle);
        drb.setMargins(30, 20, 10, 10);

        // Column and field property names must match getters on ReportDataSummary, because
        // getFieldValue resolves them by reflection: salesAgentName, hourOfDayIntervalString and
        // grossTotalAmount map to getSalesAgentName, getHourOfDayIntervalString and
        // getGrossTotalAmount. The title reads waiter instead of sales agent when the settings
        // mark a restaurant.
        AbstractColumn salesAgentColumn = MgColumnBuilder.getNew()
                .setColumnProperty("salesAgentName", String.class.getName())
                .setTitle(OrganizationUnitSettings.getInstance().isRestaurant() ?
                        I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.Waiter", "Waiter"):
                        I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.SalesAgent", "Sales agent")).build();
        drb.addColumn(salesAgentColumn);
        drb.addColumn(I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.HourOfDay", "Hour of day"),
                "hourOfDayIntervalString", String.class, 80);

        // Registers the numeric field that the gross total column and both sums read.
        drb.addField(new ColumnProperty("grossTotalAmount", BigDecimal.class));
        AbstractColumn grossTotalColumn = MgColumnBuilder.getNew().setMoneyColumnProperty("grossTotalAmount")
                .setTitle(I18n.i18n("SalesStatisticBySalesAgentsPerHoursReport.GrossTotal", "Gross total"))
                .setWidth(126).setStyle(grossTotalStyle).setHeaderStyle(new MyGrossTotalHeaderStyle(FONT_SIZE))
                .build();
        drb.addColumn(grossTotalColumn);

        MgFastReportBuilder.MoneySumFooterFormatter moneyFormatter = new MgFastReportBuilder.MoneySumFooterFormatter();
        DJGroupVariable grossTotalSum = new DJGroupVariable(grossTotalColumn, DJCalculation.SUM,
                grossTotalStyle, moneyFormatter);

        GroupBuilder groupBuilder = new GroupBuilder();
        // Groups rows by the sales agent column value, shows that value in the group header, and
        // sums the agent's gross totals in the group footer.
        DJGroup salesAgentGroup = groupBuilder
                .setCriteriaColumn((PropertyColumn) salesAgentColumn)
                .addFooterVariable(grossTotalSum)
                .setFooterHeight(20, true)
                .setGroupLayout(GroupLayout.VALUE_IN_HEADER)
                .build();
        drb.addGroup(salesAgentGroup);

        // Grand total over all rows, with an empty legend so that only the amount appears.
        drb.addGlobalFooterVariable(grossTotalColumn, DJCalculation.SUM, grandTotalSumStyle,
                new MgFastReportBuilder.MoneyGrandTotalFormatter()).setGrandTotalLegend("");

        dynamicReport = drb.build();
        // Creating the data source here runs the query immediately, so each report object holds
        // the sales as they stood at construction time.
        dataSource = new MyDataSource(salesInterval);
    }

    /**
     * Right-aligned like its parent, with a one-point bottom border, and used for the grand total
     * cell.
     */
    public static class MyGrandTotalSumStyle extends MyGrossTotalStyle {

        public MyGrandTotalSumStyle(int fontSize) {
            super(fontSize);
            setBorderBottom(Border.PEN_1_POINT);
            setHorizontalAlign(HorizontalAlign.RIGHT);
        }
    }

    public static class MyGrossTotalSumStyle extends MyGrossTotalStyle {

        public MyGrossTotalSumStyle(int fontSize) {
            super(fontSize);
            setBorderBottom(Border.NO_BORDER);
        }
    }

    /**
     * Right-aligns the gross total cells and their group footer sum.
     */
    public static class MyGrossTotalStyle extends MgFastReportBuilder.DetailStyle {

        public MyGrossTotalStyle(int fontSize) {
            super(fontSize);
            setHorizontalAlign(HorizontalAlign.RIGHT);
        }
    }

    /**
     * Right-aligns the gross total column header to match its values.
     */
    private class MyGrossTotalHeaderStyle extends MgFastReportBuilder.GroupHeaderStyle {

        public MyGrossTotalHeaderStyle(int fontSize) {
            super(fontSize);
            setHorizontalAlign(HorizontalAlign.RIGHT);
        }
    }

    /**
     * Lays the report out with the classic layout manager and fills it from the data source built
     * in the constructor.
     */
    public JasperPrint getJasperPrint() throws JRException {
        return DynamicJasperHelper.generateJasperPrint(dynamicReport,
                new ClassicLayoutManager(), dataSource);
    }

    /**
     * Serves the precomputed summaries to the report engine one at a time, and currentSummary is
     * the row the engine is currently reading.
     */
    private class MyDataSource implements JRDataSource {

        private List<ReportDataSummary> data = new ArrayList<ReportDataSummary>();
        private Iterator<ReportDataSummary> itt;
        private ReportDataSummary currentSummary;

        public MyDataSource(SalesInterval salesInterval) {
            itt = collectData(salesInterval);
        }

        /**
         * The query sums gross totals converted to the organization currency with
         * get_currency_exchange_rate at each invoice's timestamp. It leaves out cancelled invoices
         * and invoices of cancelled orders, and keeps only invoices within the interval's dates.
         */
        private Iterator<ReportDataSummary> collectData(SalesInterval salesInterval) {
            Currency defaultCurrency = OrganizationUnitSettings.getInstance().getCurrency();
            // ORDER BY must start with sap, because the gap filling below compares each row only
            // with the one before it, so each agent's rows must be contiguous and in time order.
            Query query = session.createQuery("SELECT sap, extract(year from i.documentTimestamp), " +
                    "extract(month from i.documentTimestamp), extract(day from i.documentTimestamp)," +
                    " extract(hour from i.documentTimestamp), " +
                    "SUM(i.grossTotal.amount * get_currency_exchange_rate(i.grossTotal.currency, '" +
                    defaultCurrency.getCode() + "', i.documentTimestamp)) " +
                    "FROM Invoice i JOIN i.order o JOIN o.salesAgentParty sap " +
                    DateTimeInterval.Hql.createDateIntervalCondition("WHERE",
                            salesInterval.getDateInterval(), "i.documentTimestamp") +
                    "AND o.status != 'CANCELLED' AND i.cancelled = false " +
                    "GROUP BY sap, extract(year from i.documentTimestamp), " +
                    "extract(month from i.documentTimestamp), extract(day from i.documentTimestamp)," +
                    " extract(hour from i.documentTimestamp) " +
                    "ORDER BY sap, extract(year from i.documentTimestamp), " +
                    "extract(month from i.documentTimestamp), extract(day from i.documentTimestamp), " +
                    "extract(hour from i.documentTimestamp) ");

            // Binds the parameters that createDateIntervalCondition placed in the WHERE clause, so
            // both calls must use the same interval.
            DateTimeInterval.Hql.setQueryParameters(query, salesInterval.getDateInterval());
            Iterator itt = query.iterate();
            if (itt == null) return null;

            ReportDataSummary previousSummary = null;
            while (itt.hasNext()) {
                Object[] row = (Object[]) itt.next();
                Party salesAgent = (Party) row[0];
                Integer year = (Integer) row[1];
                Integer month = (Integer) row[2];
                Integer day = (Integer) row[3];
                Integer hourOfDay = (Integer) row[4];
                BigDecimal amount = (BigDecimal) row[5];
                // Each row's hour starts at minute zero, and its date comes from the extracted
                // year, month and day.
                ReportDataSummary summary = new ReportDataSummary(salesAgent, new TimeOfDay(hourOfDay, 0),
                        new Money(amount), DateUtils.createDate(year, month - 1, day));
                // Gaps are filled only between two rows of the same agent, so hours before an
                // agent's first sale and after the last one stay absent.
                if (previousSummary != null && salesAgent.equals(previousSummary.getSalesAgent())) {
                    data.addAll(summary.getMissingNoSaleSummaries(previousSummary));
                }
                data.add(summary);
                previousSummary = summary;
            }
            return data.iterator();
        }

        /**
         * Advances through the list built in collectData, and returning false ends the report.
         */
        @Override
        public boolean next() throws JRException {
            if (itt.hasNext()) {
                currentSummary = itt.next();
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            // Reads the value by calling the getter named after the field, for example field
            // grossTotalAmount calls getGrossTotalAmount.
            return ReflectionUtils.getValueFromGetter(currentSummary, jrField.getName());
        }
    }

    /**
     * One report row: an agent, the starting hour, the gross total and the date of that hour.
     */
    private class ReportDataSummary {

        private Party salesAgent;
        private TimeOfDay hourOfDay;
        private Money grossTotal;
        private Date date;

        private ReportDataSummary(Party salesAgent, TimeOfDay hourOfDay,
                                  Money grossTotal, Date date) {
            this.hourOfDay = hourOfDay;
            this.salesAgent = salesAgent;
            this.grossTotal = grossTotal;
            this.date = date;
        }

        public TimeOfDay getHourOfDay() {
            return hourOfDay;
        }

        public Party getSalesAgent() {
            return salesAgent;
        }

        public Money getGrossTotal() {
            return grossTotal;
        }

        public Date getDate() {
            return date;
        }

        /**
         * Example: hour 9 gives "09:00 - 10:00", and hour 23 wraps to "23:00 - 00:00".
         */
        public String getHourOfDayIntervalString() {
            return hourOfDay.toString("HH:mm") + " - " +
                    hourOfDay.plusHours(1).toString("HH:mm");
        }

        public BigDecimal getGrossTotalAmount() {
            return grossTotal.getAmount();
        }

        public String getSalesAgentName() {
            return salesAgent.getName();
        }

        /**
         * Returns zero-amount rows for each whole hour strictly between previousSummary and this
         * row. Example: previous at 9 and this at 12 on the same day gives daysDiff 0 and
         * hoursDiff 3, so rows for 10:00 and 11:00. Previous at 22 and this at 1 one day later
         * gives 24 + (1 − 22) = 3, so rows for 23:00 and 00:00. When hoursDiff is 1 or less, the
         * list is empty.
         */
        public List<ReportDataSummary> getMissingNoSaleSummaries(ReportDataSummary previousSummary) {
            assert getSalesAgent().equals(previousSummary.getSalesAgent());
            List<ReportDataSummary> list = new ArrayList<ReportDataSummary>();
            if (previousSummary == null) return list;

            int daysDIff = DateUtils.getDaysDiff(previousSummary.getDate(), getDate());
            int hoursDiff = daysDIff * 24 +  (hourOfDay.getHourOfDay() - previousSummary.getHourOfDay().getHourOfDay());
            for (int i = 1; i < hoursDiff; i++) {
                list.add(new ReportDataSummary(salesAgent, previousSummary.getHourOfDay().plusHours(i),
                        new Money(BigDecimal.ZERO), DateUtils.addHours(previousSummary.getDate(), i)));
            }
            return list;
        }
    }
}
