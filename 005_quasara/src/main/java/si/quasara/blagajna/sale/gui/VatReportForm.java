/*
 * Adds VAT options to the inherited date-interval and organization-unit report form: a choice
 * between VAT date and issued date, a signee name field and two check boxes. The constructor
 * builds these widgets first, hands the panel to the base form, hides the separate-pages option
 * and pre-fills the interval from createLastMonthlDateInterval. When a report is requested,
 * getReportData reads the inherited selections and the bottom-panel widgets as they are at that
 * moment and packs them into a VatReport.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextField;

public class VatReportForm extends DateIntervalAndOrgUnitReportForm {

    private MgRadioButton byIssuedDateField;
    private MgRadioButton byVatDateField;
    private JPanel bottomPanel;
    private MgCheckBox calculateDeductionCheckBox;
    private MgCheckBox requestReturnCheckBox;
    private MgTextField signeeTextField;

    public VatReportForm() {
        // Must run before anything else in the constructor, because it creates bottomPanel and
        // every widget field that the later lines and getReportData dereference.
        $$$setupUI$$$();
        // The title key depends on whether the default party has sub-units: one or more picks the
        // multi-unit key and zero picks the single-unit key, while the English fallback text is
        // the same for both.
        String title = PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ?
            I18n.i18n("VatReportForm.Title", "VAT report form") :
            I18n.i18n("VatReportForm.TitleSingleOrgUnit", "VAT report form");

        putClientProperty("title", title);
        setBottomPanel(bottomPanel);

        setNullWhenAllOrgUnitsSelected(true);
        setSeparatePagesCheckBoxVisible(false);
        dateIntervalAndOrgUnitField.setDateInterval(DateTimeInterval.createLastMonthlDateInterval());
    }

    @Override
    protected ReportData getReportData() {
        // The date type comes from the issued-date button alone. The button group lets at most one
        // radio be selected, so any other state yields VAT_DATE, including the initial one where
        // VAT date is preselected.
        return new VatReport(
            getSelectedOrganizationUnits(),
            dateIntervalAndOrgUnitField.getDateInterval(),
            byIssuedDateField.isSelected() ? ReportDateType.ISSUED_DATE : ReportDateType.VAT_DATE,
            calculateDeductionCheckBox.isSelected(),
            requestReturnCheckBox.isSelected(),
            signeeTextField.getText());
    }

    // Builds the GUI designer layout of the bottom panel
    private void $$$setupUI$$$() {
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        bottomPanel = new JPanel();
        // Three rows by three columns. Row 0 holds the date label and the radio panel spanning
        // columns 1 and 2, and row 1 holds the signee label and a text field that also spans two
        // columns. Row 2 holds the two check boxes in columns 1 and 2 and leaves column 0 empty.
        bottomPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(bottomPanel, new GridConstraints(0, 0, 1, 1, 8, 2, 3, 3, null, null, null, 0, false));

        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date used:");
        mgLabel1.setZz_i18n("VatReportForm.DateFieldLabel");
        bottomPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));

        calculateDeductionCheckBox = new MgCheckBox();
        calculateDeductionCheckBox.setText("Calculate deduction");
        calculateDeductionCheckBox.setZz_i18n("VatReportForm.CalculateDeductionCheckBox");
        bottomPanel.add(calculateDeductionCheckBox,
            new GridConstraints(2, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));

        requestReturnCheckBox = new MgCheckBox();
        requestReturnCheckBox.setText("Request return");
        requestReturnCheckBox.setZz_i18n("VatReportForm.RequestReturnCheckBox");
        bottomPanel.add(requestReturnCheckBox,
            new GridConstraints(2, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));

        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        bottomPanel.add(panel2, new GridConstraints(0, 1, 1, 2, 8, 2, 3, 3, null, null, null, 0, false));

        byVatDateField = new MgRadioButton();
        // VAT date starts selected, so a report requested without touching the radios uses
        // VAT_DATE.
        byVatDateField.setSelected(true);
        byVatDateField.setText("By VAT date");
        byVatDateField.setZz_i18n("VatReportForm.ByVATDateLabel");
        panel2.add(byVatDateField, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));

        byIssuedDateField = new MgRadioButton();
        byIssuedDateField.setSelected(false);
        byIssuedDateField.setText("By issued date");
        byIssuedDateField.setZz_i18n("VatReportForm.ByIssedDateLabel");
        panel2.add(byIssuedDateField, new GridConstraints(0, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));

        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Signee name:");
        mgLabel2.setZz_i18n("VatReportForm.SigneeLabel");
        bottomPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));

        signeeTextField = new MgTextField();
        signeeTextField.setName("VatReportForm.signeeTextField");
        // Preferred width is 150, and the height of -1 leaves that dimension to the layout
        // manager.
        bottomPanel.add(signeeTextField,
            new GridConstraints(1, 1, 1, 2, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));

        // Grouping makes the two radios mutually exclusive, which getReportData relies on when it
        // checks only byIssuedDateField.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(byIssuedDateField);
        buttonGroup.add(byVatDateField);
    }
}
