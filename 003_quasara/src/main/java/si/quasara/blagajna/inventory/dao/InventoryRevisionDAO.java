/*
 * Hibernate DAO that queries inventory revisions of an inventory, mostly ordered by timestamp. The
 * public finders share findInventoryRevisions, which filters by inventory, orders, limits the
 * result and can keep closed revisions only. findInventoryRevision reduces that list to its first
 * element, or null. A separate HQL query finds the latest revision entry for a product and
 * department before a given time.
 */
package si.quasara.blagajna.inventory.dao;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.inventory.data.Department;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionEntry;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.dao.GenericDAO;

/**
 * DAO for inventory revisions.
 */
public class InventoryRevisionDAO extends GenericDAO<InventoryRevision, Long> {

    private InventoryRevisionDAO(Session session) {
        super(InventoryRevision.class, session);
    }

    /**
     * Each call builds a new DAO bound to the given session, and the session is not cached here.
     */
    public static InventoryRevisionDAO getInstance(Session session) {
        return new InventoryRevisionDAO(session);
    }

    /**
     * Returns the earliest revision whether open or closed, or null when the inventory has none.
     */
    public InventoryRevision findFirst(Inventory inventory) {
        return findInventoryRevision(inventory, Order.asc("timestamp"), false);
    }

    /**
     * Returns the newest closed revision, or null when none is closed.
     */
    public InventoryRevision findLastClosed(Inventory inventory) {
        return findInventoryRevision(inventory, Order.desc("timestamp"), true);
    }

    /**
     * Returns closed revisions whose timestamp equals the argument exactly. No order is applied,
     * so several matches come back in database order.
     */
    public List<InventoryRevision> find(Inventory inventory, Date timestamp) {
        Criteria criteria = createCriteria().add(Expression.eq("inventory", inventory));

        criteria.add(Expression.eq("closed", true));
        criteria.add(Expression.eq("timestamp", timestamp));

        return criteria.list();
    }

    /**
     * Returns at most limit revisions, newest first, open and closed alike.
     */
    public List<InventoryRevision> findLastInventoryRevisions(Inventory inventory, int limit) {
        return findInventoryRevisions(inventory, Order.desc("timestamp"), false, limit);
    }

    @Nullable
    private InventoryRevision findInventoryRevision(Inventory inventory,
                                                    Order order,
                                                    boolean closedOnly) {
        // Runs the shared query with limit 1, so the list holds zero or one element.
        List<InventoryRevision> list = findInventoryRevisions(inventory, order, closedOnly, 1);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    private List<InventoryRevision> findInventoryRevisions(Inventory inventory,
                                                           Order order,
                                                           boolean closedOnly,
                                                           int limit) {
        Criteria criteria = createCriteria()
                .add(Expression.eq("inventory", inventory))
                .addOrder(order);
        // When closedOnly is false no condition is added, so both open and closed revisions match
        // and there is no way to ask for open ones only.
        if (closedOnly) {
            criteria.add(Expression.eq("closed", closedOnly));
        }
        criteria.setMaxResults(limit);

        return criteria.list();
    }

    /**
     * Returns every revision of the inventory, newest first, with no limit.
     */
    public List<InventoryRevision> find(Inventory inventory) {
        Criteria criteria = createCriteria()
                .add(Expression.eq("inventory", inventory))
                .addOrder(Order.desc("timestamp"));

        return criteria.list();
    }

    /**
     * The comparison is strict, so an entry from a revision at exactly the given timestamp is
     * skipped. With revisions on the 1st, 5th and 10th and the 10th as the argument, descending
     * order plus a limit of 1 returns the entry from the 5th. The result is null when no earlier
     * entry exists.
     */
    public InventoryRevisionEntry findPreviousInventoryRevisionEntry(Date timestamp,
                                                                     ProductType productType,
                                                                     Department department) {
        Query query = getSession().createQuery(
                "FROM InventoryRevisionEntry ire " +
                "WHERE ire.inventoryRevision.timestamp < :timestamp " +
                "AND ire.productType = :productType " +
                "AND ire.department = :department " +
                "ORDER BY ire.inventoryRevision.timestamp DESC")
                .setParameter("timestamp", timestamp)
                .setParameter("productType", productType)
                .setParameter("department", department)
                .setMaxResults(1);
        return (InventoryRevisionEntry) query.uniqueResult();
    }
}
