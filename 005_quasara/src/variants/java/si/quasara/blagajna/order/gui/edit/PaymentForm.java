package si.quasara.blagajna.order.gui.edit;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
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

/**
 * Dialog for adding or editing a payment.
 */
public class PaymentForm extends ObjectAbstractEditForm<Payment> {

  protected JMoneyField amountReceivedField;
  protected JMoneyField amountReturnedField;
  protected MgComboBox methodComboBox;
  protected JDateTimeChooser dateField;
  protected JPanel mainPanel;
  protected MgLabel paymentAmountLabel;
  protected MgLabel amountReturnedLabel;
  protected MgTextField referenceField;
  protected Money amountDue;

  public PaymentForm(String title) {
    super(title);
    add(mainPanel);

    methodComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
    methodComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        PaymentMethod paymentMethod = (PaymentMethod) methodComboBox.getSelectedItem();
        if (paymentMethod != null) {
          if (paymentMethod.getValue() != null) {
            amountReceivedField.setMoney(paymentMethod.getValue());
            amountReceivedField.setEnabled(false);
            amountReturnedField.setMoney(null);
            amountReturnedField.setEnabled(false);
          } else {
            amountReceivedField.setEnabled(true);
            amountReturnedField.setEnabled(paymentMethod.isReturnAllowed());
            if (!paymentMethod.isReturnAllowed()) {
              amountReturnedField.setMoney(null);
            }
          }
        }
      }
    });
    referenceField.setEnabled(false);
  }

  @Override
  public void updateForm(boolean isClone) {
    methodComboBox.removeAllItems();
    methodComboBox.addItems(PaymentMethodDAO.getInstance(session).findNotDeleted());

    PaymentMethod defaultPaymentMethod = GlobalSettings.getInstance().getDefaultPaymentMethod();
    methodComboBox.setDefaultSelectedItem(defaultPaymentMethod);
    amountReturnedField.setEnabled(defaultPaymentMethod.isReturnAllowed());
    if (isClone || data == null) {
      if (defaultPaymentMethod.isReturnAllowed()) {
        amountReceivedField.setDefaultValue(amountDue == null || amountDue.isNegative() ? null : amountDue);
        amountReturnedField.setDefaultValue(amountDue == null || !amountDue.isNegative() ? null : amountDue.negate());
      } else {
        amountReceivedField.setDefaultValue(amountDue);
        amountReturnedField.setDefaultValue(null);
      }
      dateField.setDate(DateUtils.now());
    } else {
      referenceField.setText(data.getReference());
    }
  }

  public void setAmountDue(Money amountDue) {
    this.amountDue = amountDue;
  }

  @Override
  public void updateData() {
    if (dateField.getDate() == null) {
      throw new FieldValidationException(I18n.i18n("PaymentForm.DateShouldNotBeNull", "Please enter a valid date!"), dateField);
    }
    Money moneyReceived = amountReceivedField.getMoney();
    Money moneyReturned = amountReturnedField.getMoney();

    GlobalSettings globalSettings = GlobalSettings.getInstance();
    if (!globalSettings.isAllowManualAddingOfBankTransactions() && methodComboBox.getSelectedItem() != null && methodComboBox.getSelectedItem().equals(
            globalSettings.getBankTransactionPaymentMethod())) {
      throw new BusinessException(I18n.i18n("PaymentForm.CannotUseBankTransactionPaymentMethod", "The selected payment method is reserved for bank transactions and cannot be used"));
    }

    if (moneyReturned != null && moneyReturned.isZero()) {
      moneyReturned = null;
      amountReturnedField.reset();
    }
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
    if (data == null) {
      return amountReceivedField.isModified() ||
             amountReturnedField.isModified() ||
             methodComboBox.isModified() ||
             referenceField.isEntered();
    }
    return ObjectUtils.isDifferent(amountReceivedField.getMoney(), data.getMoneyReceivedOrPaid()) ||
           ObjectUtils.isDifferent(amountReturnedField.getMoney(), data.getMoneyReturned()) ||
           ObjectUtils.isDifferent(methodComboBox.getSelectedItem(), data.getPaymentMethod()) ||
           ObjectUtils.isDifferent(dateField.getDate(), data.getTimestamp()) ||
           ObjectUtils.isDifferent(referenceField.getText(), data.getReference());
  }

  {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
    $$$setupUI$$$();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(5, 4, new Insets(0, 0, 0, 0), -1, -1));
    paymentAmountLabel = new MgLabel();
    paymentAmountLabel.setText("Amount received:");
    paymentAmountLabel.setZz_i18n("PaymentForm.AmountReceivedLabel");
    mainPanel.add(paymentAmountLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    amountReceivedField = new JMoneyField();
    amountReceivedField.setMaxNumberOfFractionDigits(2);
    mainPanel.add(amountReceivedField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel methodLabel = new MgLabel();
    methodLabel.setText("Payment method:");
    methodLabel.setZz_i18n("PaymentForm.MethodLabel");
    mainPanel.add(methodLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    methodComboBox = new MgComboBox();
    mainPanel.add(methodComboBox, new GridConstraints(2, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel referenceLabel = new MgLabel();
    referenceLabel.setText("Reference:");
    referenceLabel.setZz_i18n("PaymentForm.ReferenceLabel");
    mainPanel.add(referenceLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    referenceField = new MgTextField();
    mainPanel.add(referenceField, new GridConstraints(3, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    final MgLabel dateLabel = new MgLabel();
    dateLabel.setText("Date:");
    dateLabel.setZz_i18n("PaymentForm.DateLabel");
    mainPanel.add(dateLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    dateField = new JDateTimeChooser();
    dateField.setExcessiveDateOffsetWarningEnabled(true);
    mainPanel.add(dateField, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    mainPanel.add(spacer1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    amountReturnedLabel = new MgLabel();
    amountReturnedLabel.setText("Amount returned:");
    amountReturnedLabel.setZz_i18n("PaymentForm.AmountReturnedLabel");
    mainPanel.add(amountReturnedLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    amountReturnedField = new JMoneyField();
    amountReturnedField.setMaxNumberOfFractionDigits(2);
    mainPanel.add(amountReturnedField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    paymentAmountLabel.setLabelFor(amountReceivedField);
    methodLabel.setLabelFor(methodComboBox);
    referenceLabel.setLabelFor(referenceField);
    dateLabel.setLabelFor(dateField);
    amountReturnedLabel.setLabelFor(amountReturnedField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }

}
