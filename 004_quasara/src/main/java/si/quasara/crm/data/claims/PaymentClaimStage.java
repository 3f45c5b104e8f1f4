/*
 * Stage entity for payment-claim cases, stored in the shared CaseStage table and labelled with the
 * localized name of PaymentClaimCase.
 */
package si.quasara.crm.data.claims;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseStage;

@Entity
public class PaymentClaimStage extends CaseStage {
    @Override
    public String getTargetClassName() {
        return I18n.i18n(PaymentClaimCase.class);
    }

    @Override
    public Class getDataClass() {
        return PaymentClaimStage.class;
    }

    /**
     * Opens a session, lists every payment-claim stage in no defined order, and closes the session
     * in finally even if the query fails.
     */
    public static List<PaymentClaimStage> getAllStages() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT cs FROM PaymentClaimStage cs").list();
        } finally {
            session.close();
        }
    }
}
