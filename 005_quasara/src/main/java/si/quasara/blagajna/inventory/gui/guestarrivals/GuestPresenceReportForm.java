/*
 * Report form that asks for one date-time interval and builds a GuestPresenceReport from it when
 * the ReportForm base class asks for report data. The constructor builds the grid, passes
 * mainPanel to the base class with setMainPanel, stores the title as a client property, and starts
 * the chooser on the interval from DateTimeInterval.createLastMonthlDateInterval.
 */
package si.quasara.blagajna.inventory.gui.guestarrivals;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.report.ReportForm;
import si.quasara.blagajna.inventory.report.GuestPresenceReport;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Report of arrivals and overnight stays per country of the guests present in the interval.
 */
public class GuestPresenceReportForm extends ReportForm {
    private JPanel mainPanel;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;

    public GuestPresenceReportForm() {
        $$$setupUI$$$();
        // Called after setup, since mainPanel is null until $$$setupUI$$$ has run.
        setMainPanel(mainPanel);

        // The title is kept as the client property "title" on this component, not set on a window.
        putClientProperty("title", I18n.i18n("GuestPresenceReportForm.Title", "Guest presence report"));
        // Only a starting value; the user may pick any other interval before the report is built.
        dateIntervalChooser.setDateTimeInterval(DateTimeInterval.createLastMonthlDateInterval());
    }

    /**
     * Left empty, so this form adds no checks of its own on the chosen interval.
     */
    @Override
    protected void validateForm() {
    }

    @Override
    protected ReportData getReportData() {
        // Each call builds a new report from whatever interval the chooser shows at that moment.
        return new GuestPresenceReport(dateIntervalChooser.getDateTimeInterval());
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // A single row holding the label and then the chooser.
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Select interval from");
        mgLabel1.setZz_i18n("GuestPresenceReportForm.IntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(dateIntervalChooser);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
