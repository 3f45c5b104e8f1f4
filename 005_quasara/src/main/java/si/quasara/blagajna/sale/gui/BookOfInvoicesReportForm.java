/*
 * Builds the filter form for the book-of-invoices report. It adds a bottom panel to the inherited
 * date-interval and organization-unit form, holding two radio-button pairs and one checkbox. The
 * constructor lays out the panel, puts each pair in its own ButtonGroup and sets the defaults. The
 * selections are read only when getReportData creates a BookOfInvoicesReport from the interval,
 * the selected units and three boolean states.
 */
package si.quasara.blagajna.sale.gui;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;

public class BookOfInvoicesReportForm extends DateIntervalAndOrgUnitReportForm {
    /**
     * Only these three widgets are kept as fields because getReportData reads them. byVatDate and
     * byDate can stay local, since each is the other half of a group whose kept button's state
     * already tells which one is chosen.
     */
    private final MgCheckBox excludeAdvancePayments;
    private MgRadioButton byInvoiceDate;
    private MgRadioButton byFromToInvoiceNumber;

    public BookOfInvoicesReportForm() {
        putClientProperty("title", I18n.i18n("BookOfInvoicesReportForm.Title", "Book of invoices"));
        setSeparatePagesCheckBoxVisible(false);

        // Stacks the sort row, the number-column row and the checkbox row vertically, each wrapped
        // in a LeftAlignedPanel.
        JPanel bottomTinyForm = new JPanel();
        bottomTinyForm.setLayout(new BoxLayout(bottomTinyForm, BoxLayout.Y_AXIS));

        JPanel sortCriterionForm = new JPanel();
        byInvoiceDate = new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByInvoiceDate", "by invoice date"));
        MgRadioButton byVatDate = new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByVatDate", "by VAT date"));
        sortCriterionForm.add(byInvoiceDate);
        sortCriterionForm.add(byVatDate);
        bottomTinyForm.add(new LeftAlignedPanel(sortCriterionForm));

        JPanel numberColumnDisplayTypeForm = new JPanel();
        MgLabel label =
                new MgLabel(I18n.widgetI18n("BookOfInvoicesReportForm.FromToOrInvoiceNumberLabel", "In Number field display:"));
        byFromToInvoiceNumber =
                new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByFromToInvoiceNumberRadioButton",
                        "'From/to' invoice numbers"));

        MgRadioButton byDate = new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByDateRadioButton", "Invoice date"));
        numberColumnDisplayTypeForm.add(label);
        numberColumnDisplayTypeForm.add(byDate);
        numberColumnDisplayTypeForm.add(byFromToInvoiceNumber);

        bottomTinyForm.add(new LeftAlignedPanel(numberColumnDisplayTypeForm));

        // The ButtonGroup makes the two sort buttons mutually exclusive, so byInvoiceDate being
        // false means the VAT-date sort is chosen. The default selection below keeps one of them
        // active from the start.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(byInvoiceDate);
        buttonGroup.add(byVatDate);
        byInvoiceDate.setSelected(true);

        // The second group works the same way: byFromToInvoiceNumber being false means the Number
        // field shows the invoice date.
        ButtonGroup buttonGroup2 = new ButtonGroup();
        buttonGroup2.add(byDate);
        buttonGroup2.add(byFromToInvoiceNumber);
        byDate.setSelected(true);

        // Starts checked, so true is passed unless the user clears it.
        excludeAdvancePayments =
                new MgCheckBox(I18n.widgetI18n("BookOfInvoicesReportForm.IncludeAdvancePayments", "include advance payments"));
        excludeAdvancePayments.setSelected(true);

        bottomTinyForm.add(new LeftAlignedPanel(excludeAdvancePayments));

        setBottomPanel(bottomTinyForm);
    }

    @Override
    protected ReportData getReportData() {
        // Argument order matters to the report constructor: interval, units, the invoice-date sort
        // flag, the from/to number flag, the checkbox state, then this form.
        return new BookOfInvoicesReport(
                dateIntervalAndOrgUnitField.getDateInterval(),
                getSelectedOrganizationUnits(),
                byInvoiceDate.isSelected(),
                byFromToInvoiceNumber.isSelected(),
                excludeAdvancePayments.isSelected(),
                this
        );
    }
}
