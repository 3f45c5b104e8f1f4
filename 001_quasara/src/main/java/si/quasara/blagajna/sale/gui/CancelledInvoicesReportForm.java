/*
 * Lets the user choose an organization unit and a date-time interval and turns the choice into a
 * CancelledInvoicesReport. The constructor first builds the Swing layout, then gives both widgets
 * the default party as their starting unit. A listener keeps the interval chooser's unit in step
 * with the combo box. The unit selector is hidden when the default party has exactly one sub-unit.
 * getReportData reads the current widget values each time it is called.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.OrganizationUnitComboBox;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.report.ReportForm;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

public class CancelledInvoicesReportForm extends ReportForm {
    private JPanel mainPanel;
    private OrganizationUnitComboBox orgUnitComboBox;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private MgLabel orgUnitLabel;

    public CancelledInvoicesReportForm() {
        // Must run first: it creates mainPanel and every widget field that the following lines
        // dereference.
        $$$setupUI$$$();
        this.putClientProperty("title", I18n.i18n("CancelledInvoicesReportForm.Title", "Cancelled invoices"));
        Party defaultParty = Party.defaultParty();
        orgUnitComboBox.setOrganizationUnit(defaultParty);
        dateIntervalChooser.setOrganizationUnit(defaultParty);
        // Each selection change in the combo box is passed on to the interval chooser, so the
        // chooser always works with the unit the report will use.
        orgUnitComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                dateIntervalChooser.setOrganizationUnit((Party) orgUnitComboBox.getSelectedItem());
            }
        });
        // With a single sub-unit there is nothing to choose, so the label and combo box are
        // hidden; the combo box still holds the default party set above, which getReportData
        // returns.
        if(PartyUtils.findSubUnits(defaultParty).size() == 1) {
            orgUnitLabel.setVisible(false);
            orgUnitComboBox.setVisible(false);
            dateIntervalChooser.setOrganizationUnit(defaultParty);
        }
        // Registers the finished panel with ReportForm; it is called after every widget has been
        // configured.
        setMainPanel(mainPanel);
    }

    @Override
    protected void validateForm() {

    }

    @Override
    protected ReportData getReportData() {
        // Builds a new report object from the widgets' values at the moment of the call.
        return new CancelledInvoicesReport(orgUnitComboBox.getOrganizationUnit(), dateIntervalChooser.getDateTimeInterval());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two-by-two grid: column 0 holds the labels, column 1 the inputs; row 0 is the
        // organization unit, row 1 the date interval.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        orgUnitComboBox = new OrganizationUnitComboBox();
        mainPanel.add(orgUnitComboBox, new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        orgUnitLabel = new MgLabel();
        orgUnitLabel.setText("Organization unit:");
        orgUnitLabel.setZz_i18n("CancelledInvoicesReportForm.OrganizationUnitLabel");
        mainPanel.add(orgUnitLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        MgLabel dateFromLabel = new MgLabel();
        dateFromLabel.setText("Date from:");
        dateFromLabel.setZz_i18n("CancelledInvoicesReportForm.DateFromLabel");
        mainPanel.add(dateFromLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        // Links the label to the combo box it describes.
        orgUnitLabel.setLabelFor(orgUnitComboBox);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
