/*
 * Type entity for payment-claim cases, kept in the shared CaseType table and labelled with the
 * localized PaymentClaimCase name.
 */
package si.quasara.crm.data.claims;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseType;

@Entity
public class PaymentClaimType extends CaseType {
    @Override
    public String getTargetClassName() {
        return I18n.i18n(PaymentClaimCase.class);
    }

    @Override
    public Class getDataClass() {
        return PaymentClaimType.class;
    }

    /**
     * Lists all payment-claim types sorted by name in a short-lived session closed in finally, so
     * the returned entities are detached.
     */
    public static List<PaymentClaimType> getAllPaymentClaimTypes() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT tt FROM PaymentClaimType tt ORDER BY tt.name").list();
        } finally {
            session.close();
        }
    }
}
