/*
 * Report form that adds a user chooser and a split-event checkbox below the date interval and
 * organization unit fields. It builds an AmendOrderLinesReport from all of them.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.GridLayout;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class AmendOrderLinesReportForm extends 
        DateIntervalAndOrgUnitReportForm {

    private UserComboBox usersCombobox = new UserComboBox(true);
    private MgCheckBox includeOrderSplitEventsCheckBox = new MgCheckBox(
            I18n.i18n("AmendOrderLinesReportForm.IncludeSplitOrderEvents.Checkbox", 
                    "Include split order amend events"));
    
    public AmendOrderLinesReportForm() {
        putClientProperty("title", I18n.i18n(
                "AmendOrderLinesReportForm.Title", "Amend order lines report"));
        // Two rows, one control each, with 5-pixel gaps.
        JPanel panel = new JPanel(new GridLayout(2, 1, 5, 5));
        panel.add(usersCombobox);
        panel.add(includeOrderSplitEventsCheckBox);
        setBottomPanel(panel);
    }

    @Override
    protected ReportData getReportData() {
        // The selected combo item is cast to User, and a null selection makes the report cover all
        // users. Only the single interval from the date field is passed.
        return new AmendOrderLinesReport(dateIntervalAndOrgUnitField.getDateInterval(),
                getSelectedOrganizationUnits(), (User)usersCombobox.getSelectedItem(), 
                includeOrderSplitEventsCheckBox.isSelected());
    }

}
