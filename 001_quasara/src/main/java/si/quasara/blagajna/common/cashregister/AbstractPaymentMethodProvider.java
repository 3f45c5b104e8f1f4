package si.quasara.blagajna.common.cashregister;

import java.util.HashMap;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Each instance looks up its payment method once, when it is constructed, and may write it to the
 * database. The field initializer runs before any subclass constructor, so overrides of the
 * getters below must not depend on subclass instance fields.
 */
public abstract class AbstractPaymentMethodProvider implements PaymentMethodProvider
{
    /**
     * Immutable.
     */
    private PaymentMethod paymentMethod = findOrCreatePaymentMethodIfNeeded();

    @Override
    public PaymentMethod getPaymentMethod()
    {
        return paymentMethod;
    }

    /**
     * Returns the stored method for getPaymentCode(), creating it if missing. Returns null when no
     * row exists and the code is empty or null.
     */
    private PaymentMethod findOrCreatePaymentMethodIfNeeded()
    {
        Session session = HibernateUtils.createSession();
        try
        {
            PaymentMethod paymentMethod = PaymentMethodDAO.getInstance(session).findByCode(getPaymentCode());
            if (paymentMethod == null)
            {
                // The transaction is committed even when createPaymentMethod() returns null and
                // nothing is saved.
                Transaction tx = session.beginTransaction();
                paymentMethod = createPaymentMethod();
                if (paymentMethod != null)
                    paymentMethod.save(session);
                tx.commit();
            }
            else if (! paymentMethod.getType().equals(getPaymentMethodType()))
            {
                // Update changes in payment type, if any.
                Transaction tx = session.beginTransaction();
                // Only the type is kept in sync with the code. Name, flags and validity of an
                // existing row stay as stored.
                paymentMethod.setType(getPaymentMethodType());
                paymentMethod.save(session);
                tx.commit();
            }

            return paymentMethod;
        }
        finally
        {
            // The returned entity outlives this session, so it is detached from here on.
            session.close();
        }
    }

    private PaymentMethod createPaymentMethod()
    {
        // An empty or null code means no auto-creation, so the caller gets null.
        if (StringUtils.isEmptyOrNull(getPaymentCode()))
            return null;

        // The payment name fills both name arguments.
        PaymentMethod paymentMethod = new PaymentMethod(
            getPaymentCode(),
            getPaymentName(),
            getPaymentName(),
            getPartyRecorder(),
            getValidityInterval(),
            isAvailableInPOS(),
            getReturnAllowed()
        );

        paymentMethod.setType(getPaymentMethodType());
        // The names map only ever holds the default language, so other languages get no entry.
        HashMap<Language, String> map = new HashMap<Language, String>();
        map.put(
            GlobalSettings.getInstance().getDefaultLanguage(),
            getPaymentName()
        );
        paymentMethod.setNames(map);
        paymentMethod.setEditable(getEditable());

        return paymentMethod;
    }

    /**
     * Get payment name from I18N.
     *
     * @return
     */
    @NotNull
    protected abstract String getPaymentName();

    /**
     * Return unique code of payment to be defined in source code. Empty or null means no auto creation. These payment
     * methods still needs to be defined in implementing POS.
     *
     * @return
     */
    @NotNull
    protected abstract String getPaymentCode();

    /**
     * Return different payment methods for several integrations.
     *
     * @return
     */
    @NotNull
    protected abstract PaymentMethodType getPaymentMethodType();

    /**
     * When true, POS is required to have party/customer selected in order to be able to add this payment type to invoice.
     * @return
     */
    protected boolean getPartyRecorder()
    {
        return false;
    }

    /**
     * Validity interval. Null means forever for valid.
     *
     * @return
     */
    protected DateTimeInterval getValidityInterval()
    {
        return null;
    }

    /**
     * Should be shown in POS? False = show only in back-office.
     *
     * @return
     */
    protected boolean isAvailableInPOS()
    {
        return false;
    }

    protected boolean getReturnAllowed() { return false; }

    /**
     * User defined local payment methods are editable in BO.
     *
     * @return
     */
    protected boolean getEditable()
    {
        return false;
    }

    /**
     * Payment method for which payment controller should treat payment method as read-ony. It's still fully editable
     * in BO data management.
     *
     * @return
     */
    @Override
    public boolean isPaymentReadOnly()
    {
        return false;
    }
}
