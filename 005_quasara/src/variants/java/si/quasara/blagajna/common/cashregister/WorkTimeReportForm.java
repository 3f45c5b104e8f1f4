/*
 * Builds an HTML work-time report for the current user, covering either this month or last month,
 * and shows it in a read-only editor pane on a stack panel with a close button. Both public
 * methods compute a date interval and a localized header, then call showReport. showReport pulls
 * per-day lines from a WorkLogReport data source, sorts them, and renders each day's entries and
 * per-state daily sums. The daily sums are also added into a monthly total, which is rendered
 * above the day rows. The report object is closed after rendering, whether or not rendering
 * succeeded.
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

import si.quasara.blagajna.common.I18n;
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
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class WorkTimeReportForm {

  public void showReportForThisMonth(final JStackPanel stackPanel) {
    Calendar from = Calendar.getInstance();
    // to is cloned before from is moved to day 1, so to keeps the current date and time. The
    // interval therefore runs from the truncated first of the month up to now.
    Calendar to = (Calendar) from.clone();
    from.set(Calendar.DAY_OF_MONTH, 1);
    showReport(stackPanel, new DateTimeInterval(DateUtils.truncToDate(from.getTime()), to.getTime()),
        I18n.i18n("WorkTimeReportForm.ShowReportForThisMonth.Header", "Report for this month (from {0} to {1})",
            new Object[] {I18n.i18n(from.getTime(), DateFormatKey.SHORT_DATE), I18n.i18n(to.getTime(), DateFormatKey.SHORT_DATE)}));
  }

  public void showReportForLastMonth(final JStackPanel stackPanel) {
    Calendar from = Calendar.getInstance();
    // The month is moved back before cloning, so both ends lie in the previous month. Calendar.add
    // clamps the day, so March 31 becomes the last day of February.
    from.add(Calendar.MONTH, -1);
    Calendar to = (Calendar) from.clone();
    from.set(Calendar.DAY_OF_MONTH, 1);
    // getActualMaximum gives the real length of that month, for example 30 for April, so to lands
    // on its last day before DateUtils.getEndOfTheDay is applied.
    to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
    showReport(stackPanel, new DateTimeInterval(DateUtils.truncToDate(from.getTime()), DateUtils.getEndOfTheDay(to.getTime())),
        I18n.i18n("WorkTimeReportForm.ShowReportForLastMonth.Header", "Report for last month (from {0} to {1})",
            new Object[] {I18n.i18n(from.getTime(), DateFormatKey.SHORT_DATE), I18n.i18n(to.getTime(), DateFormatKey.SHORT_DATE)}));
  }

  /**
   * Renders the report as one HTML table. The monthly totals are collected in reportTop and the
   * day rows in reportContent, and the two are joined only after the loop.
   */
  private void showReport(final JStackPanel stackPanel, DateTimeInterval dateInterval, String header) {
    final JPanel panel = new JPanel(new BorderLayout(10, 10));
    JEditorPane editorPane = createEditorPane();

    editorPane.setContentType("text/html");
    StringBuilder report = new StringBuilder("<html><h2>" + header + "</h2>");
    List<User> users = new ArrayList<>();
    User user = User.currentUser();
    users.add(user);
    // Only the current user is included in the report.
    WorkLogReport workLogReport = new WorkLogReport(users, dateInterval, true, true, false, Collections.EMPTY_SET);

    try {
      // The data source is cast to WorkLogReport.MyDataSource to reach the per-day lines keyed by
      // WorkLogReportLineKey.
      Map<WorkLogReportLineKey, WorkLogReportLine> reportData =
          ((WorkLogReport.MyDataSource) workLogReport.getDataSource()).getReportData();

      if (reportData.isEmpty()) {
        report.append("<h3>").append(I18n.i18n("WorkTimeReportForm.ShowReport.NoEvents", "In this period there are no events."))
            .append("</h3>");
      } else {
        report.append("<table>");

        WorkLogReportLineSum sum = null;
        StringBuilder reportContent = new StringBuilder();
        List<WorkLogReportLineKey> keyList = new ArrayList<>(reportData.keySet());
        // Keys are copied and sorted in their natural order so that rows appear in that order
        // rather than in map iteration order.
        Collections.sort(keyList);

        for (Iterator<WorkLogReportLineKey> iterator = keyList.iterator(); iterator.hasNext();) {
          WorkLogReportLineKey reportLineKey = iterator.next();
          WorkLogReportLine line = reportData.get(reportLineKey);

          // sum starts as the first line's daily-sums object, and each later line's sums are added
          // into it. This yields the totals for the whole interval.
          if (sum == null) {
            sum = line.getDailySums();
          } else {
            sum.add(line.getDailySums());
          }

          reportContent.append("<tr>");

          // The first cell of a day holds its date in bold. Further entry rows of the same day
          // start with a blank cell instead.
          reportContent.append("<td>").append("<b>").append(I18n.i18n(reportLineKey.getDay(), DateFormatKey.SHORT_DATE)).append("</b>")
              .append("</td>");

          // isFirst lets the first entry share the row already opened with the date, while each
          // later entry opens its own row.
          boolean isFirst = true;

          for (WorkLogEntry WLentry : line.getEntries()) {

            if (isFirst) {
              isFirst = false;
            } else {
              reportContent.append("<tr>");
              reportContent.append("<td>").append("&nbsp;").append("</td>");
            }

            // Events show their type and time of day, and intervals show their type and formatted
            // duration. An entry of any other type adds no cells but still closes its row.
            if (WLentry instanceof WorkLogEvent) {
              WorkLogEvent event = (WorkLogEvent) WLentry;
              reportContent.append("<td>").append(event.getType().toLocalizedString()).append("</td>");
              reportContent.append("<td align='right'>").append(I18n.i18n(event.getDate(), DateFormatKey.HOUR_MINUTE)).append("</td>");
            } else if (WLentry instanceof WorkLogInterval) {
              WorkLogInterval interval = (WorkLogInterval) WLentry;
              reportContent.append("<td>").append(interval.getType().toLocalizedString()).append("</td>");
              reportContent.append("<td align='right'>").append(WorkLogReport.formatDuration(interval.getDuration())).append("</td>");
            }
            reportContent.append("</tr>");
          }
          // A day without entries still gets two blank cells, so its date row is closed with three
          // columns.
          if (isFirst) {
            reportContent.append("<td>").append("&nbsp;").append("</td>").append("<td>").append("&nbsp;").append("</td>");
            reportContent.append("</tr>");
          }

          Map<WorkLogStateType, Long> dailySums = line.getDailySums().getDailySums();

          // Each per-state daily total becomes its own row under the day's entries, with the first
          // column left empty.
          if (!dailySums.isEmpty()) {
            for (Map.Entry<WorkLogStateType, Long> stateSum : dailySums.entrySet()) {
              reportContent.append("<tr><td></td>").append("<td>").append("<b>").append(stateSum.getKey().toLocalizedString())
                  .append("</td>").append("<td align='right'>").append(WorkLogReport.formatDuration(stateSum.getValue())).append("</td>")
                  .append("</tr>");
            }
          }
        }
        // The totals are only known after the loop, so they are built separately and appended
        // before the day rows to appear at the top of the table.
        StringBuilder reportTop = new StringBuilder();
        if (sum != null) {
          reportTop.append("<tr><td colspan='3'><b>")
              .append(I18n.i18n("WorkTimeReportForm.ShowReportForLastMonth.MonthlySumTitle", "Monthly sums:")).append("</b></td></tr>");
          for (Map.Entry<WorkLogStateType, Long> stateSum : sum.getDailySums().entrySet()) {
            reportTop.append("<tr><td colspan='2'><b>").append(stateSum.getKey().toLocalizedString()).append("</td>")
                .append("<td align='right'>").append(WorkLogReport.formatDuration(stateSum.getValue())).append("</td></tr>");
          }
          reportTop.append("<tr><td></td></tr>");
          reportTop.append("<tr><td colspan='3'>").append("<hr>").append("</td></tr>");
        }

        report.append(reportTop);
        report.append(reportContent);
        report.append("</table>");
      }
      report.append("</html>");
      editorPane.setText(report.toString());

      MgButton closeButton = createCloseButton(panel, stackPanel);

      JScrollPane scrollPane = new JScrollPane(editorPane);
      scrollPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      // Setting the caret to the start keeps the scroll view at the top of the report.
      editorPane.setCaretPosition(0);
      panel.add(scrollPane, BorderLayout.CENTER);
      panel.add(new RightAlignedPanel(closeButton), BorderLayout.PAGE_END);
      // The panel is pushed onto the stack panel, and the close button removes it again.
      stackPanel.add(panel);
    } finally {
      // The report is closed even if building or showing the content throws.
      workLogReport.close();
    }
  }

  /**
   * The listener removes exactly the panel passed in, so each report's close button dismisses only
   * its own report.
   */
  private MgButton createCloseButton(final JPanel panel, final JStackPanel stackPanel) {
    MgButton closeButton = new MgButton(I18n.widgetI18n("JClose"));

    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        stackPanel.remove(panel);
      }
    });

    return closeButton;
  }

  private JEditorPane createEditorPane() {
    // The overrides force opaque painting and black text, so the white background and text color
    // hold regardless of the look and feel.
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
