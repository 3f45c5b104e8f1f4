/*
 * Type entity for support cases: it names SupportCase as its target class and loads every stored
 * type.
 */
package si.quasara.crm.data.support;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseType;

@Entity
public class SupportCaseType extends CaseType {

    /**
     * Runs the query in a session that is closed in finally, so the types it returns are detached
     * and ordered alphabetically by name.
     */
    public static List<SupportCaseType> getAllSupportCaseTypes() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT tt FROM SupportCaseType tt ORDER BY tt.name")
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
        return SupportCaseType.class;
    }
}
