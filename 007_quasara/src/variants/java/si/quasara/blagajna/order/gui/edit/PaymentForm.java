/*
 * Edits a single Payment: date, amount received, amount returned, payment method and reference.
 * PaymentsForm sets the amount due through its decorator before updateForm runs. updateForm fills
 * the method combo with a filtered list of non-deleted methods and, for a new or cloned payment,
 * fills in default amounts from the amount due and sets the date to now. Picking a method in the
 * combo locks both amounts when the method has a fixed value. Otherwise it enables the returned
 * field according to whether that method allows returns. updateData checks the entered values, and
 * isModified compares the fields either with the edited Payment or, when there is none, with their
 * untouched state.
 */
package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;

public class PaymentForm extends ObjectAbstractEditForm<Payment> {
	protected JMoneyField amountReceivedField;
	protected JMoneyField amountReturnedField;
	protected MgComboBox methodComboBox;
	protected JDateTimeChooser dateField;
	protected JPanel mainPanel;
	protected MgLabel paymentAmountLabel;
	protected MgLabel amountReturnedLabel;
	protected MgTextField referenceField;
	/**
	 * Rounded order gross total minus what is already paid, as set through setAmountDue; a
	 * negative value means money is owed back, and it may be null when the order has no total.
	 */
	protected Money amountDue;

	public PaymentForm(String title) {
		super(title);
		// Must run before add(mainPanel) and the listener wiring, because it creates mainPanel and
		// every field used below.
		$$$setupUI$$$();
		add(mainPanel);
		methodComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
		// With a fixed-value method, the received amount is forced to that value and both amount
		// fields are locked, with the returned amount cleared. Otherwise received stays editable,
		// and returned is editable and kept only if the method allows returns. A null selection,
		// such as during removeAllItems, leaves the fields as they are.
		methodComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PaymentMethod paymentMethod = (PaymentMethod)methodComboBox.getSelectedItem();
				if (paymentMethod != null) {
					if (paymentMethod.getValue() != null) {
						amountReceivedField.setMoney(paymentMethod.getValue());
						amountReceivedField.setEnabled(false);
						amountReturnedField.setMoney(null);
						amountReturnedField.setEnabled(false);
					} else {
						amountReceivedField.setEnabled(true);
						amountReturnedField.setEnabled(paymentMethod.isReturnAllowed());
						if (!paymentMethod.isReturnAllowed()) amountReturnedField.setMoney(null);
					}
				}
			}
		});
		// The reference can never be typed here; in edit mode it only displays the payment's
		// stored reference.
		referenceField.setEnabled(false);
	}

	@Override
	public void updateForm(boolean isClone) {
		// Clearing first keeps repeated updateForm calls from piling up duplicate items.
		methodComboBox.removeAllItems();
		// only payment methods that are not deleted, editable for the current user and allowed on this workstation
		methodComboBox.addItems(
				filterDprRequiredFlag(
						filterNonEditable(
								PaymentMethodDAO.getInstance(session).findNotDeleted()
						)
				)
		);
		PaymentMethod defaultPaymentMethod = GlobalSettings.getInstance().getDefaultPaymentMethod();
		methodComboBox.setDefaultSelectedItem(defaultPaymentMethod);
		// The returned field's enabled state follows the global default method here, not the
		// method stored on the edited payment.
		amountReturnedField.setEnabled(defaultPaymentMethod.isReturnAllowed());
		// Editing an existing payment only refreshes the reference here; new or cloned payments
		// get default amounts and the current date.
		if (!isClone && data != null) {
			referenceField.setText(data.getReference());
		} else {
			// Example: amountDue 12.50 gives received 12.50 and returned null; amountDue -3.00
			// gives received null and returned 3.00; a null amountDue leaves both null.
			if (defaultPaymentMethod.isReturnAllowed()) {
				amountReceivedField.setDefaultValue(
						amountDue == null || amountDue.isNegative()
								? null
								: amountDue
				);
				amountReturnedField.setDefaultValue(
						amountDue == null || !amountDue.isNegative()
								? null
								: amountDue.negate()
				);
			} else {
				// Without returns, the full amount due goes into received unchanged, even when it
				// is negative.
				amountReceivedField.setDefaultValue(amountDue);
				amountReturnedField.setDefaultValue(null);
			}
			dateField.setDate(DateUtils.now());
		}
	}

	/**
	 * Keeps a method when its type is null, its type is editable, or it is conditionally editable.
	 * Conditionally editable means its code is manually selectable by a hardcoded user, and either
	 * the current user is hardcoded or the payment being edited uses the plugin status-unknown
	 * code. Example: a non-editable type, a normal user and an edited status-unknown payment still
	 * keep a manually selectable method.
	 */
	private List<PaymentMethod> filterNonEditable(List<PaymentMethod> notDeleted) {
		List<PaymentMethod> editableMethods = new ArrayList<>();
		PaymentPluginMethodCodeHelper pluginMethodCodeHelper = PaymentPluginMethodCodeHelper.getInstance();
		// Depends only on the edited payment, so it is computed once before the loop.
		boolean isCurrentStatusUnknownPaymentMethod =
				data != null
						&& data.getPaymentMethod() != null
						&& pluginMethodCodeHelper.isStatusUnknownCode(data.getPaymentMethod().getCode());

		for (PaymentMethod paymentMethod : notDeleted) {
			boolean hardcodedUser = User.currentUser().isHardcoded();
			boolean manuallySelectableByHardcodedUser =
					pluginMethodCodeHelper.isManuallySelectableByHardcodedUser(paymentMethod.getCode());

			boolean isConditionallyEditable =
					(hardcodedUser || isCurrentStatusUnknownPaymentMethod)
							&& manuallySelectableByHardcodedUser;

			if (paymentMethod.getType() != null && !paymentMethod.getType().isEditable() && !isConditionallyEditable) {
				continue;
			}

			editableMethods.add(paymentMethod);
		}
		return editableMethods;
	}

	/**
	 * Only under Slovenian fiscalisation on a workstation without DPR does this drop methods whose
	 * type requires DPR; methods with a null type are dropped too in that case. Otherwise the same
	 * list instance is returned unchanged.
	 */
	private List<PaymentMethod> filterDprRequiredFlag(List<PaymentMethod> paymentMethods) {
		if (GlobalSettings.getInstance().isSlovenianFiscalisation() && !Workstation.currentWorkstation().isDprEnabled()) {
			List<PaymentMethod> methods = new ArrayList<>();
			for (PaymentMethod paymentMethod : paymentMethods) {
				if (paymentMethod.getType() != null && !paymentMethod.getType().isDprRequired()) {
					methods.add(paymentMethod);
				}
			}
			return methods;
		} else {
			return paymentMethods;
		}
	}

	/**
	 * Takes effect on the next updateForm, and the stored value is reused by later calls until it
	 * is set again.
	 */
	public void setAmountDue(Money amountDue) {
		this.amountDue = amountDue;
	}

	/**
	 * Checks run in order: date first, so the error points at the date field; then the
	 * bank-transaction method ban, unless manual bank transactions are allowed; then zero amounts,
	 * which are treated as not entered.
	 */
	@Override
	public void updateData() {
		if (dateField.getDate() == null) {
			throw new FieldValidationException(I18n.i18n("PaymentForm.DateShouldNotBeNull", "Please enter a valid date!"), dateField);
		}
		Money moneyReceived = amountReceivedField.getMoney();
		Money moneyReturned = amountReturnedField.getMoney();
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		// equals compares the selection with the configured bank-transaction method, so a null
		// setting never matches.
		if (!globalSettings.isAllowManualAddingOfBankTransactions()
				&& methodComboBox.getSelectedItem() != null
				&& methodComboBox.getSelectedItem().equals(globalSettings.getBankTransactionPaymentMethod())) {
			throw new BusinessException(I18n.i18n("PaymentForm.CannotUseBankTransactionPaymentMethod",
					"The selected payment method is reserved for bank transactions and cannot be used"));
		}
		//noinspection ConstantConditions
		if (moneyReturned != null && moneyReturned.isZero()) {
			moneyReturned = null;
			amountReturnedField.reset();
		}
		//noinspection ConstantConditions
		if (moneyReceived != null && moneyReceived.isZero()) {
			moneyReceived = null;
			amountReceivedField.reset();
		}
		if (moneyReturned == null && moneyReceived == null) {
			throw new ValidationException(I18n.i18n("PaymentForm.NoMoneyEntered", "You did not receive or return any money."));
		}
	}

	@Override
	public boolean isModified() {
		// For a new payment, any field flagged as modified or a non-empty reference counts; the
		// date is not considered.
		if (data == null) {
			return amountReceivedField.isModified()
					|| amountReturnedField.isModified()
					|| methodComboBox.isModified()
					|| referenceField.isEntered();
		} else {
			// For an existing payment, each field's current value is compared with the matching
			// property of the edited payment, with received compared against
			// getMoneyReceivedOrPaid.
			return

					ObjectUtils.isDifferent(
							amountReceivedField.getMoney(),
							data.getMoneyReceivedOrPaid())
							|| ObjectUtils.isDifferent(
							amountReturnedField.getMoney(),
							data.getMoneyReturned())
							|| ObjectUtils.isDifferent(
							methodComboBox.getSelectedItem(),
							data.getPaymentMethod())
							|| ObjectUtils.isDifferent(
							dateField.getDate(),
							data.getTimestamp())
							|| ObjectUtils.isDifferent(
							referenceField.getText(),
							data.getReference())
			;
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// The grid has 5 rows and 4 columns. Row 0 holds the date, row 1 holds received in columns
		// 0-1 and returned in columns 2-3, row 2 the method, row 3 the reference, and row 4 a
		// spacer that takes up extra vertical space.
		mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
		paymentAmountLabel = new MgLabel();
		paymentAmountLabel.setText("Amount received:");
		// Each label carries an i18n key next to its English default text.
		paymentAmountLabel.setZz_i18n("PaymentForm.AmountReceivedLabel");
		mainPanel.add(paymentAmountLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		amountReceivedField = new JMoneyField();
		// Both amount fields accept at most two fraction digits.
		amountReceivedField.setMaxNumberOfFractionDigits(2);
		mainPanel.add(amountReceivedField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Payment method:");
		mgLabel1.setZz_i18n("PaymentForm.MethodLabel");
		mainPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		methodComboBox = new MgComboBox();
		mainPanel.add(methodComboBox, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Reference:");
		mgLabel2.setZz_i18n("PaymentForm.ReferenceLabel");
		mainPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		referenceField = new MgTextField();
		mainPanel.add(referenceField, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Date:");
		mgLabel3.setZz_i18n("PaymentForm.DateLabel");
		mainPanel.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		dateField = new JDateTimeChooser();
		dateField.setExcessiveDateOffsetWarningEnabled(true);
		mainPanel.add(dateField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		mainPanel.add(spacer1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		amountReturnedLabel = new MgLabel();
		amountReturnedLabel.setText("Amount returned:");
		amountReturnedLabel.setZz_i18n("PaymentForm.AmountReturnedLabel");
		mainPanel.add(amountReturnedLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		amountReturnedField = new JMoneyField();
		amountReturnedField.setMaxNumberOfFractionDigits(2);
		mainPanel.add(amountReturnedField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		// Ties each label to its input component.
		paymentAmountLabel.setLabelFor(amountReceivedField);
		mgLabel1.setLabelFor(methodComboBox);
		mgLabel2.setLabelFor(referenceField);
		mgLabel3.setLabelFor(dateField);
		amountReturnedLabel.setLabelFor(amountReturnedField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the same root panel that the constructor adds to this form.
		return mainPanel;
	}
}
