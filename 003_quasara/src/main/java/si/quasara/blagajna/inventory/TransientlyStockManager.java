/*
 * Keeps one running inventory-event row per product type under a fixed id, tied to the current
 * workstation's default inventory. addEntry opens its own session and transaction, adds the new
 * quantity to any stored amount and saves the total. flushTransientlyStock runs a bulk delete in
 * the caller's session, which leaves transaction handling to the caller.
 */
package si.quasara.blagajna.inventory;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.InventoryEventTable;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Manager for adding/merging entries to singleton transiently stock inventory.
 */
public class TransientlyStockManager {

    private static TransientlyStockManager instance;

    private TransientlyStockManager() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance after that.
     */
    public static TransientlyStockManager getInstance() {
        if (instance == null) {
            instance = new TransientlyStockManager();
        }
        return instance;
    }

    public void addEntry(ProductType productType, Quantity quantity) {
        Session session = HibernateUtils.createSession();

        try {
            // Binds the passed product type to the new session before its id and mapping are used.
            productType = HibernateUtils.loadInSession(session, productType);

            Transaction transaction = session.beginTransaction();

            // The id depends only on the product: for product id 42 it is
            // "transient_singleton_42", so every call for that product reads and writes the same
            // row.
            String id = "transient_singleton_" + productType.getId();
            BigDecimal existingAmount = (BigDecimal) session.createQuery(
                    "SELECT iet.amount FROM InventoryEventTable iet WHERE iet.id=:id")
                    .setParameter("id", id)
                    .setMaxResults(1)
                    .uniqueResult();

            // For example, a stored 3 plus a new 2 gives 5. With no stored row the quantity is
            // saved as given.
            if (existingAmount != null) {
                quantity = quantity.add(existingAmount);
            }

            InventoryEventTable inventoryEvent = new InventoryEventTable(
                    productType,
                    Workstation.currentWorkstation().getDefaultInventory(),
                    quantity.getAmount(),
                    id);
            // Because the id is fixed, this overwrites the existing row's amount with the new
            // total instead of adding a second row.
            session.saveOrUpdate(inventoryEvent);

            transaction.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Deletes every InventoryEventTable row whose product type has at least one bill of material
     * kept as TRANSIENTLY_STOCK. That covers more than the rows written by addEntry.
     */
    public void flushTransientlyStock(Session session) {
        session.createQuery(
                "DELETE FROM InventoryEventTable " +
                "WHERE productType.id IN (" +
                "SELECT pt.id " +
                "    FROM ProductType pt " +
                "    JOIN pt.billsOfMaterial bom " +
                "    WHERE bom.inventoryKeepingMethod = :method" +
                ")")
                .setParameter("method", InventoryKeepingMethod.TRANSIENTLY_STOCK)
                .executeUpdate();
    }
}
