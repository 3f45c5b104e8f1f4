/*
 * Report form that lets the user pick a date interval, organization units and three print options,
 * then builds an A4MultipleZReport over the sales intervals started in that range. getReportData
 * loads the intervals with a short-lived session, sorts them by start time and passes them on with
 * print options built from the check boxes. The check boxes are created in $$$setupUI$$$, which
 * the constructor runs before placing their panel at the bottom of the inherited form.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.report.ZReportPrintOptions;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.hibernate.HibernateUtils;

public class A4MultipleZReportForm extends DateIntervalAndOrgUnitReportForm
{
  private JPanel mainPanel;
  private MgCheckBox showUsersReportCheckBox;
  private MgCheckBox eachReportOnSeparatePageCheckBox;
  private MgCheckBox addRepresentationDataCheckBox;

  public A4MultipleZReportForm()
  {
    // Must run first, because it creates mainPanel and the check boxes that setBottomPanel and
    // getReportData use.
    $$$setupUI$$$();

    putClientProperty("title", I18n.i18n("A4MultipleZReportForm.Title", "A4 Z-report form"));
    setNullWhenAllOrgUnitsSelected(true);
    setBottomPanel(mainPanel);
  }

  @Override
  protected ReportData getReportData()
  {
    // The session is closed before the report runs, so the intervals passed on are detached;
    // A4MultipleZReport reloads each into its own session.
    Session session = HibernateUtils.createSession();
    try {
      List<SalesInterval> selectedSalesIntervals = getSelectedSalesIntervals(session);
      sortIntervals(selectedSalesIntervals);

      // Of the seventeen flags, only the sixth and sixteenth come from check boxes and all others
      // are fixed for this form; the representation check box is passed to the report separately.
      ZReportPrintOptions printOptions = new ZReportPrintOptions(
          true,true,true,true,true,
          showUsersReportCheckBox.isSelected(),
          true,true,true,true,true,true,true,true,false,
          eachReportOnSeparatePageCheckBox.isSelected(),
          false
      );

      return new A4MultipleZReport(selectedSalesIntervals, printOptions, addRepresentationDataCheckBox.isSelected());
    } finally {
      session.close();
    }
  }

  /**
   * A null unit list leads to a single query with no unit filter. Otherwise one query runs per
   * selected unit, with the results appended in unit order, so the list stays grouped by unit
   * until sortIntervals runs.
   */
  private List<SalesInterval> getSelectedSalesIntervals(Session session) {
    List<SalesInterval> intervals = new ArrayList<SalesInterval>();
    List<Party> orgUnits = getSelectedOrganizationUnits();
    if (orgUnits == null) {
      intervals.addAll(SalesIntervalDAO.getInstance(session).findAllStartedInInterval(dateIntervalAndOrgUnitField.getDateInterval()));
    } else {
      for (Party orgUnit : orgUnits) {
        intervals.addAll(SalesIntervalDAO.getInstance(session).findAllStartedInInterval(dateIntervalAndOrgUnitField.getDateInterval(), orgUnit));
      }
    }
    return intervals;
  }

  /**
   * Sorts in place, ascending by begin timestamp; Collections.sort is stable, so intervals with
   * equal start times keep their query order. Every interval needs a non-null begin timestamp.
   */
  private void sortIntervals(List<SalesInterval> intervals) {
    Collections.sort(intervals, new Comparator<SalesInterval>()
    {
      @Override
      public int compare(SalesInterval o1, SalesInterval o2)
      {
        return o1.getBeginTimestamp().compareTo(o2.getBeginTimestamp());
      }
    });
  }

  /**
   * Stacks the three check boxes in a three-row, one-column grid, one per row, anchored left and
   * not stretched.
   */
  private void $$$setupUI$$$()
  {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    showUsersReportCheckBox = new MgCheckBox();
    showUsersReportCheckBox.setText("Show data for users");
    showUsersReportCheckBox.setZz_i18n("A4MultipleZReportForm.showUsersReportCheckBox");
    mainPanel.add(showUsersReportCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    eachReportOnSeparatePageCheckBox = new MgCheckBox();
    eachReportOnSeparatePageCheckBox.setText("Each Z report on separate page");
    eachReportOnSeparatePageCheckBox.setZz_i18n("A4MultipleZReportForm.printEachReportOnSeparatePage");
    mainPanel.add(eachReportOnSeparatePageCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    addRepresentationDataCheckBox = new MgCheckBox();
    addRepresentationDataCheckBox.setText("Add representation data");
    addRepresentationDataCheckBox.setZz_i18n("A4MultipleZReportForm.printRepresentationData");
    mainPanel.add(addRepresentationDataCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  @Override
  public JComponent $$$getRootComponent$$$()
  {
    // Returns only the bottom panel built here.
    return mainPanel;
  }
}
