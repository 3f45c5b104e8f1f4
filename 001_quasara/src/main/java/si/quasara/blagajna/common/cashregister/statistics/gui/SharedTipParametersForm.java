/*
 * Builds its grid, loads the organisation unit's SharedTipParameters once in the constructor, and
 * exposes the entered values through getters. It serves as the content part of an MgOptionPane
 * dialog: getContentComponent hands over this panel, and setDialog gives it the dialog to dispose.
 * The date interval is not prefilled from the settings. The two whole-number parameters travel as
 * decimals in the fields and come back as Integer.
 */
package si.quasara.blagajna.common.cashregister.statistics.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.SharedTipParameters;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;

/**
 * Asks for the period and the parameters of the shared tip calculation, prefilled with those of
 * the organisation unit. "OK" or "Cancel" is forwarded to the listeners and closes the dialog.
 */
public class SharedTipParametersForm extends JPanel implements MgOptionPane.DialogContentComponent {
	private JPanel mainPanel;
	private JDateIntervalChooser dateIntervalChooser;
	private MgDecimalField tipPercentageField;
	private MgDecimalField paymentsTotalPercentageField;
	private MgDecimalField weightField;
	private MgDecimalField minMinutesAtWorkField;
	private JOkCancel okCancel;
	/**
	 * Set through setDialog; stays null when the form is shown without a dialog, in which case
	 * pressing OK or Cancel closes nothing.
	 */
	private MgDialog dialog;

	public SharedTipParametersForm() {
		$$$setupUI$$$();
		add(mainPanel);
		// Read once, so later changes to the settings do not reach an open form, and nothing here
		// writes edits back.
		SharedTipParameters parameters = OrganizationUnitSettings.getInstance().getSharedTipParameters();
		tipPercentageField.setValue(parameters.getOwnTipPercentage());
		paymentsTotalPercentageField.setValue(parameters.getMinPaymentsTotalPercentage());
		// The whole-number settings are wrapped as BigDecimal for the decimal fields, so 30
		// minutes becomes 30.
		weightField.setValue(BigDecimal.valueOf(parameters.getWeightToAverageTip()));
		minMinutesAtWorkField.setValue(BigDecimal.valueOf(parameters.getMinMinutesAtWork()));
		// OK and Cancel both arrive here; the event is forwarded to this form's listeners first,
		// while the dialog is still open, and the dialog is disposed afterwards.
		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passes the original event on unchanged, so listeners see the command and source
				// of the OK or Cancel button itself.
				ForwardingActionListener.forwardActionEvent(SharedTipParametersForm.this, e, true);
				if (dialog != null) {
					dialog.dispose();
				}
			}
		});
	}

	/**
	 * Read straight from the chooser at call time; nothing here checks that an interval was
	 * chosen.
	 */
	public DateTimeInterval getDatetimeInterval() {
		return dateIntervalChooser.getDateTimeInterval();
	}

	/**
	 * Passed through unchanged, a null value included.
	 */
	public BigDecimal getTipPercentage() {
		return tipPercentageField.getValue();
	}

	public BigDecimal getPaymentsTotalPercentage() {
		return paymentsTotalPercentageField.getValue();
	}

	/**
	 * Null stays null rather than becoming zero; otherwise intValue drops any fraction, so 2.9
	 * gives 2.
	 */
	public Integer getWeight() {
		return weightField.getValue() == null ? null : weightField.getValue().intValue();
	}

	/**
	 * Same conversion as getWeight: a null value gives null, and 45 gives 45.
	 */
	public Integer getMinMinutesAtWork() {
		return minMinutesAtWorkField.getValue() == null ? null : minMinutesAtWorkField.getValue().intValue();
	}

	/**
	 * Stored in the panel's inherited listenerList under the ActionListener type.
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	/**
	 * The whole form, not just mainPanel, is given to the dialog as its content.
	 */
	@Override
	public Container getContentComponent() {
		return this;
	}

	@Override
	public void setDialog(MgDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Six rows by two columns: period, own tip, payments share, weight, minimum minutes, then OK
	 * and Cancel spanning both columns; each label carries an i18n key for its text.
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Period:");
		mgLabel1.setZz_i18n("SharedTipParametersForm.PeriodLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateIntervalChooser = new JDateIntervalChooser();
		mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Own tip (%):");
		mgLabel2.setZz_i18n("SharedTipParametersForm.TipPercentageLabel");
		mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		tipPercentageField = new MgDecimalField(null, 6);
		mainPanel.add(tipPercentageField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Min. share of payments total (%):");
		mgLabel3.setZz_i18n("SharedTipParametersForm.PaymentsTotalPercentageLabel");
		mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		paymentsTotalPercentageField = new MgDecimalField(null, 6);
		mainPanel.add(paymentsTotalPercentageField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Weight to average tip:");
		mgLabel4.setZz_i18n("SharedTipParametersForm.WeightLabel");
		mainPanel.add(mgLabel4, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		weightField = new MgDecimalField(null, 6, 0);
		mainPanel.add(weightField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Min. minutes at work:");
		mgLabel5.setZz_i18n("SharedTipParametersForm.MinMinutesAtWorkLabel");
		mainPanel.add(mgLabel5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		minMinutesAtWorkField = new MgDecimalField(null, 6, 0);
		mainPanel.add(minMinutesAtWorkField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		// Linking each label to its input lets the label's mnemonic and accessibility text refer
		// to that field.
		mgLabel1.setLabelFor(dateIntervalChooser);
		mgLabel2.setLabelFor(tipPercentageField);
		mgLabel3.setLabelFor(paymentsTotalPercentageField);
		mgLabel4.setLabelFor(weightField);
		mgLabel5.setLabelFor(minMinutesAtWorkField);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
