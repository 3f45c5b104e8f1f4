/*
 * Swing form that adds two choices beneath the date interval and organization unit controls: sort
 * by invoice date or by VAT date, and show the invoice date or from/to invoice numbers in the
 * number field. Each choice is a radio group with a default, and an advance-payments checkbox is
 * shown only when the QUOTATIONS module is enabled. getReportData builds a BookOfInvoicesReport
 * from the current selections.
 */
package si.quasara.blagajna.sale.gui;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;

public class BookOfInvoicesReportForm extends DateIntervalAndOrgUnitReportForm {

	private MgRadioButton byInvoiceDate;
	private MgRadioButton byFromToInvoiceNumber;
	private final MgCheckBox excludeAdvancePayments;

	public BookOfInvoicesReportForm() {
		putClientProperty("title", I18n.i18n("BookOfInvoicesReportForm.Title", "Book of invoices"));
		// This report form has no separate-pages option, so that checkbox is hidden.
		setSeparatePagesCheckBoxVisible(false);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel sortPanel = new JPanel();
		// byVatDate and byDate stay local because each button group makes its choice exclusive, so
		// only the other button in each pair is read later.
		MgRadioButton byVatDate = new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByVatDate", "by VAT date"));
		byInvoiceDate = new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByInvoiceDate", "by invoice date"));
		sortPanel.add(byInvoiceDate);
		sortPanel.add(byVatDate);
		panel.add(new LeftAlignedPanel(sortPanel));

		JPanel panel2 = new JPanel();
		MgLabel label = new MgLabel(I18n.widgetI18n("BookOfInvoicesReportForm.FromToOrInvoiceNumberLabel", "In Number field display:"));
		byFromToInvoiceNumber = new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByFromToInvoiceNumberRadioButton", "'From/to' invoice numbers"));
		MgRadioButton byDate = new MgRadioButton(I18n.widgetI18n("BookOfInvoicesReportForm.ByDateRadioButton", "Invoice date"));
		panel2.add(label);
		panel2.add(byDate);
		panel2.add(byFromToInvoiceNumber);
		panel.add(new LeftAlignedPanel(panel2));

		ButtonGroup group = new ButtonGroup();
		group.add(byInvoiceDate);
		group.add(byVatDate);
		byInvoiceDate.setSelected(true);

		ButtonGroup group2 = new ButtonGroup();
		group2.add(byDate);
		group2.add(byFromToInvoiceNumber);
		byDate.setSelected(true);

		excludeAdvancePayments = new MgCheckBox(I18n.widgetI18n("BookOfInvoicesReportForm.IncludeAdvancePayments","include advance payments"));
		// The box starts selected and its value is passed to the report even when it is hidden, so
		// without the QUOTATIONS module the report always receives true.
		excludeAdvancePayments.setSelected(true);

		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.QUOTATIONS)) {
			panel.add(new LeftAlignedPanel(excludeAdvancePayments));
		}

		setBottomPanel(panel);
	}

    @Override
    protected ReportData getReportData() {
    	// When byInvoiceDate is false the VAT-date sort is selected. The form itself is passed as
    	// the last argument.
    	return new BookOfInvoicesReport(dateIntervalAndOrgUnitField.getDateInterval(), getSelectedOrganizationUnits(),
    			byInvoiceDate.isSelected(), byFromToInvoiceNumber.isSelected(), excludeAdvancePayments.isSelected(), this);
    }
}
