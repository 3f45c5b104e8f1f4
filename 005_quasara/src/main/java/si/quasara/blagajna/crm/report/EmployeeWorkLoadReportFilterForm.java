/*
 * Produces the work load report's rows. getList passes the chosen date-time interval and the
 * grouping choice to a new EmployeeWorkLoadReportGenerator and returns its entries. The session
 * and the result cap are not used. The two public getters expose the same choices, with the
 * interval reduced to a DateInterval. The constructor calls $$$setupUI$$$ before adding the root
 * panel and passing the buttons panel to initFilter.
 */
package si.quasara.blagajna.crm.report;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.crm.report.EmployeeWorkLoadReportGenerator.Entry;
import si.quasara.common.data.DateInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;

/**
 * Filter of the work load report: the interval and whether the rows are employees or customers.
 */
public class EmployeeWorkLoadReportFilterForm extends JFilter<Entry> {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private MgRadioButton employeesRadioButton;
    private MgRadioButton customersRadioButton;

    /**
     * Unlike the task filter, no result cap is passed to the superclass.
     */
    public EmployeeWorkLoadReportFilterForm() {
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends Entry> getList(Session session, Integer maxResults) {
        // A fresh generator per search; maxResults is ignored, so the report is not capped here.
        return new EmployeeWorkLoadReportGenerator().gatherStatistics(dateIntervalChooser.getDateTimeInterval(), isGroupedByEmployees());
    }

    /**
     * When this is false the rows are grouped by customers, since both radio buttons share one
     * ButtonGroup.
     */
    public boolean isGroupedByEmployees() {
        return employeesRadioButton.isSelected();
    }

    /**
     * Reads the chooser on each call, so it reflects the widget's current state rather than the
     * last search.
     */
    public DateInterval getDateInterval() {
        return dateIntervalChooser.getDateTimeInterval().toDateInterval();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // One row of five columns: the interval label and chooser, the two grouping radio buttons
        // and the filter buttons panel.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Interval");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employeesRadioButton = new MgRadioButton();
        employeesRadioButton.setText("Uporabniki");
        // Employees is selected at start, so a first search groups by employee.
        employeesRadioButton.setSelected(true);
        mainPanel.add(employeesRadioButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customersRadioButton = new MgRadioButton();
        customersRadioButton.setText("Stranke");
        mainPanel.add(customersRadioButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // The ButtonGroup makes the two radio buttons exclusive, which isGroupedByEmployees relies
        // on.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(employeesRadioButton);
        buttonGroup.add(customersRadioButton);
        mgLabel1.setLabelFor(dateIntervalChooser);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
