/*
 * Hibernate Criteria queries that load payment methods, each narrowed by one flag or value plus,
 * in most finders, exclusion of rows marked deleted; the session is passed in and used as given.
 */
package si.quasara.blagajna.sale.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.dao.CatalogEntityDAO;

public class PaymentMethodDAO extends CatalogEntityDAO<PaymentMethod, Long> {

    public PaymentMethodDAO(Session currentSession) {
        super(PaymentMethod.class, currentSession);
    }

    public static PaymentMethodDAO getInstance(Session session) {
        return new PaymentMethodDAO(session);
    }

    /**
     * Always keeps only methods whose closesOrder is false; deleted rows are kept only when
     * flagDeleted is true.
     */
    public List<PaymentMethod> findAllNonClosable(boolean flagDeleted) {
        Criteria criteria = createCriteria()
                .add(Expression.eq("closesOrder", false));
        if (!flagDeleted)
            criteria = criteria.add(Expression.eq("deleted", false));
        return criteria.list();
    }

    /**
     * Matches methods with a non-null value; includeDeleted false adds the deleted = false filter.
     */
    public List<PaymentMethod> findAllWithFixValue(boolean includeDeleted) {
        Criteria criteria = createCriteria()
                .add(Expression.isNotNull("value"));
        if (!includeDeleted)
            criteria = criteria.add(Expression.eq("deleted", false));
        return criteria.list();
    }

    public List<PaymentMethod> findNotDeleted() {
        Criteria criteria = createCriteria()
                .add(Expression.eq("deleted", false));
        return criteria.list();
    }

    /**
     * Both filters always apply: zzBool2 must be true and deleted must be false.
     */
    public List<PaymentMethod> findDelayed() {
        Criteria criteria = createCriteria()
                .add(Expression.eq("zzBool2", true));
        criteria = criteria.add(Expression.eq("deleted", false));
        return criteria.list();
    }
}
