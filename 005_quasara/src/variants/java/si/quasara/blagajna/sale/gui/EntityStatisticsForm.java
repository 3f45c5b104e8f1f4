/*
 * Base panel for statistics views: the user picks a date interval and a grouping, Refresh loads
 * per-category series, and Print hands the loaded data to EntityStatisticsReport. Refresh first
 * checks the span against a limit for the chosen grouping, clears the old results and snapshots
 * the interval and grouping. In a long-running task it then calls the subclass's getStatisticData,
 * pads missing buckets with zeros in fillDateGaps, and builds a tabbed view with one line chart
 * plus one table per category. Subclasses supply the data and labels; getHQLDateField,
 * getDateFromHQLSelect and iterateResultSet let them group query results so the keys match the
 * chosen buckets.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import org.hibernate.Query;
import org.jfree.chart.ChartPanel;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperLineChart;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.JasperUtils;

public abstract class EntityStatisticsForm<DATA> extends JPanel {
    private MgComboBox groupByIntervalComboBox;
    private JDateIntervalChooser dateIntervalChooser;
    private JPanel mainPanel;
    private MgButton refreshButton;
    private JPanel dataPanel;
    private MgButton printButton;
    /**
     * The last loaded series, as category to bucket start date to value; it is null after
     * resetForm until the task assigns it.
     */
    private Map<String, Map<Date, BigDecimal>> dataMap;
    /**
     * The interval and grouping captured when Refresh started, so printing matches the loaded data
     * even if the controls have changed since.
     */
    private DateTimeInterval dataInterval;
    private EntityStatisticsIntervalGroups dataGroup;

    public EntityStatisticsForm() {
        super(new BorderLayout());

        $$$setupUI$$$();

        groupByIntervalComboBox.addItems(EntityStatisticsIntervalGroups.values());
        groupByIntervalComboBox.setRenderer(MgListCellRenderer.createLocalizedRenderer());
        groupByIntervalComboBox.setDefaultSelectedItem(EntityStatisticsIntervalGroups.BY_MONTHS);

        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // validateForm throws UserException on bad input before anything is cleared, so
                // the previous results stay on screen.
                validateForm();

                resetForm();
                dataInterval = dateIntervalChooser.getDateTimeInterval();
                dataGroup = (EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem();

                LongRunningTaskUtils.runTask(mainPanel, new InterruptibleLongRunningTask() {

                    @Override
                    public void interrupt(SwingWorker worker) {
                        worker.cancel(true);
                    }

                    @Override
                    public void run(ProgressCallBack progressCallBack) {
                        progressCallBack.updateProgress(null); //this is important to show gui the interrupt button will work
                        // The order matters here: gap filling needs the fetched map, and the chart
                        // and tables are built from the padded map.
                        dataMap = getStatisticData();
                        fillDateGaps();
                        CategoryDataset dataset = createDataset();
                        JSuperLineChart chart = new JSuperLineChart(I18n.i18n("EntityStatisticsForm.ChartTab.Title", "Chart view"));
                        ChartPanel chartPanel = new ChartPanel(chart.createChart(dataset,
                                I18n.i18n("EntityStatisticsForm.DomainAxis", "Date"), getRangeAxisLabel()));

                        JSuperTabbedPane tabbedPane = new JSuperTabbedPane();
                        tabbedPane.setTabLayoutPolicy(JSuperTabbedPane.SCROLL_TAB_LAYOUT);
                        tabbedPane.addTab(chart.getName(), chartPanel);

                        // Adds one table tab per category after the chart tab, with rows from
                        // getDataCollection.
                        for (String category : dataMap.keySet()) {
                            EntityStatisticsTable table = new EntityStatisticsTable(
                                    getDataCollection(dataMap.get(category),
                                            (EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()),
                                    isDataMoney(), getRangeAxisLabel());
                            tabbedPane.addTab(category, table);
                        }

                        dataPanel.setLayout(new BorderLayout());
                        dataPanel.add(tabbedPane, BorderLayout.CENTER);
                        // Print stays disabled when no category came back.
                        printButton.setEnabled(!dataMap.isEmpty());
                        repaint();
                    }

                    @Override
                    public String getTitle() {
                        return I18n.i18n("EntityStatisticsForm.ProgressStatusTitle", "Progress status");
                    }

                    @Override
                    public String getMajorText() {
                        return I18n.i18n("EntityStatisticsForm.PreparingData",
                                "Preparing statistics data. This may take a while...");
                    }

                    @Override
                    public String getMinorText() {
                        return null;
                    }

                    @Override
                    public boolean isMinorTextVisible() {
                        return false;
                    }

                    @Override
                    public void performAfterCompletion() {
                    }
                });
            }
        });

        printButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Uses the snapshot from the last Refresh; this button is enabled only after a
                // Refresh has loaded at least one category.
                ReportData reportData = new EntityStatisticsReport(
                        dataInterval,
                        dataMap, dataGroup,
                        isDataMoney(), getEntityNameForReport(), getRangeAxisLabel());
                try {
                    JasperUtils.showReport(mainPanel, reportData);
                } finally {
                    // close runs even if showing the report throws.
                    reportData.close();
                }
            }
        });
        add(mainPanel);
    }

    /**
     * Produces one row per bucket, each with its full interval; rows follow the map's iteration
     * order and are not sorted here.
     */
    private List<EntityStatisticsTableRow> getDataCollection(Map<Date, BigDecimal> data,
                                                             EntityStatisticsIntervalGroups groupInterval) {
        List<EntityStatisticsTableRow> list = new ArrayList<EntityStatisticsTableRow>();
        for (Map.Entry<Date, BigDecimal> entry : data.entrySet()) {
            list.add(new EntityStatisticsTableRow(getDateInterval(entry.getKey(), groupInterval), entry.getValue()));
        }
        return list;
    }

    /**
     * Expands a bucket start date into the whole bucket; the tables and the report's dateInterval
     * field use it. An unmatched group throws IllegalStateException.
     */
    public static DateTimeInterval getDateInterval(Date fromDate, EntityStatisticsIntervalGroups groupInterval) {
        switch (groupInterval) {
            case BY_DAYS:
                return DateTimeInterval.wholeDay(fromDate);
            case BY_WEEKS:
                return DateTimeInterval.createWeeklyDateInterval(fromDate);
            case BY_MONTHS:
                return DateTimeInterval.createMonthlyDateInterval(fromDate);
            case BY_YEARS:
                return DateTimeInterval.createYearInterval(DateUtils.getYear(fromDate));
            default:
                throw new IllegalStateException("Invalid EntityStatisticsIntervalGroup");
        }
    }

    /**
     * Adds zero values for buckets that have no data, reading the interval and grouping from the
     * controls rather than the snapshot. The month and year cases step from the truncated from
     * date and leave through continue. The day and week cases leave the switch through break and
     * so also run the seven-day pass below. Every loop stops at the interval end or at the current
     * time, whichever comes first, so no future buckets are added.
     */
    protected void fillDateGaps() {
        for (String category : dataMap.keySet()) {
            Date fromDate = dateIntervalChooser.getDateTimeInterval().getFromDate();
            Date toDate = dateIntervalChooser.getDateTimeInterval().getToDate();
            Map<Date, BigDecimal> innerMap = dataMap.get(category);

            switch ((EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()) {
                case BY_DAYS:
                    fromDate = DateUtils.truncToDate(fromDate);
                    while (fromDate.before(toDate) && fromDate.before(new Date())) {
                        if (!innerMap.keySet().contains(fromDate)) {
                            innerMap.put(fromDate, new BigDecimal(0));
                        }
                        fromDate = DateUtils.addDays(fromDate, 1);
                    }
                    break;
                case BY_WEEKS:
                    break;
                case BY_MONTHS:
                    fromDate = DateUtils.truncToMonth(fromDate);
                    while (fromDate.before(toDate) && fromDate.before(new Date())) {
                        if (!innerMap.keySet().contains(fromDate)) {
                            innerMap.put(fromDate, new BigDecimal(0));
                        }
                        fromDate = DateUtils.addMonths(fromDate, 1);
                    }
                    continue;
                case BY_YEARS:
                    fromDate = DateUtils.truncToYear(fromDate);
                    while (fromDate.before(toDate) && fromDate.before(new Date())) {
                        if (!innerMap.keySet().contains(fromDate)) {
                            innerMap.put(fromDate, new BigDecimal(0));
                        }
                        fromDate = DateUtils.addMonths(fromDate, 12);
                    }
                    continue;
                default:
                    continue;
            }

            // Weekly keys start where getDateFromHQLSelect put them, so the first key may be the
            // from date itself; an empty series starts at the from date.
            List<Date> dates = new ArrayList<Date>(innerMap.keySet());
            Collections.sort(dates);
            Date firstFromResultSet = dates.isEmpty() ? fromDate : dates.get(0);

            //fill before week dates
            // - dates are not nescesarilly filled for the interval, we need to fill them.
            Date date = firstFromResultSet;
            // Back-fills in seven-day steps and clamps the last step to fromDate. For example,
            // with fromDate Jan 1 and first key Jan 12, it stores Jan 5, then Dec 29 as Jan 1.
            if (date.after(fromDate)) {
                while (date.after(fromDate)) {
                    date = DateUtils.addDays(date, -7);
                    innerMap.put(date.before(fromDate) ? fromDate : date,
                            new BigDecimal(0));
                }
            }

            // When the first key is the clamped from date, stepping starts from the second key, so
            // the later weeks stay aligned with the query's week starts.
            Date firstDate = firstFromResultSet;
            if (firstDate.equals(fromDate) && dates.size() > 1) {
                firstDate = dates.get(1);
            }

            // This forward fill includes toDate itself, unlike the loops above.
            while ((firstDate.before(toDate) || firstDate.equals(toDate)) &&
                    firstDate.before(new Date())) {
                if (!innerMap.keySet().contains(firstDate)) {
                    innerMap.put(firstDate, new BigDecimal(0));
                }

                firstDate = DateUtils.addDays(firstDate, 7);
            }
        }
    }

    /**
     * Returns the select and group-by expression for the grouping. Weeks and months yield two
     * columns, unit then year, which getDateFromHQLSelect reads at firstDateIndex and
     * firstDateIndex + 1.
     */
    protected String getHQLDateField(String fieldName) {
        switch ((EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()) {
            case BY_DAYS:
                return "cast(" + fieldName + " as date)";
            case BY_WEEKS:
                return "extract(week from " + fieldName + "), extract(year from " + fieldName + ")";
            case BY_MONTHS:
                return "extract(month from " + fieldName + "), extract(year from " + fieldName + ")";
            case BY_YEARS:
                return "extract(year from " + fieldName + ")";
            default:
                throw new IllegalStateException("This should not happen!");
        }
    }

    /**
     * Turns one result row's grouping columns back into a bucket start date. A week starting
     * before the chosen from date is clamped to it, and fillDateGaps relies on that.
     */
    protected Date getDateFromHQLSelect(Object row[], int firstDateIndex) {
        switch ((EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()) {
            case BY_DAYS:
                return (Date) row[firstDateIndex];
            case BY_WEEKS:
                Date date = DateUtils.createDateFromWeek((Integer) row[firstDateIndex], (Integer) row[firstDateIndex + 1]);
                if (date.before(dateIntervalChooser.getDateTimeInterval().getFromDate())) {
                    return dateIntervalChooser.getDateTimeInterval().getFromDate();
                } else {
                    return date;
                }
            case BY_MONTHS:
                // The month column from extract runs 1 to 12 and is passed minus one; for example,
                // columns 3 and 2020 give createDate(2020, 2, 1).
                return DateUtils.createDate((Integer) row[firstDateIndex + 1],
                        ((Integer) row[firstDateIndex]) - 1, 1);
            case BY_YEARS:
                return DateUtils.createDate((Integer) row[firstDateIndex], 0, 1);
        }
        // Reached only when the grouping matches none of the cases above.
        return new Date();
    }

    /**
     * Drops the loaded series, disables Print and empties the tabs; it runs before each Refresh.
     */
    protected void resetForm() {
        dataMap = null;
        printButton.setEnabled(false);
        dataPanel.removeAll();
    }

    protected void iterateResultSet(ArrayList<DateTimeInterval> intervalArrayList, Map<Date, BigDecimal> dataMap, Query query) {
        iterateResultSet(intervalArrayList, dataMap, query, false);
    }

    /**
     * Binds the interval parameters, then stores each row's aggregate from column 0 under the
     * bucket date read from column 1 onward. A later row with the same bucket date replaces the
     * earlier value.
     */
    protected void iterateResultSet(ArrayList<DateTimeInterval> intervalArrayList, Map<Date, BigDecimal> dataMap, Query query, boolean isPurchase) {
        DateTimeInterval.Hql.setQueryParameters(query, intervalArrayList);
        Iterator<Object[]> consIterator = (Iterator<Object[]>) query.iterate();
        Object row[];
        Date key;
        BigDecimal money;
        while (consIterator.hasNext()) {
            row = consIterator.next();
            key = getDateFromHQLSelect(row, 1);
            money = (BigDecimal) row[0];

            dataMap.put(key, money);
        }
    }

    /**
     * Checks that both ends are set, then that the span in days is within the grouping's limit;
     * for example, 70 days grouped by days exceeds 62 and is rejected.
     */
    private void validateForm() {
        DateTimeInterval dateTimeInterval = dateIntervalChooser.getDateTimeInterval(true);
        Date fromDate = dateTimeInterval.getFromDate();
        Date toDate = dateTimeInterval.getToDate();
        if (fromDate == null || toDate == null) {
            throw new UserException(I18n.i18n("EntityStatisticsForm.SelectValidDateInterval",
                    "Please select valid date interval with from and to date."));
        }

        // The limits are 62 days for days, a year for weeks, and five years of months (5 × 365).
        int limit = 0;

        switch ((EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()) {
            case BY_DAYS:
                limit = 62;
                break;
            case BY_WEEKS:
                limit = 365;
                break;
            case BY_MONTHS:
                limit = 1825;
                break;
            case BY_YEARS:
                //fifteen years of 365 days
                limit = 5475;
                break;
        }

        if (DateUtils.getDaysDiff(fromDate, toDate) > limit) {
            throw new UserException(I18n.i18n("EntityStatisticsForm.SelectedIntervalToLong",
                    "Selected date interval is to long for selected grouping."));
        }

    }

    /**
     * Each category becomes a chart series with its dates sorted ascending. Column labels use
     * month-year for months, the year for years and a short date otherwise.
     */
    private CategoryDataset createDataset() {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        Map<Date, BigDecimal> innerMap;
        for (String category : dataMap.keySet()) {
            innerMap = dataMap.get(category);
            List<Date> keys = new ArrayList<Date>(innerMap.keySet());
            Collections.sort(keys);
            for (Date key : keys) {
                dataset.addValue(innerMap.get(key), category, I18n.i18n(key,
                        groupByIntervalComboBox.getSelectedItem().equals(EntityStatisticsIntervalGroups.BY_MONTHS) ?
                                DateFormatKey.MONTH_YEAR :
                                groupByIntervalComboBox.getSelectedItem().equals(EntityStatisticsIntervalGroups.BY_YEARS) ?
                                        DateFormatKey.YEAR :
                                        DateFormatKey.SHORT_DATE_ZEROPAD));
            }
        }
        return dataset;
    }

    protected DateTimeInterval getDateInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }

    /**
     * Must return category to bucket start date to value; fillDateGaps adds entries to the inner
     * maps in place.
     */
    public abstract Map<String, Map<Date, BigDecimal>> getStatisticData();

    public abstract void setData(DATA data);

    /**
     * Passed to the chart's range axis, to each table and to the report.
     */
    public abstract String getRangeAxisLabel();

    public abstract String getTitle();

    /**
     * Passed to the tables and to the report, where it switches moneyValue on.
     */
    public abstract boolean isDataMoney();

    /**
     * Becomes the report's entityName parameter.
     */
    public abstract String getEntityNameForReport();

    // Builds the form's components and their grid layout.
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A four-row grid holds the date chooser, then the grouping combo with Refresh and Print,
        // then a separator, and last the data panel that receives the tabs.
        mainPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date interval:");
        mgLabel1.setZz_i18n("EntityStatisticsForm.DateIntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupByIntervalComboBox = new MgComboBox();
        mainPanel.add(groupByIntervalComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Group by interval:");
        mgLabel2.setZz_i18n("EntityStatisticsForm.GroupByIntervalLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        refreshButton = new MgButton();
        refreshButton.setText("Refresh");
        refreshButton.setZz_i18n("EntityStatisticsForm.RefreshButton");
        mainPanel.add(refreshButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        mainPanel.add(separator1, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        dataPanel = new JPanel();
        dataPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(dataPanel, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        printButton = new MgButton();
        printButton.setEnabled(false);
        printButton.setText("Print");
        printButton.setZz_i18n("EntityStatisticsForm.PrintButton");
        mainPanel.add(printButton, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * The same panel the constructor adds to this form.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

    /**
     * The grouping choices; toLocalizedString looks up EntityStatisticsIntervalGroups.<name> for
     * display.
     */
    public static enum EntityStatisticsIntervalGroups implements Localized {
        BY_DAYS,
        BY_WEEKS,
        BY_MONTHS,
        BY_YEARS;

        public String toLocalizedString() {
            return I18n.i18n("EntityStatisticsIntervalGroups." + name());
        }

    }
}
