/*
 * Keeps a running sales total in cents on the current workstation record, read and written through
 * Hibernate. getInstance creates one shared instance lazily and returns it. addSales converts a
 * money amount to cents and adds it to the stored value, and reset sets the value to zero. Reads
 * open and close their own session, while writes change the workstation inside the caller's
 * session and save it there.
 */
package si.quasara.fiscalisation.aut;

import java.math.BigDecimal;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.hibernate.HibernateUtils;

public class SalesCounter {

    private Logger LOG = Logger.getLogger(SalesCounter.class);

    private static SalesCounter instance;

    public static SalesCounter getInstance() {
        if (instance == null)
            instance = new SalesCounter();

        return instance;
    }

    /**
     * Opens a separate session just for the read and closes it in finally, even if loading the
     * workstation throws.
     */
    public long getSalesCounter() {
        long salesCounter;
        Session session = HibernateUtils.createSession();
        try {
            salesCounter = Workstation.currentWorkstation(session).getSalesCounter();
        } finally {
            session.close();
        }
        return salesCounter;
    }

    public void addSales(Session session, Money amount) {
        // The amount is multiplied by 100 and longValue drops any fraction, so 12.345 becomes 1234
        // cents.
        addToSalesCounter(session, amount.multiply(new BigDecimal(100)).getAmount().longValue());
    }

    public void reset(Session session) {
        setSalesCounter(session, 0L);
        LOG.info("SalesCounter reset to 0.");
    }

    private void addToSalesCounter(Session session, long amount) {
        // The current value comes from getSalesCounter's own session, not from the caller's
        // session, and then the sum is written through the caller's session.
        long newSalesCounter = getSalesCounter() + amount;
        setSalesCounter(session, newSalesCounter);
        LOG.info("Amount added. New sales counter value is " + newSalesCounter + ". Amount added " + amount);
    }

    private void setSalesCounter(Session session, long newSalesCounter) {
        Workstation workstation = Workstation.currentWorkstation(session);
        workstation.setSalesCounter(newSalesCounter);
        workstation.save(session);
    }

}
