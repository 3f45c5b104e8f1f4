/*
 * Shows an amend-payment event as two stacked copies of the same payment panel: one for the
 * original payment and one for the replacement. The constructor adds both PaymentForm panels to a
 * one-column grid and retitles their borders. updateForm passes each payment to its own
 * PaymentForm. That form fills in the method name and the paid and returned amounts, or clears
 * them for a null payment.
 */
package si.quasara.blagajna.order.gui.edit.eventforms;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.common.gui.JMoneyLabel;
import si.quasara.common.gui.mgwidget.MgLabel;

public class AmendPaymentEventForm implements EventForm<AmendPaymentEvent> {
  private PaymentForm originalPaymentForm = new PaymentForm();
  private PaymentForm newPaymentForm = new PaymentForm();
  /**
   * Zero rows with one column lets GridLayout grow downward as panels are added, here placing old
   * above new with 5-pixel gaps.
   */
  private JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));

  public AmendPaymentEventForm() {
    panel.add(originalPaymentForm.getMainPanel());
    // The cast holds because PaymentForm always sets a TitledBorder on its main panel. Each
    // PaymentForm builds its own border object, so retitling one leaves the other untouched.
    TitledBorder border = (TitledBorder) originalPaymentForm.getMainPanel().getBorder();
    // Replaces the designer title "Payment" with the text I18n.i18n returns for this key, which
    // also receives an English default.
    border.setTitle(I18n.i18n("AmendPaymentEventForm.OldPaymentTitle", "Old payment"));
    panel.add(newPaymentForm.getMainPanel());
    border = (TitledBorder) newPaymentForm.getMainPanel().getBorder();
    border.setTitle(I18n.i18n("AmendPaymentEventForm.NewPaymentTitle", "New payment"));
  }

  @Override
  public JPanel getComponent() {
    return panel;
  }

  @Override
  public void updateForm(AmendPaymentEvent event) {
    // Each side is passed through as is, so a null original or new payment reaches PaymentForm,
    // which handles it.
    originalPaymentForm.updateForm(event.getOriginalPayment());
    newPaymentForm.updateForm(event.getNewPayment());
  }

  /**
   * Reusable block for one payment: a three-row grid of method name, money paid and money
   * returned. It is built by $$$setupUI$$$ and refreshed by updateForm.
   */
  public static class PaymentForm {
    private JPanel mainPanel;
    private MgLabel paymentMethodLabel;
    private JMoneyLabel moneyPaidField;
    private JMoneyLabel moneyReturnedField;

    public PaymentForm() {
      $$$setupUI$$$();
    }

    public JPanel getMainPanel() {
      return mainPanel;
    }

    public void updateForm(Payment payment) {
      // A null payment clears all three values, so nothing from a previous update stays visible.
      if (payment == null) {
        paymentMethodLabel.setText(null);
        moneyPaidField.setMoney(null);
        moneyReturnedField.setMoney(null);
      }
      else {
        // Precondition: a non-null payment must carry a payment method, because its name is read
        // without a null check.
        paymentMethodLabel.setText(payment.getPaymentMethod().getName());
        moneyPaidField.setMoney(payment.getMoneyReceivedOrPaid());
        moneyReturnedField.setMoney(payment.getMoneyReturned());
      }
    }

    private void $$$setupUI$$$() {
      mainPanel = new JPanel();
      mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
      mainPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Payment"));
      MgLabel mgLabel1 = new MgLabel();
      mgLabel1.setText("Payment method:");
      mgLabel1.setZz_i18n("AmendPaymentEventForm.PaymentMethodLabel");
      mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      paymentMethodLabel = new MgLabel();
      // Designer placeholder text, shown until updateForm sets the real method name.
      paymentMethodLabel.setText("Label");
      mainPanel.add(paymentMethodLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      MgLabel mgLabel2 = new MgLabel();
      mgLabel2.setText("Money paid:");
      mgLabel2.setZz_i18n("AmendPaymentEventForm.MoneyPaidLabel");
      mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      moneyPaidField = new JMoneyLabel();
      mainPanel.add(moneyPaidField, new GridConstraints(1, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
      MgLabel mgLabel3 = new MgLabel();
      mgLabel3.setText("Money returned:");
      mgLabel3.setZz_i18n("AmendPaymentEventForm.MoneyReturnedLabel");
      mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
      moneyReturnedField = new JMoneyLabel();
      mainPanel.add(moneyReturnedField, new GridConstraints(2, 1, 1, 1, 8, 0, 4, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
      return mainPanel;
    }
  }
}
