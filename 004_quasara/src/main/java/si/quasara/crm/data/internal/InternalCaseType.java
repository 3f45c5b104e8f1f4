/*
 * Type entity for internal cases: it names InternalCase as its target class and loads every stored
 * type.
 */
package si.quasara.crm.data.internal;

import java.util.List;

import javax.persistence.Entity;

import org.hibernate.Session;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.crm.data.common.CaseType;

@Entity
public class InternalCaseType extends CaseType {

    /**
     * Uses its own session, closed in finally, so the returned types are detached. They are sorted
     * by name, for example "Audit" before "Training".
     */
    public static List<InternalCaseType> getAllTypes() {
        Session session = HibernateUtils.createSession();
        try {
            return session.createQuery("SELECT tt FROM InternalCaseType tt ORDER BY tt.name")
                    .list();
        } finally {
            session.close();
        }
    }

    @Override
    public String getTargetClassName() {
        return I18n.i18n(InternalCase.class);
    }

    @Override
    public Class getDataClass() {
        return InternalCaseType.class;
    }
}
