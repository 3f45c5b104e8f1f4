/*
 * Finds PartySummary records, either all with a given code or the first one matching a party, a
 * name and whichever optional fields are supplied. find builds its criteria step by step, adding a
 * condition for each optional argument that is not null.
 */
package si.quasara.blagajna.party.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.common.dao.NamedEntityDAO;
import si.quasara.common.data.MgExpression;

public class PartySummaryDAO extends NamedEntityDAO<PartySummary, Long> {

    private PartySummaryDAO(Session session) {

        super(PartySummary.class, session);
    }

    public static PartySummaryDAO getInstance(Session session) {

        return new PartySummaryDAO(session);
    }

    public List<PartySummary> findByCode(String code) {

        return findByCriteria(new Criterion[]{Restrictions.eq("code", code)});
    }

    public PartySummary find(Party party, GeographicAddressFields address,
            String name, String vatNumber, Boolean vatLiable, String comment) {

        // name is the one text field that must be given; a null fails here before any query is
        // built.
        if (name == null) {
            throw new NullPointerException("name should not be null!");
        }
        Criteria c = createCriteria().add(Expression.eq("party", party));
        c.add(Expression.eq("name", name));
        // A null optional argument means no condition on that field, not a match on null; for
        // example passing only vatNumber ignores vatLiable, comment and address.
        if (vatNumber != null) {
            c.add(Expression.eq("vatNumber", vatNumber));
        }
        if (vatLiable != null) {
            c.add(Expression.eq("vatLiable", vatLiable));
        }
        if (comment != null) {
            c.add(Expression.eq("comment", comment));
        }
        if (address != null) {
            c.add(MgExpression.eq("geographicAddress", address) );
        }
        // Limiting to one row lets uniqueResult return the first match instead of throwing when
        // several summaries match.
        c.setMaxResults(1);
        return (PartySummary) c.uniqueResult();
    }
}
