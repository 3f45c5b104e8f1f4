/*
 * Queries Payment entities in the given Session, mostly those made with the payment method that
 * GlobalSettings reports as the default. findCashPayments and getBalance both read that default at
 * call time, so their results follow whatever the settings hold then. getBalance sums payments
 * strictly before a date. findByElectronicPaymentId requires the electronic id to be unique.
 */
package si.quasara.blagajna.order.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;

public class PaymentDAO extends GenericDAO<Payment,Long> {


    public PaymentDAO(Session session){
        super(Payment.class,session);
    }

    public static PaymentDAO getInstance(Session session) {
        return new PaymentDAO(session);
    }


    public List<Payment> findCashPayments(DateTimeInterval dateTimeInterval){
        String hql = "SELECT p FROM Payment p WHERE paymentMethod=:paymentMethod ";
        // A null interval adds no time condition, so all payments with the default method are
        // returned. The condition text and the parameter binding come from the same
        // DateTimeInterval.Hql pair.
        if(dateTimeInterval!=null) {
            hql +=  DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "p.timestamp");
        }
        Query query =  getSession().createQuery(hql);
        query.setParameter("paymentMethod", GlobalSettings.getInstance().getDefaultPaymentMethod());
        if(dateTimeInterval!=null) {
            DateTimeInterval.Hql.setQueryParameters(query,dateTimeInterval);
        }

        return query.list();
    }


    /**
     * Izračuna stanje na blagajni pred podanim rokom (rok ni vključen).
     */
    public Money getBalance(Date tillDate){

        // With no cutoff date the balance is zero and no query runs.
        if(tillDate==null){
            return Money.ZERO;
        }

        String hql = "SELECT SUM(p.moneyPaidInOrderCurrency.amount) FROM Payment p WHERE p.paymentMethod=:paymentMethod AND p.timestamp < :tillDate";

        Query query =  getSession().createQuery(hql);
        query.setParameter("paymentMethod", GlobalSettings.getInstance().getDefaultPaymentMethod());
        query.setParameter("tillDate", tillDate);

        // SUM over no rows yields null, which becomes Money.ZERO. For example, default-method
        // payments of 50.00 and 20.00 before the cutoff give 70.00, while a payment stamped
        // exactly at tillDate is not counted.
        BigDecimal balance = (BigDecimal) query.uniqueResult();
        return balance==null?Money.ZERO:new Money(balance);

    }

    public Payment findByElectronicPaymentId(String electronicPaymentId){

        List payments = createCriteria().
            add(Expression.eq("electronicPaymentId", electronicPaymentId)).list();

        if(payments.isEmpty()){
            return null;
        }

        // No match returns null; more than one match throws an IllegalStateException that includes
        // the id.
        if (payments.size() > 1) {
            throw new IllegalStateException("Multiple payments with same electronicPaymentId " + electronicPaymentId + " found.");
        }

        return (Payment) payments.get(0);

    }



}
