/*
 * Supplies one shared payment method for Bentral advance payments. It looks the method up by a
 * fixed code and inserts it into the database if it is absent. The lookup runs once, on the first
 * call to getInstance, and the result is cached for later callers.
 */
package si.quasara.blagajna.externalservices.bentral;

import java.util.HashMap;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;

public class BentralPaymentProvider {

    private static final String ADVANCE_PAYMENT_CODE = "bentralAdvance";
    private static final String ADVANCE_PAYMENT_NAME = "Bentral avans";

    private final PaymentMethod paymentMethod;

    /**
     * The constructor opens a database session, so Hibernate must be ready before the first
     * getInstance call. Any exception here escapes from InstanceHolder's class initialization.
     */
    private BentralPaymentProvider() {
        paymentMethod = createPaymentMethodIfNeeded();
    }

    /**
     * The JVM initializes this holder class only on first access, and only once even with
     * concurrent callers, so no explicit locking is needed.
     */
    private static class InstanceHolder {
        public static final BentralPaymentProvider instance = new BentralPaymentProvider();
    }

    public static BentralPaymentProvider getInstance() {
        return InstanceHolder.instance;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    private PaymentMethod createPaymentMethodIfNeeded() {
        PaymentMethod paymentMethod;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The lookup and any insert share one transaction and are committed together.
            paymentMethod = PaymentMethodDAO.getInstance(session).findByCode(ADVANCE_PAYMENT_CODE);
            if (paymentMethod == null) {
                paymentMethod = createPaymentMethod();
                paymentMethod.save(session);
            }
            tx.commit();
        }
        finally {
            // The session is closed even when the lookup or save throws, and the transaction is
            // then left uncommitted.
            session.close();
        }
        return paymentMethod;
    }

    @NotNull private PaymentMethod createPaymentMethod() {
        PaymentMethod paymentMethod;paymentMethod = new PaymentMethod(ADVANCE_PAYMENT_CODE, "Bentral avans", "Bentral avans", false, null, false, false);
        paymentMethod.setType(PaymentMethodType.EXTERNAL_PAYMENT_PROCESSOR);
        HashMap<Language, String> map = new HashMap<>();
        // The map gets a single entry, keyed by whatever default language is set when the method
        // is created.
        map.put(GlobalSettings.getInstance().getDefaultLanguage(), ADVANCE_PAYMENT_NAME); paymentMethod.setNames(map);
        paymentMethod.setEditable(false);
        return paymentMethod;
    }
}
