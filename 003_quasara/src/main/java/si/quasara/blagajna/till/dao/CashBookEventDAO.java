/*
 * Reads cash book events through one Hibernate session. It can list the events in a time interval,
 * or sum their cash amounts into a running balance before a given moment. The balance counts only
 * events paid with the global default payment method.
 */
package si.quasara.blagajna.till.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.till.data.event.CashBookEvent;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;

public class CashBookEventDAO extends GenericDAO<CashBookEvent, Long> {

    public CashBookEventDAO(Session session) {
        super(CashBookEvent.class, session);
    }

    public static CashBookEventDAO getInstance(Session session) {
        return new CashBookEventDAO(session);
    }

    public List<CashBookEvent> find(DateTimeInterval dateTimeInterval) {
        // The always-true "1=1" lets the optional interval condition be appended starting with
        // AND; a null interval returns every event.
        String hql = "SELECT cbe FROM CashBookEvent cbe WHERE 1=1 ";
        if (dateTimeInterval != null) {
            hql += DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "cbe.timestamp");
        }
        Query query = getSession().createQuery(hql);
        // Parameters are bound under the same null check that added the condition, so the
        // placeholders and their bindings stay in step.
        if (dateTimeInterval != null) {
            DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        }
        return query.list();
    }

    /**
     * Sums only events strictly before tillDate, so an event at exactly tillDate is excluded. A
     * null date gives zero without querying.
     */
    public Money getBalance(Date tillDate) {
        if (tillDate == null) {
            return Money.ZERO;
        }

        String hql = "SELECT SUM(cbe.cashAmount.amount) FROM CashBookEvent cbe " +
                "WHERE cbe.paymentMethod=:paymentMethod AND cbe.timestamp < :tillDate";
        Query query = getSession().createQuery(hql);
        query.setParameter("paymentMethod", GlobalSettings.getInstance().getDefaultPaymentMethod());
        query.setParameter("tillDate", tillDate);

        // SUM yields null when no row matches, which becomes zero; with events of 100 and -30
        // before the date the balance is 70.
        BigDecimal balance = (BigDecimal) query.uniqueResult();
        return balance == null ? Money.ZERO : new Money(balance);
    }
}
