/*
 * Swing form that lets the user pick an organization unit and a date interval and turns them into
 * a CancelledInvoicesReport. The generated layout method creates every component, so it must run
 * before the constructor configures them. A combo-box listener keeps the date chooser's
 * organization unit in step with the selection. The selector is hidden when the default party has
 * exactly one sub unit.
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
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

public class CancelledInvoicesReportForm extends ReportForm {
	private JPanel mainPanel;
	private OrganizationUnitComboBox orgUnitComboBox;
	private JDateIntervalChooser dateIntervalChooser;
	private MgLabel orgUnitLabel;

	public CancelledInvoicesReportForm() {
		// Must run first, because it creates the components that the following lines use.
		$$$setupUI$$$();
		this.putClientProperty("title", I18n.i18n("CancelledInvoicesReportForm.Title", "Cancelled invoices"));
		Party defaultParty = Party.defaultParty();
		// Both widgets start on the default party, so the date chooser matches the initial
		// selection before any change event.
		orgUnitComboBox.setOrganizationUnit(defaultParty);
		dateIntervalChooser.setOrganizationUnit(defaultParty);
		orgUnitComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Each selection change passes the newly selected party on to the date chooser.
				dateIntervalChooser.setOrganizationUnit((Party) orgUnitComboBox.getSelectedItem());
			}
		});
		// With exactly one sub unit there is nothing to choose, so the label and combo are hidden
		// and the default party stays selected.
		if (PartyUtils.findSubUnits(defaultParty).size() == 1) {
			orgUnitLabel.setVisible(false);
			orgUnitComboBox.setVisible(false);
			dateIntervalChooser.setOrganizationUnit(defaultParty);
		}
		setMainPanel(mainPanel);
	}

	/**
	 * No checks run, so getReportData uses whatever the widgets currently hold.
	 */
	@Override
	protected void validateForm() {
		// noop
	}

	@Override
	protected ReportData getReportData() {
		// Reads the selections at call time, and the report queries with them whenever its data
		// source is requested.
		return new CancelledInvoicesReport(orgUnitComboBox.getOrganizationUnit(), dateIntervalChooser.getDateTimeInterval());
	}

	// GUI designer generated layout
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Two-by-two grid: row 0 holds the organization-unit label and combo, and row 1 holds the
		// date label and interval chooser.
		mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		dateIntervalChooser = new JDateIntervalChooser();
		mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		orgUnitComboBox = new OrganizationUnitComboBox();
		mainPanel.add(orgUnitComboBox, new GridConstraints(0, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
		orgUnitLabel = new MgLabel();
		orgUnitLabel.setText("Organization unit:");
		orgUnitLabel.setZz_i18n("CancelledInvoicesReportForm.OrganizationUnitLabel");
		mainPanel.add(orgUnitLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Date from:");
		mgLabel1.setZz_i18n("CancelledInvoicesReportForm.DateFromLabel");
		mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		// Associates the label with the combo box it describes.
		orgUnitLabel.setLabelFor(orgUnitComboBox);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
