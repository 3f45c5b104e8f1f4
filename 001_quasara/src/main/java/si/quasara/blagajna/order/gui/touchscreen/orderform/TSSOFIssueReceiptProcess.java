/*
 * Binds the shared receipt-issuing flow to the touch-screen order form. The form supplies the
 * session, order, order lines and, by default, the payments; at the end it receives the issued
 * invoice and a "ReceiptIssued" action. Subclasses add work through two hooks that run in a fixed
 * order, and only after a receipt has been issued.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.util.List;

import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.DocumentType;

public abstract class TSSOFIssueReceiptProcess extends IssueReceiptProcess {
  
  private TouchScreenSalesOrderForm touchScreenSalesOrderForm;


  /**
   * Uses a DummyPaymentPlugin with a zero plugin amount, leaving payment to the payments already
   * selected on the form.
   */
  public TSSOFIssueReceiptProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
    this(touchScreenSalesOrderForm, new DummyPaymentPlugin(), Money.ZERO, 
         touchScreenSalesOrderForm.getPayments());
  }

  public TSSOFIssueReceiptProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm, 
      PaymentPlugin paymentPlugin, Money paymentPluginAmount, 
      List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments) {

    super(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession(), 
        touchScreenSalesOrderForm.getOrder(), paymentPlugin, paymentPluginAmount, selectedPayments);
    this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
  }

  @Override
  protected void updateOrder() {
    super.updateOrder();
    touchScreenSalesOrderForm.updateOrder(DocumentType.INVOICE);
    getOrder().changeSalesAgentToCurrentUser();

    // For Menza ADK, the payer of the purchaser party becomes the payment receiver.
    if (Party.defaultParty().isMenzaADK() && getOrder().getPurchaserParty() != null) {
      Party payer = getOrder().getPurchaserParty().getPayer();
      if (payer != null) {
        getOrder().setPaymentReceiver(PartySummary.create(payer));
      }
    }
  }

  @Override
  protected List<OrderLine> getOrderLines() {
    return touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines();
  }

  @Override
  public final void execute() {
    super.execute();
    if (!isInvoiceIssued()) {
      return;
    }

    performAfterReceiptPrinted();
    cleanupBeforeFiringAction();

    touchScreenSalesOrderForm.setLastIssuedDocument(getInvoice());
    touchScreenSalesOrderForm.fireActionPerformed("ReceiptIssued");
  }

  protected void performAfterReceiptPrinted() {
    // for override
  }

  protected void cleanupBeforeFiringAction() {
    // for override
  }
}
