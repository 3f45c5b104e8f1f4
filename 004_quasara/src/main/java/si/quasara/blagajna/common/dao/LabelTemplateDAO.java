/*
 * Gives NamedEntityDAO access to LabelTemplate entities over a Hibernate session that the caller
 * supplies, with no queries of its own; getInstance builds a new DAO on each call.
 */
package si.quasara.blagajna.common.dao;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.common.dao.NamedEntityDAO;

public class LabelTemplateDAO extends NamedEntityDAO<LabelTemplate, Long> {

    private LabelTemplateDAO(Session session) {
        super(LabelTemplate.class, session);
    }

    public static LabelTemplateDAO getInstance(Session session) {
        return new LabelTemplateDAO(session);
    }

}
