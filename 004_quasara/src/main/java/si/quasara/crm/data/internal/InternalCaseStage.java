/*
 * Stage entity for internal cases: it names InternalCase as its target class and can load every
 * stored stage.
 */
package si.quasara.crm.data.internal;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseStage;

@Entity
public class InternalCaseStage extends CaseStage {

    @Override
    public String getTargetClassName() {
        return I18n.i18n(InternalCase.class);
    }

    @Override
    public Class getDataClass() {
        return InternalCaseStage.class;
    }

    /**
     * Opens a session, runs the query and closes the session in finally, so the returned stages
     * are detached. With no ORDER BY, the list comes back in whatever order the database returns.
     */
    public static List<InternalCaseStage> getAllStages() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT cs FROM InternalCaseStage cs")
                    .list();
        } finally {
            session.close();
        }
    }
}
