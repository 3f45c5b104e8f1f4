/*
 * Cancels surplus dispatch events on orders of the write-off, representation, consumption and
 * internal-consumption sales order types. For each such order it keeps only the newest one, using
 * a single native UPDATE in its own transaction.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FixDuplicatedDispatchEventsForInternalOrders extends AbstractDbFix {

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The first subquery picks orders with more than one uncancelled DispatchEvent. The
            // second picks the highest event id in each of those orders. Every other dispatch
            // event of those orders is marked cancelled. For example, with uncancelled events 10,
            // 15 and 22 on one order, 10 and 15 are cancelled and 22 is kept. A second run finds
            // no order with more than one uncancelled event and changes nothing.
            String sqlQuery = ""
                    + "UPDATE order_events\n"
                    + "SET cancelled=true\n"
                    + "WHERE discriminator='DispatchEvent'\n"
                    + "AND order_id IN (\n"
                    + "    select oe.order_id\n"
                    + "    from order_events oe\n"
                    + "    join orders o ON o.id = oe.order_id\n"
                    + "    where oe.discriminator='DispatchEvent'\n"
                    + "    and oe.cancelled = false\n"
                    + "    AND o.sales_order_type IN ('WRITE_OFF', 'REPRESENTATION', 'CONSUMPTION', 'INTERNAL_CONSUMPTION')\n"
                    + "    group by order_id\n"
                    + "    having count(*) > 1\n"
                    + ")\n"
                    + "AND id NOT IN (\n"
                    + "    select max(oe.id)\n"
                    + "    from order_events oe\n"
                    + "    join orders o ON o.id = oe.order_id\n"
                    + "    where oe.discriminator='DispatchEvent'\n"
                    + "    and oe.cancelled = false\n"
                    + "    AND o.sales_order_type IN ('WRITE_OFF', 'REPRESENTATION', 'CONSUMPTION', 'INTERNAL_CONSUMPTION')\n"
                    + "    group by order_id\n"
                    + "    having count(*) > 1\n"
                    + ")";
            // The number of updated rows is not checked; the transaction commits whether or not
            // any row matched.
            session.createSQLQuery(sqlQuery).executeUpdate();
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Odstrani podvojene odpise zaloge pri odpisih, interni porabi in reprezentanci.";
    }

}
