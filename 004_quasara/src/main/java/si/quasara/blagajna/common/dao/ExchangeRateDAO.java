/*
 * Queries ExchangeRate entities over a given session, adding to GenericDAO a lookup by currency
 * pair.
 */
package si.quasara.blagajna.common.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.ExchangeRate;
import si.quasara.common.dao.GenericDAO;

public class ExchangeRateDAO extends GenericDAO<ExchangeRate, Long> {

    private ExchangeRateDAO(Session session) {
        super(ExchangeRate.class, session);
    }

    public static ExchangeRateDAO getInstance(Session session) {
        return new ExchangeRateDAO(session);
    }

    /**
     * The two criteria are combined with AND, so only rates from fromCurrency to toCurrency match
     * and the reverse direction is excluded. Every matching rate is returned, not just one.
     */
    public List<ExchangeRate> find(Currency fromCurrency, Currency toCurrency) {
        Criteria criteria = createCriteria();
        criteria.add(Expression.eq("fromCurrency", fromCurrency));
        criteria.add(Expression.eq("toCurrency", toCurrency));
        return criteria.list();
    }

}
