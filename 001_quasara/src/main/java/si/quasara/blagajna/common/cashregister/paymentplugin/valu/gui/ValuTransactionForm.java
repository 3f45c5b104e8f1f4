/*
 * Shows the Valú payment token on the transaction form and prints it as soon as a transaction
 * starts. When the start callback arrives, the base form handles it first. The token text and a QR
 * image of it then go on the token label, which is made visible, and an update action is fired.
 * Printing goes through the base class using the ValuTokenPrint built in getTokenPrint. The form
 * waits up to 180 seconds and lets the cashier cancel.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu.gui;

import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.TokenPrint;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.valu.print.ValuQrCode;
import si.quasara.blagajna.common.cashregister.paymentplugin.valu.print.ValuTokenPrint;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.gui.mgwidget.MgLabel;

public class ValuTransactionForm extends AbstractTransactionForm {
  private static final Logger LOG = Logger.getLogger(ValuTransactionForm.class);

  public ValuTransactionForm(Money total) {
    super(total);
  }

  @Override
  protected int getTimeoutSeconds() {
    return 180;
  }

  @Override
  protected boolean isCancellationEnabled() {
    return true;
  }

  @Override
  public void onTransactionStarted(PaymentTransactionData transactionData) {
    super.onTransactionStarted(transactionData);
    updateTokenLabel(transactionData.getTokenValue());
    // Any print failure is caught and logged here so that it cannot escape the start callback; the
    // token is already on screen by this point.
    try {
      printToken(transactionData.getTokenValue(), transactionData.getAmount());
    } catch (Throwable e) {
      LOG.error("Error printing Val\u00fa token", e);
    }
  }

  private void updateTokenLabel(String tokenValue) {
    MgLabel tokenLabel = getTokenLabel();
    tokenLabel.setText("Valu koda: \n" + tokenValue);
    // The QR image encodes the same token string shown in the label text, rendered at size 300.
    tokenLabel.setIcon(new ImageIcon(new ValuQrCode(tokenValue).getImage(300)));
    tokenLabel.setVisible(true);
    // Tells listeners on this form that its content has changed, after the label has been fully
    // updated.
    fireActionPerformed("AbstractTransactionFormUpdated");
  }

  @Override
  @NotNull
  protected TokenPrint getTokenPrint(Map<String, Object> parameters, PosPrinter printer) {
    return new ValuTokenPrint(printer, parameters);
  }

  @Override
  public void onFailure(String message) {
  }
}
