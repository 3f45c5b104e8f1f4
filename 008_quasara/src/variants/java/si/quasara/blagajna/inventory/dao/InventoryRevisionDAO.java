/*
 * Looks up inventory revisions and their entries through Hibernate criteria and HQL, each scoped
 * to one inventory, or to a product type and a department. findFirst and findLastClosed share a
 * helper that orders by timestamp and keeps only the first row, returning null when nothing
 * matches. Instances are created per session through getInstance.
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
 * DAO class for InventoryRevision entities
 */
public class InventoryRevisionDAO extends GenericDAO<InventoryRevision, Long> {

    /**
     * Private, so instances come only from getInstance.
     */
    private InventoryRevisionDAO(final Session session) {
        super(InventoryRevision.class, session);
    }

    /**
     * Creates a new instance of the dao for given session
     */
    public static InventoryRevisionDAO getInstance(final Session session) {
        return new InventoryRevisionDAO(session);
    }

    /**
     * Find first InventoryRevision for given inventory (oldest)
     */
    public InventoryRevision findFirst(final Inventory inventory) {
        // Open and closed revisions both count here, whereas findLastClosed considers only closed
        // ones.
        return findInventoryRevision(inventory, Order.asc("timestamp"), false);
    }

    /**
     * Find last closed inventory revision (newest)
     */
    public InventoryRevision findLastClosed(final Inventory inventory) {
        return findInventoryRevision(inventory, Order.desc("timestamp"), true);
    }

    /**
     * Find closed inventory revisions for given inventory and timestamp
     */
    public List<InventoryRevision> find(final Inventory inventory,
            final Date timestamp) {
        // Timestamp equality is exact, so only closed revisions stamped at that very instant are
        // returned, possibly several of them.
        Criteria crit = createCriteria().add(Expression.eq("inventory", inventory));
        crit.add(Expression.eq("closed", Boolean.TRUE));
        crit.add(Expression.eq("timestamp", timestamp));
        return crit.list();
    }

    /**
     * Finds first/latest depending on order for given inventory
     *
     * @param closedOnly true - find only closed inventory revision
     */
    private @Nullable InventoryRevision findInventoryRevision(final Inventory inventory,
            final Order order, boolean closedOnly) {
        Criteria crit = createCriteria().add(Expression.eq("inventory", inventory)).addOrder(order);
        // When closedOnly is false, no condition on closed is added at all, so open and closed
        // revisions both match.
        if(closedOnly) {
            crit.add(Expression.eq("closed", closedOnly));
        }
        // Only one row is fetched, and the order passed in decides whether it is the oldest or the
        // newest.
        crit.setMaxResults(1);
        List<InventoryRevision> list = crit.list();
        if (list.isEmpty()) {
            return null;
        }
        InventoryRevision ret = list.get(0);
        return ret;
    }

    /**
     * Returns all inventory revisions for given inventory ordered by timestamp <b>descending</b>
     */
    public List<InventoryRevision> find(Inventory inventory) {


        Criteria crit = createCriteria().add(Expression.eq("inventory", inventory)).addOrder(Order.desc("timestamp"));

        return (List<InventoryRevision>)crit.list();
    }

    public InventoryRevisionEntry findPreviousInventoryRevisionEntry(Date date, ProductType productType, Department department) {

        // Finds the entry for this product type and department in the newest revision strictly
        // before the given date. A revision stamped exactly at that date is excluded.
        Query query = getSession().createQuery("FROM InventoryRevisionEntry ire WHERE "+
                "ire.inventoryRevision.timestamp < :timestamp AND "+
                "ire.productType = :productType AND "+
                "ire.department = :department "+
                "ORDER BY ire.inventoryRevision.timestamp DESC")
                .setParameter("timestamp", date)
                .setParameter("productType", productType)
                .setParameter("department", department)
                .setMaxResults(1);

        // uniqueResult returns null when no earlier entry exists, and the limit of one row keeps
        // several matching revisions from making it fail.
        InventoryRevisionEntry inventoryRevisionEntry = (InventoryRevisionEntry) query.uniqueResult();
        return inventoryRevisionEntry;
    }
}
