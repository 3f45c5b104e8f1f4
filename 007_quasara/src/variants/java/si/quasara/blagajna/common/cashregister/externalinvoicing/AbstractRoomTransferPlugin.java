/*
 * Base for external invoicing plugins that settle an order by transferring it to a room through a
 * dedicated payment method. initializeDatabase makes sure that payment method, found by the
 * subclass's getPaymentMethodCode, exists with type ROOM_TRANSFER. addPaymentToOrder records
 * payments with it, and isRoomTransferDispatchDocument recognises documents paid only by it.
 * Subclasses supply the code and the remaining plugin hooks.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.Guest;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractRoomTransferPlugin extends ExternalInvoicingPlugin {

    /**
     * Static, so one flag covers the whole class hierarchy for the life of the JVM; it is set only
     * after the commit succeeds, so an exception leaves it false and the next call retries.
     */
    private static boolean initializeDatabaseCalled = false;

    @Override
    public void initializeDatabase() {
        // Locks on the runtime subclass, so the flag check and set happen atomically for callers
        // of the same subclass.
        synchronized (getClass()) {
            if (!initializeDatabaseCalled) {
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();
                    PaymentMethod paymentMethod = getPaymentMethod(session);
                    // Creates the method when it is missing and corrects its type when it exists
                    // with another one; when it already has the right type nothing is saved, but
                    // the empty transaction is still committed.
                    if (paymentMethod == null) {
                        paymentMethod = createPaymentMethod();
                        paymentMethod.save(session);
                    }
                    else if (!PaymentMethodType.ROOM_TRANSFER.equals(paymentMethod.getType())) {
                        paymentMethod.setType(PaymentMethodType.ROOM_TRANSFER);
                        paymentMethod.save(session);
                    }
                    tx.commit();
                }
                finally {
                    session.close();
                }
                initializeDatabaseCalled = true;
            }
        }
    }

    @Override
    protected Privilege getSalesOrderButtonPrivilege() {
        return Privilege.TRANSFER_ORDER_TO_ROOM;
    }

    /**
     * Gives each configured language a display name: Slovenian gets the Slovene text and every
     * other language the English one. The method is marked to close the order and is not editable.
     */
    private PaymentMethod createPaymentMethod() {
        PaymentMethod paymentMethod = new PaymentMethod(getPaymentMethodCode(), "Transfer on room", "Transfer on room", false, null, false, false);
        Map<Language, String> names = new HashMap<Language, String>();
        for (Language language : GlobalSettings.getInstance().getLanguages()) {
            if (language.equals(Language.SLOVENIAN)) {
                names.put(language, "Prenos na sobo");
            }
            else {
                names.put(language, "Transfer on room");
            }
        }
        paymentMethod.setNames(names);
        paymentMethod.setClosesOrder(true);
        paymentMethod.setEditable(false);
        return paymentMethod;
    }

    public void addPaymentToOrder(String reference, Order order, Session session, Money paymentTotal) {
        // paymentTotal is passed for both amount arguments, and the caller's session is used with
        // no transaction here, so committing is the caller's job.
        AcceptedPayment payment = new AcceptedPayment(order, User.currentUser(), null, getPaymentMethod(session), paymentTotal, null, paymentTotal, Workstation.currentWorkstation());
        payment.setReference(reference);
        order.addPayment(payment, session);
    }

    public boolean isRoomTransferDispatchDocument(DispatchDocument document) {
        // Opens its own session just to resolve this plugin's payment method and closes it in
        // finally.
        Session session = HibernateUtils.createSession();
        try {
            PaymentMethod paymentMethod = getPaymentMethod(session);
            Set<Payment> payments = document.getOrder().getPayments();
            // An order with no payments is not treated as a room transfer.
            if (payments.isEmpty()) {
                return false;
            }
            for (Payment payment : payments) {
                // One payment by any other method is enough to return false.
                if (!payment.getPaymentMethod().equals(paymentMethod)) {
                    return false;
                }
            }
            return true;
        }
        finally {
            session.close();
        }
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void handleHeadlessGuestSelected(Session session, SalesOrder order, Guest guest) {
    }
}
