/*
 * Moneta electronic payment plugin for the touch-screen sales order form, built on
 * AbstractRoomTransferPlugin. initializeDatabase makes sure a payment method with code epospm
 * exists and creates it at most once per loaded class. The sales-order button checks the sales
 * agent (when fiscalisation is on) and the Moneta credentials, then shows an EposTransactionForm
 * in a modal dialog. On TransactionConfirmed it runs a receipt process that records the
 * transaction id and payment info text and adds a payment for the order total. The remaining hooks
 * do nothing or return null or false.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.gui.EposTransactionForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis.StatusObject;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.barcode.BarcodeScannerListener;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueReceiptProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public class EposPlugin extends AbstractRoomTransferPlugin implements PaymentMethodSelectionPlugin {

  /**
   * Code under which createPaymentMethod stores the method and which getPaymentMethodCode reports.
   */
  public static final String EPOS_EXTERNAL_PAYMENT_METHOD_CODE = "epospm";

  /**
   * Static, so the check-and-create runs once for all instances of the loaded class. It is set
   * only after the transaction commits.
   */
  private static boolean initializeDatabaseCalled = false;

  @Override
  public void initializeDatabase() {
    // Locking on the class keeps two plugin instances from creating the payment method at the same
    // time. The flag is read and written only inside this block.
    synchronized (EposPlugin.class) {
      if (initializeDatabaseCalled) {
        return;
      }
      Session session = HibernateUtils.createSession();
      try {
        Transaction tx = session.beginTransaction();
        PaymentMethod paymentMethod = getPaymentMethod(session);
        // A new method is created only when the lookup returns null, so a restart with an existing
        // payment method adds no duplicate.
        if (paymentMethod == null) {
          paymentMethod = createPaymentMethod();
          paymentMethod.save(session);
        }
        tx.commit();
      } finally {
        // The session is closed even when the lookup, save or commit throws.
        session.close();
      }
      // Reached only if the commit succeeds. If anything above throws, the flag stays false and
      // the next call tries again.
      initializeDatabaseCalled = true;
    }
  }

  private PaymentMethod createPaymentMethod() {
    // Built with this plugin's code, then given a name map that holds one entry, for the
    // organization unit's default language.
    PaymentMethod paymentMethod = new PaymentMethod(EPOS_EXTERNAL_PAYMENT_METHOD_CODE,
        "eMoneta", "Moneta elektronsko", false, null, false, false);
    HashMap<Language, String> map = new HashMap<Language, String>();
    Language defaultLanguage = OrganizationUnitSettings.getInstance().getDefaultLanguage();
    map.put(defaultLanguage, defaultLanguage.equals(Language.SLOVENIAN) ? "Moneta"
        : "Moneta");
    paymentMethod.setNames(map);
    paymentMethod.setEditable(false);
    return paymentMethod;
  }

  @Override
  public String getPaymentMethodCode() {
    return EPOS_EXTERNAL_PAYMENT_METHOD_CODE;
  }
  
  @Override
  protected WidgetI18n getSalesOrderButtonI18n() {
    return I18n.widgetI18n("EposPlugin.PayWithMoneta",
        "Moneta payment", "Charges using Moneta payment system.");
  }

  @Override
  public String getOrdermanActionText() {
    return null;
  }

  @Override
  public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
    // Both checks run before the dialog opens, so an exception from either stops the payment
    // before any transaction form appears.
    validateUserTaxNumber();
    validateCredentialsSet();

    // The total is taken once here, and the payment added later uses this same amount.
    final Money paymentTotal = touchScreenSalesOrderForm.getTotal();
    final EposTransactionForm form = new EposTransactionForm(paymentTotal);
    final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
        I18n.i18n("EposPlugin.Title", "Epos transaction form"), true, form);
    dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
    // Form events steer the dialog by action command. Close disposes it, CancelTransaction leaves
    // it open, and TransactionConfirmed disposes it and issues the receipt. Any other command is
    // ignored.
    form.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if ("Close".equals(e.getActionCommand())) {
          dialog.dispose();
        } else if ("CancelTransaction".equals(e.getActionCommand())) {
          // nothing to do on cancellation
        } else if ("TransactionConfirmed".equals(e.getActionCommand())) {
          dialog.dispose();
          // Copied into finals before the anonymous process below, so that its overridden steps
          // can use them.
          final String transactionId = form.getTransactionId();
          final StatusObject statusObject = form.getStatusObject();

          TSSOFIssueReceiptProcess process = new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm) {
            @Override
            protected void issueInvoice() {
              // The parent step runs first, because the invoice must exist before its electronic
              // payment id and info text can be set.
              super.issueInvoice();
              getInvoice().setElectronicPaymentId(transactionId);
              getInvoice().setElectronicPaymentInfo(
                  new PaymentInfoText(statusObject).createPaymentInfoText());
            }
            @Override
            protected void addPayments() {
              // The Moneta payment for the full captured total is attached to the invoice before
              // the parent adds its payments.
              getOrder().addPaymentWithoutEvent(
                  EposPlugin.this.getPaymentMethod(getSession()), paymentTotal, getInvoice());
              super.addPayments();
            }
          };
          try {
            // Any RuntimeException from the receipt process propagates out of the listener
            // unchanged.
            process.execute();
          } catch (RuntimeException ex) {
            throw ex;
          }
        }
      }
    });
    // The dialog is modal, so this call blocks until the form disposes it or the user closes the
    // window.
    dialog.setVisible(true);
  }

  private void validateCredentialsSet() {
    String username = OrganizationUnitSettings.getInstance().getMonetaUsername();
    String password = OrganizationUnitSettings.getInstance().getMonetaPassword();
    // Null and empty both count as not set. Either field missing throws UserException with a
    // translated message.
    if (username == null || password == null || username.length() == 0
        || password.length() == 0) {
      throw new UserException(I18n.i18n("EposPlugin.UsernamePasswordNotSet.Message",
          "Moneta username or password is not set."));
    }
  }

  private void validateUserTaxNumber() {
    // The party of the current user is validated as sales agent only when fiscalisation is
    // enabled.
    if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
      FiscalisationManagerFactory.getInstance().validateSalesAgent(User.currentUser().getParty());
    }
  }

  @Override
  public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
  }

  @Override
  public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
  }

  @Override
  public String getOrdermanStateClassName() {
    return null;
  }

  @Override
  public String getOrdermanSolActionClassName() {
    return null;
  }

  @Override
  public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
  }

  @Override
  public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
  }

  @Override
  public MgButton getAddOrderCommentButton() {
    return null;
  }

  @Override
  public void handleAddCommentToOrder(OrderLinesTableHeaderPanel parent) {
  }

  @Override
  public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm) {
  }

  @Override
  public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
    return null;
  }

  public BarcodeScannerListener getPaymentMethodSelectionFormBarcodeScanerListener() {
    return null;
  }

  @Override
  public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod) {
    return false;
  }

  
}
