/*
 * Links order lines that have no inventory event to their order's ReceiptEvent, then rebuilds
 * inventory in the same transaction so both changes commit together. run stores the number of
 * linked lines in rowsUpdated, and performAfterCompletion reports it in a dialog, so the count is
 * only meaningful after run has finished.
 */
package si.quasara.blagajna.common.util.dbfixes;

import javax.swing.JOptionPane;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Popravi zalogo - doda manjkajoče zapise iz prevzemnic.
 */
public class FixMissingInventoryEntriesOnReceiptDocuments extends AbstractDbFix {

    private int rowsUpdated;

    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // Only lines whose inventory_changing_event_id is NULL change; if an order has several
            // ReceiptEvent rows, PostgreSQL's UPDATE ... FROM uses just one of them, with no
            // defined choice.
            Query updateOrderLines = session.createSQLQuery("UPDATE order_lines\n" +
                    "SET inventory_changing_event_id = oe.id\n" +
                    "FROM order_events oe\n" +
                    "WHERE inventory_changing_event_id IS NULL\n" +
                    "AND oe.discriminator = 'ReceiptEvent'\n" +
                    "AND oe.order_id = order_lines.order_id");
            rowsUpdated = updateOrderLines.executeUpdate();
            InventoryUtils.recalculateInventory(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

    public String getDescription() {
        return "Popravi zalogo - doda manjkajoče zapise iz prevzemnic, ki so izginili pri nadgradnji na 3.0";
    }

    @Override
    public void performAfterCompletion() {
        super.performAfterCompletion();

        JOptionPane.showMessageDialog(null, "Poknjiženih je bilo " +
                rowsUpdated + " vrstic prevzemnic, ki prej niso bile poknjižene v zalogi.");
    }
}
