/*
 * Checks whether any inventory events reference a given transfer, revision or order, and if none
 * do, queues a full inventory rebuild from that record's day. Each public check counts the linked
 * events through the caller's Hibernate session. On a count of zero it passes the record's
 * timestamp, truncated to the date, to one shared helper, which schedules the rebuild on the AWT
 * event thread rather than running it during the caller's work.
 */
package si.quasara.blagajna.inventory;

import java.awt.EventQueue;
import java.math.BigInteger;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.order.data.Order;
import si.quasara.common.util.DateUtils;

public class InventoryEventsValidator {

    public static void validateInventoryTransfer(InventoryTransfer inventoryTransfer, Session session) {
        Long count = (Long)
                session.createQuery("SELECT count(*) FROM InventoryEvent ie WHERE ie.inventoryTransfer = :transfer")
                .setParameter("transfer", inventoryTransfer).uniqueResult();
        if (count == 0) {
            recreateInventory(DateUtils.truncToDate(inventoryTransfer.getTimestamp()));
        }
    }

    public static void validateInventoryRevision(InventoryRevision inventoryRevision, Session session) {
        Long count = (Long)
                session.createQuery("SELECT count(*) FROM InventoryEvent ie WHERE ie.inventoryRevision = :revision")
                .setParameter("revision", inventoryRevision).uniqueResult();
        if (count == 0) {
            recreateInventory(DateUtils.truncToDate(inventoryRevision.getTimestamp()));
        }
    }

    public static void validateOrder(Order order, Session session) {
        // The native SQL count is cast to BigInteger, unlike the HQL counts cast to Long above, so
        // zero is tested with compareTo.
        BigInteger count = (BigInteger)
                session.createSQLQuery(
                        "SELECT count(*) FROM inventory_events ie JOIN order_events oe ON oe.id = ie" +
                                ".order_event_id WHERE oe.order_id = :order_id")
                        .setParameter("order_id", order.getId()).uniqueResult();
        if (count.compareTo(BigInteger.ZERO) == 0) {
            recreateInventory(DateUtils.truncToDate(order.getCreatedTimestamp()));
        }
    }

    private static void recreateInventory(final Date date) {
        // The date is final so the anonymous Runnable can capture it. The rebuild runs later on
        // the event dispatch thread, after this method has returned.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new FullInventoryRestore().recreateInventory(date, null);
            }
        });
    }

}
