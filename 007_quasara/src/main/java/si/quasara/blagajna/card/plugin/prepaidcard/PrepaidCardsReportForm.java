/*
 * Swing form that builds a PrepaidCardsReport from the date interval chosen in the inherited
 * dateIntervalAndOrgUnitField. The constructor builds a bottom panel with two hidden checkboxes,
 * then defaults the interval to today. It also hides both the organization-unit filter and the
 * bottom panel.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.sale.gui.DateIntervalAndOrgUnitReportForm;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.util.DateUtils;

public class PrepaidCardsReportForm extends DateIntervalAndOrgUnitReportForm {

    private JPanel mainPanel;
    private MgCheckBox showProductsCheckBox;
    private MgCheckBox showOrdersCheckBox;

    public PrepaidCardsReportForm() {
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("PrepaidCardsReportForm.Title", "Prepaid cards report form"));
        Date today = DateUtils.today();
        // The default covers all of today, from its start to DateUtils.getEndOfTheDay.
        dateIntervalAndOrgUnitField.setDateInterval(new DateTimeInterval(today, DateUtils.getEndOfTheDay(today)));
        dateIntervalAndOrgUnitField.setOrganizationUnitFilterVisible(false);
        // $$$setupUI$$$ must have run first, or mainPanel would still be null here.
        setBottomPanel(mainPanel);
        setBottomPanelVisible(false);
    }

    @Override
    protected ReportData getReportData() {
        // Orders and products are never itemised from this form: both flags are passed as false
        // whatever the checkboxes hold.
        return new PrepaidCardsReport(dateIntervalAndOrgUnitField.getDateInterval(), false, false, getSelectedOrganizationUnits());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows and one column, with the orders checkbox in row 0 and the products checkbox in
        // row 1. Both start hidden and carry i18n keys.
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        showProductsCheckBox = new MgCheckBox();
        showProductsCheckBox.setText("Show products");
        showProductsCheckBox.setVisible(false);
        showProductsCheckBox.setZz_i18n("PrepaidCardsReportForm.ShowProductsCheckBox");
        mainPanel.add(showProductsCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        showOrdersCheckBox = new MgCheckBox();
        showOrdersCheckBox.setText("Show orders");
        showOrdersCheckBox.setVisible(false);
        showOrdersCheckBox.setZz_i18n("PrepaidCardsReportForm.ShowOrdersCheckBox");
        mainPanel.add(showOrdersCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    @Override
    public JComponent $$$getRootComponent$$$() {
        // Returns the bottom panel that the constructor installs.
        return mainPanel;
    }
}
