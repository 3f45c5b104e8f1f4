/*
 * Type entity for sales opportunities: it names Opportunity as its target class and loads every
 * stored type.
 */
package si.quasara.crm.data.sales;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseType;

@Entity
public class OpportunityType extends CaseType {

    @Override
    public String getTargetClassName() {
        return I18n.i18n(Opportunity.class);
    }

    /**
     * Uses a short-lived session that is closed in finally, so the types it returns are detached
     * and sorted alphabetically by name.
     */
    public static List<OpportunityType> getAllOpportunityTypes() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT ot FROM OpportunityType ot ORDER BY ot.name")
                    .list();
        } finally {
            session.close();
        }
    }

    @Override
    public Class getDataClass() {
        return OpportunityType.class;
    }

}
