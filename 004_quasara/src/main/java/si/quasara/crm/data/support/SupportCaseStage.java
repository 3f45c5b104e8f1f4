/*
 * Stage entity for support cases: it names SupportCase as its target class and loads every stored
 * stage.
 */
package si.quasara.crm.data.support;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseStage;

@Entity
public class SupportCaseStage extends CaseStage {

    /**
     * Opens and closes its own session, so the stages it returns are detached. They are sorted by
     * name, which also sets the scan order in getDefaultCaseStage.
     */
    public static List<SupportCaseStage> getAllSupportCaseStages() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT scc FROM SupportCaseStage scc ORDER BY scc.name")
                    .list();
        } finally {
            session.close();
        }
    }

    @Override
    public String getTargetClassName() {
        return I18n.i18n(SupportCase.class);
    }

    @Override
    public Class getDataClass() {
        return SupportCaseStage.class;
    }
}
