/*
 * Points every line of sales orders flagged as dispatched from the consignee's inventory at the
 * delivery receiver's consignee inventory, then redispatches each order. All flagged orders are
 * loaded and changed in one session and one transaction, committed once after the last order. The
 * static dispatch-from-consignee check on SalesOrder is turned off around the loop and turned back
 * on in a finally block, even if an order fails. Each order's full number is kept in a field so
 * getProgressText can show it while the loop runs.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Consignee;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FixDispatchesFromConsigneeInventories implements DbFix {

    /**
     * Full number of the order being processed, read by getProgressText; stays empty until the
     * first order is reached.
     */
    private String orderNumber = "";

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            // Loads every flagged order into memory at once; nothing is written until the single
            // commit below.
            List<SalesOrder> orders = session.createQuery("FROM SalesOrder WHERE dispatchFromConsigneesInventory = true").list();
            int i = 0;
            int size = orders.size();
            progressCallBack.updateProgress(0);
            try {
                SalesOrder.setPerformDispatchFromConsigneesInventoryChecking(false);
                for (SalesOrder order : orders) {
                    orderNumber = order.getNumber().getFullNumber();
                    // Reported before the order is handled, with integer division: order index 3
                    // of 8 gives 3*100/8 = 37. The loop never reports 100.
                    progressCallBack.updateProgress(i * 100 / size);
                    PartySummary summary = order.getDeliveryReceiver();
                    // An order with no delivery receiver, or whose party has no consignee role, is
                    // left unchanged but still counted in i.
                    if (summary != null) {
                        Consignee consignee = summary.getParty().getConsigneeRole();
                        if (consignee != null) {
                            for (OrderLine orderLine : order.getOrderLines()) {
                                orderLine.setInventory(consignee.getInventory());
                            }
                            // Runs only after every line has been moved to the consignee
                            // inventory, so the redispatch sees the new inventories.
                            order.redispatch(false);
                        }
                    }
                    i++;
                }
                // The commit sits inside the inner try, so the check is switched back on after the
                // commit. If processing fails, the commit is skipped and the session is closed.
                tx.commit();
            } finally {
                SalesOrder.setPerformDispatchFromConsigneesInventoryChecking(true);
            }
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Popravi razknjiženja pri odjavah iz konsignacije";
    }

    @Override
    public String getProgressText() {
        return "Razknjiževanje, naročilo " + orderNumber;
    }

    @Override
    public boolean isProgressTextVisible() {
        return true;
    }

    @Override
    public void performAfterCompletion() {
    }
}
