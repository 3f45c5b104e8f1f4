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
import javax.swing.JTabbedPane;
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
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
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
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private JPanel mainPanel;
    private MgButton refreshButton;
    private JPanel dataPanel;
    private MgButton printButton;
    private JPanel manualDataSelectorHolderPanel;
    private JPanel manualSelectorLabelHolderPanel;
    private Map<String, Map<Date, BigDecimal>> dataMap;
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
                validateForm();
                resetForm();
                dataInterval = dateIntervalChooser.getDateTimeInterval();
                dataGroup = (EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem();

                final InterruptibleLongRunningTask interruptibleLongRunningTask = new InterruptibleLongRunningTask() {

                    @Override
                    public void interrupt(SwingWorker worker) {
                        worker.cancel(true);
                    }

                    @Override
                    public void run(ProgressCallBack progressCallBack) {
                        progressCallBack.updateProgress(null);
                        dataMap = getStatisticData();
                        fillDateGaps();
                        CategoryDataset dataset = createDataset();
                        JSuperLineChart chart = new JSuperLineChart(I18n.i18n("EntityStatisticsForm.ChartTab.Title", "Chart view"));
                        ChartPanel chartPanel = new ChartPanel(chart.createChart(dataset,
                                I18n.i18n("EntityStatisticsForm.DomainAxis", "Date"), getRangeAxisLabel()));
                        JSuperTabbedPane tabbedPane = new JSuperTabbedPane();
                        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
                        tabbedPane.addTab(chart.getName(), chartPanel);

                        for (String category : dataMap.keySet()) {
                            EntityStatisticsTable table = new EntityStatisticsTable(
                                    getDataCollection(dataMap.get(category), (EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()),
                                    isDataMoney(), getRangeAxisLabel());
                            tabbedPane.addTab(category, table);
                        }
                        dataPanel.setLayout(new BorderLayout());
                        dataPanel.add(tabbedPane, BorderLayout.CENTER);
                        printButton.setEnabled(!dataMap.isEmpty());
                        repaint();
                    }

                    @Override
                    public String getTitle() {
                        return I18n.i18n("EntityStatisticsForm.ProgressStatusTitle", "Progress status");
                    }

                    @Override
                    public String getMajorText() {
                        return I18n.i18n("EntityStatisticsForm.PreparingData", "Preparing statistics data. This may take a while...");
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
                };
                LongRunningTaskUtils.runTask(mainPanel, interruptibleLongRunningTask);
            }
        });

        printButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ReportData reportData = new EntityStatisticsReport(
                        dataInterval, dataMap, dataGroup,
                        isDataMoney(), getEntityNameForReport(), getRangeAxisLabel()
                );
                try {
                    JasperUtils.showReport(mainPanel, reportData);
                } finally {
                    reportData.close();
                }
            }
        });

        JComponent manualSelector = getManualDataSelector();
        if (manualSelector != null) {
            manualDataSelectorHolderPanel.add(manualSelector);
            manualSelectorLabelHolderPanel.add(getManualDataSelectorLabel());
        } else {
            manualDataSelectorHolderPanel.setVisible(false);
            manualSelectorLabelHolderPanel.setVisible(false);
        }

        add(mainPanel);
    }

    private List<EntityStatisticsTableRow> getDataCollection(Map<Date, BigDecimal> data, EntityStatisticsIntervalGroups groupInterval) {
        List<EntityStatisticsTableRow> list = new ArrayList<EntityStatisticsTableRow>();
        for (Map.Entry<Date, BigDecimal> entry : data.entrySet()) {
            list.add(new EntityStatisticsTableRow(getDateInterval(entry.getKey(), groupInterval), entry.getValue()));
        }
        return list;
    }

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

    protected void fillDateGaps() {
        for (String category : dataMap.keySet()) {
            Date date;
            Date fromDate = dateIntervalChooser.getDateTimeInterval().getFromDate();
            Date toDate = dateIntervalChooser.getDateTimeInterval().getToDate();
            Map<Date, BigDecimal> innerMap = dataMap.get(category);

            switch ((EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()) {
                // for days, months and years iterate over date gaps and add BigDecimal 0 where needed;
                // for weeks (and days) add to start and end of interval if first and last in resultSet are not with them
                case BY_DAYS:
                    fromDate = DateUtils.truncToDate(fromDate);
                    for (; fromDate.before(toDate) && fromDate.before(new Date()); fromDate = DateUtils.addDays(fromDate, 1)) {
                        if (!innerMap.keySet().contains(fromDate))
                            innerMap.put(fromDate, new BigDecimal(0));
                    }
                    break;
                case BY_WEEKS:
                    break;
                case BY_MONTHS:
                    fromDate = DateUtils.truncToMonth(fromDate);
                    for (; fromDate.before(toDate) && fromDate.before(new Date()); fromDate = DateUtils.addMonths(fromDate, 1)) {
                        if (!innerMap.keySet().contains(fromDate))
                            innerMap.put(fromDate, new BigDecimal(0));
                    }
                    continue;
                case BY_YEARS:
                    fromDate = DateUtils.truncToYear(fromDate);
                    for (; fromDate.before(toDate) && fromDate.before(new Date()); fromDate = DateUtils.addMonths(fromDate, 12)) {
                        if (!innerMap.keySet().contains(fromDate))
                            innerMap.put(fromDate, new BigDecimal(0));
                    }
                    continue;
                default:
                    continue;
            }
            List<Date> dates = new ArrayList<Date>(innerMap.keySet());
            Collections.sort(dates);
            Date firstFromResultSet = dates.isEmpty() ? fromDate : dates.get(0);
            date = firstFromResultSet;
            if (date.after(fromDate)) {
                while (date.after(fromDate)) {
                    date = DateUtils.addDays(date, -7);
                    innerMap.put(date.before(fromDate) ? fromDate : date, new BigDecimal(0));
                }
            }
            Date firstDate = firstFromResultSet;
            if (firstDate.equals(fromDate) && dates.size() > 1) {
                firstDate = dates.get(1);
            }
            for (; (firstDate.before(toDate) || firstDate.equals(toDate)) && firstDate.before(new Date()); firstDate = DateUtils.addDays(firstDate, 7)) {
                if (!innerMap.keySet().contains(firstDate))
                    innerMap.put(firstDate, new BigDecimal(0));
            }
        }
    }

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

    protected Date getDateFromHQLSelect(Object[] row, int firstDateIndex) {
        switch ((EntityStatisticsIntervalGroups) groupByIntervalComboBox.getSelectedItem()) {
            case BY_DAYS:
                return (Date) row[firstDateIndex];
            case BY_WEEKS:
                Date date = DateUtils.createDateFromWeek((Integer) row[firstDateIndex], (Integer) row[firstDateIndex + 1]);
                if (date.before(dateIntervalChooser.getDateTimeInterval().getFromDate()))
                    return dateIntervalChooser.getDateTimeInterval().getFromDate();
                else
                    return date;
            case BY_MONTHS:
                return DateUtils.createDate((Integer) row[firstDateIndex + 1], ((Integer) row[firstDateIndex] - 1), 1);
            case BY_YEARS:
                return DateUtils.createDate((Integer) row[firstDateIndex], 0, 1);
            default:
                return new Date();
        }
    }

    protected void resetForm() {
        dataMap = null;
        printButton.setEnabled(false);
        dataPanel.removeAll();
    }

    protected void iterateResultSet(ArrayList<DateTimeInterval> intervalArrayList, Map<Date, BigDecimal> dataMap, Query query) {
        iterateResultSet(intervalArrayList, dataMap, query, false);
    }

    protected void iterateResultSet(ArrayList<DateTimeInterval> intervalArrayList, Map<Date, BigDecimal> dataMap, Query query, boolean isPurchase) {
        DateTimeInterval.Hql.setQueryParameters(query, intervalArrayList);
        Iterator consIterator = query.iterate();
        while (consIterator.hasNext()) {
            Object[] row = (Object[]) consIterator.next();
            Date key = getDateFromHQLSelect(row, 1);
            BigDecimal amount = (BigDecimal) row[0];
            dataMap.put(key, amount);
        }
    }

    protected void validateForm() {
        // check intervalChooser values
        DateTimeInterval dateTimeInterval = dateIntervalChooser.getDateTimeInterval(true);
        Date fromDate = dateTimeInterval.getFromDate();
        Date toDate = dateTimeInterval.getToDate();

        if (fromDate != null && toDate != null) {
            // check that selected interval is less than limit for selected grouping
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
                    limit = 5475;
                    break;
                default:
                    break;
            }
            if (DateUtils.getDaysDiff(fromDate, toDate) > limit)
                throw new UserException(I18n.i18n("EntityStatisticsForm.SelectedIntervalToLong",
                        "Selected date interval is to long for selected grouping."));
        } else {
            throw new UserException(I18n.i18n("EntityStatisticsForm.SelectValidDateInterval",
                    "Please select valid date interval with from and to date."));
        }
    }

    private CategoryDataset createDataset() {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        for (String category : dataMap.keySet()) {
            Map<Date, BigDecimal> innerMap = dataMap.get(category);
            List<Date> keys = new ArrayList<Date>(innerMap.keySet());
            Collections.sort(keys);
            for (Date key : keys) {
                dataset.addValue(innerMap.get(key), category, I18n.i18n(key,
                        groupByIntervalComboBox.getSelectedItem().equals(EntityStatisticsIntervalGroups.BY_MONTHS) ? DateFormatKey.MONTH_YEAR :
                                groupByIntervalComboBox.getSelectedItem().equals(EntityStatisticsIntervalGroups.BY_YEARS) ? DateFormatKey.YEAR :
                                        DateFormatKey.SHORT_DATE_ZEROPAD));
            }
        }
        return dataset;
    }

    protected DateTimeInterval getDateInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }


    /////////////// abstract methods ///////////////

    public abstract java.util.Map<String, java.util.Map<java.util.Date, java.math.BigDecimal>> getStatisticData();

    public abstract void setData(DATA data);

    public abstract String getRangeAxisLabel();

    public abstract String getTitle();

    public abstract boolean isDataMoney();

    public abstract String getEntityNameForReport();

    public MgLabel getManualDataSelectorLabel() {
        return null;
    }

    /////////////// inner classes ///////////////

    public enum EntityStatisticsIntervalGroups implements Localized {
        BY_DAYS, BY_WEEKS, BY_MONTHS, BY_YEARS;

        @Override
        public String toLocalizedString() {
            return I18n.i18n("EntityStatisticsIntervalGroups." + name());
        }
    }

    public JComponent getManualDataSelector() {
        return null;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date interval:");
        mgLabel1.setZz_i18n("EntityStatisticsForm.DateIntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupByIntervalComboBox = new MgComboBox();
        mainPanel.add(groupByIntervalComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Group by interval:");
        mgLabel2.setZz_i18n("EntityStatisticsForm.GroupByIntervalLabel");
        mainPanel.add(mgLabel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        refreshButton = new MgButton();
        refreshButton.setText("Refresh");
        refreshButton.setZz_i18n("EntityStatisticsForm.RefreshButton");
        mainPanel.add(refreshButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        mainPanel.add(separator1, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        dataPanel = new JPanel();
        dataPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(dataPanel, new GridConstraints(4, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        printButton = new MgButton();
        printButton.setEnabled(false);
        printButton.setText("Print");
        printButton.setZz_i18n("EntityStatisticsForm.PrintButton");
        mainPanel.add(printButton, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        manualSelectorLabelHolderPanel = new JPanel();
        manualSelectorLabelHolderPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(manualSelectorLabelHolderPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        manualDataSelectorHolderPanel = new JPanel();
        manualDataSelectorHolderPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(manualDataSelectorHolderPanel, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
