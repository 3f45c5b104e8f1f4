/*
 * Builds an HTML work-log report for the current user over this month or last month and stacks it
 * on the given JStackPanel with a close button that removes it again. Both public methods compute
 * the interval and header text, then hand them to showReport. That method reads per-day lines from
 * a WorkLogReport data source and renders them as table rows, with the period totals placed above
 * the daily rows. It adds balance and obligation rows only when the unit uses the advanced work
 * log, and closes the report in a finally block.
 */
package si.quasara.blagajna.common.cashregister;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.blagajna.user.gui.worklog.WorkLogReport;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLine;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineKey;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineSum;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class WorkTimeReportForm {

    public void showReportForThisMonth(JStackPanel stackPanel) {
        // The interval runs from the first of the month at midnight to now; for example, called on
        // the 17th at 14:30, it covers the 1st at 00:00 to the 17th at 14:30.
        Calendar from = Calendar.getInstance();
        Calendar to = (Calendar) from.clone();
        from.set(Calendar.DAY_OF_MONTH, 1);
        showReport(stackPanel, new DateTimeInterval(DateUtils.truncToDate(from.getTime()), to.getTime()),
                I18n.i18n("WorkTimeReportForm.ShowReportForThisMonth.Header", "Report for this month " +
                        "(from {0} to {1})",
                I18n.i18n(from.getTime(), DateFormatKey.SHORT_DATE),
                I18n.i18n(to.getTime(), DateFormatKey.SHORT_DATE)));
    }

    public void showReportForLastMonth(JStackPanel stackPanel) {
        Calendar from = Calendar.getInstance();
        // The month is moved back before cloning, so from and to both fall in the previous month;
        // Calendar clamps the day, so the 31st of March becomes the 28th of February in a common
        // year.
        from.add(Calendar.MONTH, -1);
        Calendar to = (Calendar) from.clone();
        from.set(Calendar.DAY_OF_MONTH, 1);
        // The last day comes from getActualMaximum, and getEndOfTheDay below extends it to the
        // day's end, giving for example February 1 at 00:00 to February 28 at end of day.
        to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
        showReport(stackPanel, new DateTimeInterval(DateUtils.truncToDate(from.getTime()), DateUtils.getEndOfTheDay(to.getTime())),
                I18n.i18n("WorkTimeReportForm.ShowReportForLastMonth.Header", "Report for last month " +
                        "(from {0} to {1})",
                I18n.i18n(from.getTime(), DateFormatKey.SHORT_DATE),
                I18n.i18n(to.getTime(), DateFormatKey.SHORT_DATE)));
    }

    private void showReport(
            final JStackPanel stackPanel,
            DateTimeInterval dateInterval,
            String header) {
        final JPanel panel = new JPanel(new BorderLayout(10, 10));
        final JEditorPane editorPane = createEditorPane();
        editorPane.setContentType("text/html");
        StringBuilder report = new StringBuilder("<html><h2>" + header + "</h2>");
        List<User> users = new ArrayList<>();
        User user = User.currentUser();
        users.add(user);
        // Computed before the report query in its own session and left at 0 unless the advanced
        // work log is used, the only case in which it is shown.
        int leaveBalance = getLeaveBalance(dateInterval, user);
        // The report is built for a one-element list holding only the current user.
        WorkLogReport workLogReport = new WorkLogReport(users, dateInterval, true, true, false, Collections.EMPTY_SET);
        try {
            WorkLogReport.WorkLogReportDataSource dataSource = (WorkLogReport.WorkLogReportDataSource) workLogReport.getDataSource();
            Map<WorkLogReportLineKey, WorkLogReportLine> reportData = dataSource.getReportData();
            if (reportData.isEmpty()) {
                report.append("<h3>").append(I18n.i18n("WorkTimeReportForm.ShowReport.NoEvents",
                        "In this period there are no events.")).append("</h3>");
            } else {
                report.append("<table>");
                WorkLogReportLineSum sum = null;
                StringBuilder reportContent = new StringBuilder();
                // Keys are sorted by their natural ordering so the days print in order rather than
                // in map order.
                List<WorkLogReportLineKey> keyList = new ArrayList<>(reportData.keySet());
                Collections.sort(keyList);
                for (Iterator<WorkLogReportLineKey> iterator = keyList.iterator(); iterator.hasNext(); ) {
                    WorkLogReportLineKey reportLineKey = iterator.next();
                    WorkLogReportLine line = reportData.get(reportLineKey);
                    // The first line's sums object becomes the accumulator and every later line's
                    // sums are added into it.
                    if (sum == null) {
                        sum = line.getDailySums();
                    } else {
                        sum.add(line.getDailySums());
                    }
                    reportContent.append("<tr>");
                    reportContent.append("<td><b>").append(I18n.i18n(reportLineKey.getDay(),
                            DateFormatKey.SHORT_DATE)).append("</b></td>");
                    // The first entry shares the row with the date cell; every later entry opens
                    // its own row with an empty first cell.
                    boolean isFirst = true;
                    for (WorkLogEntry WLentry : line.getEntries()) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            reportContent.append("<tr>");
                            reportContent.append("<td>&nbsp;</td>");
                        }
                        if (WLentry instanceof WorkLogEvent) {
                            WorkLogEvent event = (WorkLogEvent) WLentry;
                            reportContent.append("<td>").append(event.getType().toLocalizedString()).append("</td>");
                            reportContent.append("<td align='right'>").append(I18n.i18n(event.getDate(),
                                    DateFormatKey.HOUR_MINUTE)).append("</td>");
                        } else if (WLentry instanceof WorkLogInterval) {
                            WorkLogInterval interval = (WorkLogInterval) WLentry;
                            reportContent.append("<td>").append(interval.getType().toLocalizedString())
                                    .append("</td>");
                            reportContent.append("<td align='right'>")
                                    .append(WorkLogReport.formatDuration(interval.getDuration()))
                                    .append("</td>");
                        }
                        reportContent.append("</tr>");
                    }
                    // A day without entries still needs two empty cells to close its row.
                    if (isFirst) {
                        reportContent.append("<td>&nbsp;</td><td>&nbsp;</td>");
                        reportContent.append("</tr>");
                    }
                    // Per-state daily totals follow the entries as extra rows, with the first
                    // column left blank.
                    Map<WorkLogStateType, Long> dailySums = line.getDailySums().getDailySums();
                    if (!dailySums.isEmpty()) {
                        for (Map.Entry<WorkLogStateType, Long> stateSum : dailySums.entrySet()) {
                            reportContent.append("<tr><td></td><td><b>").append(stateSum.getKey().toLocalizedString()).append("</td>")
                                    .append("<td align='right'>").append(WorkLogReport.formatDuration(stateSum.getValue())).append("</td></tr>");
                        }
                    }
                }
                // Built after the loop because it needs the totals, but appended before the daily
                // rows so the totals appear at the top.
                StringBuilder reportTop = new StringBuilder();
                if (sum != null) {
                    reportTop.append("<tr><td colspan='3'><b>").append(I18n.i18n(
                            "WorkTimeReportForm.ShowReportForLastMonth.MonthlySumTitle", "Monthly sums:"))
                            .append("</b></td></tr>");
                    for (Map.Entry<WorkLogStateType, Long> stateSum : sum.getDailySums().entrySet()) {
                        reportTop.append("<tr><td colspan='2'><b>").append(stateSum.getKey().toLocalizedString()).append("</td>")
                                .append("<td align='right'>").append(WorkLogReport.formatDuration(stateSum.getValue())).append("</td></tr>");
                    }
                    if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
                        reportTop.append("<tr><td></td></tr><tr><td colspan='3'><hr></td></tr>");
                        reportTop.append("<tr><td colspan='2'><b>").append(I18n.i18n(
                                "WorkTimeReportForm.WorkLogBalance", "Work log balance from beginning of year:"))
                                .append("</td>")
                                .append("<td align='right'>").append(WorkLogReport.formatDuration(
                                        dataSource.getUserStartBalance(user))).append("</td></tr>");

                        reportTop.append("<tr><td colspan='2'><b>").append(I18n.i18n(
                                "WorkTimeReportForm.MonthWorkingTimeObligation", "Month working time obligation:"))
                                .append("</td>")
                                .append("<td align='right'>").append(String.format("%dh",
                                        dataSource.getIntervalWorkingDays(user) * user.getWorkingTimeObligation() / 60))
                                .append("</td></tr>");

                        reportTop.append("<tr><td colspan='2'><b>").append(I18n.i18n(
                                "WorkTimeReportForm.WorkLogBalanceAtIntervalEnd", "Work log balance at interval end:"))
                                .append("</td>")
                                .append("<td align='right'>").append(WorkLogReport.formatDuration(
                                        dataSource.getUserEndBalance(user))).append("</td></tr>");

                        reportTop.append("<tr><td colspan='2'><b>").append(I18n.i18n(
                                "WorkTimeReportForm.LeaveBalance", "Leave balance:"))
                                .append("</td>")
                                .append("<td align='right'>").append(WorkLogUtils.formatDailyDuration(
                                        leaveBalance, user.getWorkingTimeObligation())).append("</td></tr>");
                    }

                    // The separator after the totals is added whether or not the extra balance
                    // rows were written.
                    reportTop.append("<tr><td></td></tr><tr><td colspan='3'><hr></td></tr>");
                }
                report.append(reportTop);
                report.append(reportContent);
                report.append("</table>");
            }
            report.append("</html>");
            editorPane.setText(report.toString());
            final MgButton closeButton = createCloseButton(panel, stackPanel);
            // stick all stuff to the panel
            JScrollPane scrollPane = new JScrollPane(editorPane);
            scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // Moves the caret back to the start so the scroll pane opens at the top of the report
            // rather than the end of the set text.
            editorPane.setCaretPosition(0);
            panel.add(scrollPane, BorderLayout.CENTER);
            panel.add(new RightAlignedPanel(closeButton), BorderLayout.PAGE_END);
            // and finally add the panel to a stack panel
            stackPanel.add(panel);
        } finally {
            // Closes the report even if rendering or stacking throws.
            workLogReport.close();
        }
    }

    /**
     * Opens and closes its own session just for the leave calculation, which runs up to the
     * interval's end date.
     */
    private int getLeaveBalance(DateTimeInterval dateInterval, User user) {
        // additional (irrelevant for other organizationUnits) computations
        if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
            Session session = HibernateUtils.createSession();
            try {
                return WorkLogUtils.calculateLeaveBalance(session, user, dateInterval.getToDate());
            } finally {
                session.close();
            }
        }
        return 0;
    }

    private MgButton createCloseButton(final JPanel panel, final JStackPanel stackPanel) {
        MgButton closeButton = new MgButton(I18n.widgetI18n("JClose"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removing the panel uncovers whatever was beneath it in the stack, normally the
                // work time event pages.
                stackPanel.remove(panel);
            }
        });
        return closeButton;
    }

    private JEditorPane createEditorPane() {
        // These overrides keep the pane opaque with black text whatever the look and feel sets,
        // matching the white background set below.
        JEditorPane editorPane = new JEditorPane() {
            @Override
            public boolean isOpaque() {
                return true;
            }

            @Override
            public Color getForeground() {
                return Color.BLACK;
            }
        };
        editorPane.setEditable(false);
        editorPane.setBackground(Color.WHITE);
        editorPane.setBorder(new LineBorder(Color.DARK_GRAY, 1));
        return editorPane;
    }

}
