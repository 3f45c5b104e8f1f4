/*
 * Provides shared behaviour for plugins that bill an order to a hotel room. The first
 * initializeDatabase call per concrete class makes sure a payment method with the plugin's code
 * exists and has the room-transfer type. The other methods find that method by the same code to
 * add room payments, recognise room-transfer documents and check payment methods. Cancelling a
 * dispatch document deletes it and its event and marks the order unprocessed. Subclasses supply
 * the button text and the cancel and restore actions, and may override the guest-listing and
 * headless-selection defaults.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.DispatchDocumentDescription;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Base for room-transfer plugins. Makes sure the plugin's {@link PaymentMethod} exists in the database and is of
 * type {@link PaymentMethodType#ROOM_TRANSFER}.
 */
public abstract class AbstractRoomTransferPlugin extends AbstractExternalInvoicingPlugin implements RoomTransferPlugin
{
    /**
     * A plugin class is added only after its commit succeeds. If anything throws, it is not added
     * and the next call retries.
     */
    private static final Set<Class<?>> initializeDatabaseCalled = new HashSet<Class<?>>();

    public void initializeDatabase()
    {
        // Locks on the base class object, which all subclasses share, so concurrent first calls
        // from any plugin run one at a time and cannot both create the payment method.
        synchronized (AbstractRoomTransferPlugin.class)
        {
            // The check is per concrete class, so two different plugins each run this setup once.
            if (!initializeDatabaseCalled.contains(this.getClass()))
            {
                final Session session = HibernateUtils.createSession();

                try
                {
                    final Transaction tx = session.beginTransaction();
                    PaymentMethod paymentMethod = getPaymentMethod(session);

                    // A missing method is created; an existing one with another type is switched
                    // to room transfer and saved; otherwise nothing is changed before the commit.
                    if (paymentMethod == null)
                    {
                        paymentMethod = createPaymentMethod();
                        paymentMethod.save(session);
                    }
                    else if (!PaymentMethodType.ROOM_TRANSFER.equals(paymentMethod.getType()))
                    {
                        paymentMethod.setType(PaymentMethodType.ROOM_TRANSFER);
                        paymentMethod.save(session);
                    }

                    tx.commit();
                }
                finally
                {
                    // The session is closed even when the lookup or commit throws, and no rollback
                    // is issued here.
                    session.close();
                }

                initializeDatabaseCalled.add(this.getClass());
            }
        }
    }


    private PaymentMethod createPaymentMethod()
    {
        final PaymentMethod paymentMethod = new PaymentMethod(getPaymentMethodCode(), "Transfer on room",
                "Transfer on room", false, null, false, false);
        final HashMap<Language, String> map = new HashMap<Language, String>();

        // Every configured language other than Slovenian gets the English name.
        for (Language language : GlobalSettings.getInstance().getLanguages())
        {
            if (language.equals(Language.SLOVENIAN))
            {
                map.put(language, "Prenos na sobo");
            }
            else
                map.put(language, "Transfer on room");
        }

        // Falls back to Slovenian and English names when global settings list no languages, so the
        // new method never has an empty name map.
        if (map.isEmpty())
        {
            map.put(Language.SLOVENIAN, "Prenos na sobo");
            map.put(Language.ENGLISH, "Transfer on room");
        }

        paymentMethod.setNames(map);
        paymentMethod.setClosesOrder(true);
        paymentMethod.setEditable(false);

        return paymentMethod;
    }

    /**
     * Cancellation of dispatch documents is off by default; subclasses that support it override
     * this.
     */
    public boolean isDispatchDocumentCancellationAvailable()
    {
        return false;
    }


    protected Privilege getSalesOrderButtonPrivilege()
    {
        return Privilege.TRANSFER_ORDER_TO_ROOM;
    }


    protected abstract WidgetI18n getSalesOrderButtonI18n();


    public abstract void handleSalesOrderButtonAction(TouchScreenSalesOrderForm cashRegisterPanel);


    public abstract void handleDispatchDocumentCancellation(DispatchDocument dispatchDocument,
                                                            JPanel topPanel);


    public abstract void handleDispatchDocumentRestoration(DispatchDocument dispatchDocument,
                                                           JPanel topPanel);


    public MgButton getSalesOrderButton()
    {
        // A subclass whose i18n is null gets no button. Otherwise the button requires the
        // privilege from getSalesOrderButtonPrivilege, which is TRANSFER_ORDER_TO_ROOM unless
        // overridden.
        final WidgetI18n widgetI18n = getSalesOrderButtonI18n();

        if (widgetI18n != null)
            return new MgButton(widgetI18n, getSalesOrderButtonPrivilege(), "ExternalInvoicingPluginAction");
        else
            return null;
    }


    /**
     * Does nothing when the document has no order. It works in the order's own session and begins
     * no transaction itself.
     */
    public void cancelDispatchDocument(DispatchDocument dispatchDocument)
    {
        final Order order = dispatchDocument.getOrder();

        if (order != null)
        {
            final Session session = order.getSession();
            final DispatchEvent dispatchEvent = dispatchDocument.getDispatchEvent();

            // The event is deleted before its document. The document is taken out of the order's
            // collection before deletion, so the saved order no longer references it.
            if (dispatchEvent != null)
            {
                dispatchEvent.delete();
                session.delete(dispatchEvent);
            }

            dispatchDocument.cancel();
            order.getDispatchDocuments().remove(dispatchDocument);
            session.delete(dispatchDocument);
            order.setProcessed(false);
            order.save();
        }
    }


    /**
     * Returns {@code true} if the {@link PaymentMethod} is this plugin's payment method, matched by its code.
     */
    public boolean isPluginPaymentMethod(PaymentMethod paymentMethod)
    {
        final String code = paymentMethod.getCode();

        // A method without a code never matches, even when the plugin's code is also null.
        if (code != null)
            return code.equals(getPaymentMethodCode());
        else
            return false;
    }


    public PaymentMethod getPaymentMethod(Session session)
    {
        return PaymentMethodDAO.getInstance(session).findByCode(getPaymentMethodCode());
    }


    public void addPaymentToOrder(String reservationNumber, Order currentOrder, Session session, Money orderTotal)
    {
        // The same total is passed for both amount arguments, and the reservation number becomes
        // the payment reference.
        final AcceptedPayment payment = new AcceptedPayment(currentOrder, User.currentUser(), null,
                getPaymentMethod(session), orderTotal, null, orderTotal, Workstation.currentWorkstation());

        payment.setReference(reservationNumber);
        currentOrder.addPayment(payment, session);
    }


    public void addRoomAndGuestToDescription(Guest guest, DispatchDocument dispatchDocument)
    {
        // The document's current description is passed in as the last part, so the room, guest
        // name and reservation number are combined with it rather than replacing it.
        final DispatchDocumentDescription description = new DispatchDocumentDescription(
                guest.getRoomNumber(),
                guest.getFullName(),
                guest.getReservationNumber(),
                null,
                dispatchDocument.getDescription()
        );

        dispatchDocument.setDescription(description.getFormattedDescription());
    }


    public boolean isRoomTransferDispatchDocument(DispatchDocument document)
    {
        final Session session = HibernateUtils.createSession();

        try
        {
            final PaymentMethod roomTransferPaymentMethod = getPaymentMethod(session);
            Set<Payment> payments = document.getOrder().getPayments();

            // An order with no payments is not a room transfer. Otherwise every payment must use
            // the plugin's method, so one other payment beside it makes the result false. If the
            // plugin's method is absent from the database, the lookup gives null and the result is
            // false.
            if (payments.isEmpty())
                return false;

            for (Payment payment : payments)
            {
                if (!payment.getPaymentMethod().equals(roomTransferPaymentMethod))
                    return false;
            }

            return true;
        }
        finally
        {
            session.close();
        }
    }


    public void handleHeadlessGuestSelected(Session session, SalesOrder order, Guest guest)
    {
        // Headless guest selection is rejected unless a subclass overrides it.
        throw new UnsupportedOperationException();
    }


    public List<Guest> listGuests(String roomNumber)
    {
        // By default no guests are listed for any room number, and the returned list cannot be
        // modified.
        return Collections.emptyList();
    }
}
