/*
 * Base for external invoicing plugins that settle orders by transferring them to a room. It makes
 * sure a non-editable, order-closing payment method with the plugin's code exists in the database.
 * It adds payments of that method to orders and recognises dispatch documents paid entirely with
 * it. Database initialization is guarded by a static flag, so it runs at most once per JVM after
 * it succeeds.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.util.HashMap;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractRoomTransferPlugin extends ExternalInvoicingPlugin {

  /**
   * Static in this abstract class, so one successful run sets it for every subclass in the JVM.
   */
  private static boolean initializeDatabaseCalled;

  @Override
  public void initializeDatabase() {
    synchronized (getClass()) {
      if (!initializeDatabaseCalled) {
        Session session = HibernateUtils.createSession();
        try {
          Transaction tx = session.beginTransaction();
          PaymentMethod paymentMethod = getPaymentMethod(session);
          // The payment method is created only when no method with this plugin's code exists yet,
          // so repeated startups do not create duplicates.
          if (paymentMethod == null) {
            paymentMethod = createPaymentMethod();
            paymentMethod.save(session);
          }
          tx.commit();
        } finally {
          session.close();
        }
        // The flag is set only after commit, so a failed transaction leaves it false and the next
        // call tries again.
        initializeDatabaseCalled = true;
      }
    }
  }

  @Override
  protected Privilege getSalesOrderButtonPrivilege() {
    return Privilege.TRANSFER_ORDER_TO_ROOM;
  }

  private PaymentMethod createPaymentMethod() {
    // For each configured language, Slovenian gets its own name and every other language gets the
    // English one.
    PaymentMethod paymentMethod =
        new PaymentMethod(getPaymentMethodCode(), "Transfer on room", "Transfer on " + "room", false, null, false, false);
    HashMap<Language, String> map = new HashMap<>();
    for (Language language : GlobalSettings.getInstance().getLanguages()) {
      if (language.equals(Language.SLOVENIAN)) {
        map.put(language, "Prenos na sobo");
      } else {
        map.put(language, "Transfer on room");
      }
    }
    paymentMethod.setNames(map);
    // Payments with this method close the order, and the method cannot be edited.
    paymentMethod.setClosesOrder(true);
    paymentMethod.setEditable(false);
    return paymentMethod;
  }

  /**
   * Adds a payment for paymentTotal with this plugin's payment method, the current user and
   * workstation, tagged with the reference. It works in the caller's session and begins no
   * transaction, so committing is left to the caller.
   */
  public void addPaymentToOrder(String reference, Order order, Session session, Money paymentTotal) {
    AcceptedPayment payment =
        new AcceptedPayment(order, User.currentUser(), null, getPaymentMethod(session), paymentTotal, null, paymentTotal,
            Workstation.currentWorkstation());
    payment.setReference(reference);
    order.addPayment(payment, session);
  }

  /**
   * True only when the order has at least one payment and every payment uses this plugin's method.
   * For example, one room payment plus one cash payment gives false. A short-lived session is
   * opened just to look up the method.
   */
  public boolean isRoomTransferDispatchDocument(DispatchDocument document) {
    Session session = HibernateUtils.createSession();
    try {
      PaymentMethod paymentMethod = getPaymentMethod(session);
      Set<Payment> payments = document.getOrder().getPayments();
      if (payments.isEmpty()) {
        return false;
      }
      for (Payment payment : payments) {
        if (!payment.getPaymentMethod().equals(paymentMethod)) {
          return false;
        }
      }
      return true;
    } finally {
      session.close();
    }
  }
}
