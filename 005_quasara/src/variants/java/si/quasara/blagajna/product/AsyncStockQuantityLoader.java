package si.quasara.blagajna.product;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Thread, which asynchronously loads product quantities for a given
 * {@link Inventory}. Use this to avoid slow tables, lists etc.
 * Override {@link #quantityLoaded()} to get client notified
 * when quantity is loaded. Then you should get products and set their
 * stock quantity accordingly. Example:
 *
 * <pre>
 * private class MyStockQuantityLoader extends AsyncStockQuantityLoader {
 *      public MyStockQuantityLoader(Inventory inventory) {
 *          super(inventory);
 *      }
 *
 *      @Override
 *      protected void quantityLoaded() {
 *          ((MyTableModel)productsTable.getModel()).fireTableDataChanged();
 *      }
 * }
 * </pre>
 */
public abstract class AsyncStockQuantityLoader extends Thread {

    /**
     * Used as a value in available quantities map, if quantity is currently loading.
     */
    private static final Quantity QUANTITY_LOADING_MARKER = new Quantity(BigDecimal.ZERO, new Metric());

    /**
     * Special object which we put in queue to stop the thread.
     */
    private final QueueEntry STOP_OBJECT = new QueueEntry(null, null);

    private Inventory inventory;
    private Date timestamp;
    private BlockingQueue<QueueEntry> queue = new LinkedBlockingQueue<QueueEntry>(); // entries, which should be loaded
    /**
     * Cache for already retrieved quantities.
     */
    private Map<Long, Quantity> catalogProductQuantities = new ConcurrentHashMap<Long, Quantity>();
    private Map<Long, Quantity> productTypeQuantities = new ConcurrentHashMap<Long, Quantity>();
    private boolean shouldStop;
    private boolean stopped;
    private Session session;

    /**
     * A null timestamp is passed unchanged to getAmountAvailable.
     */
    public AsyncStockQuantityLoader(Inventory inventory) {
        this(inventory, null);
    }

    public AsyncStockQuantityLoader(Inventory inventory, Date timestamp) {
        this.inventory = inventory;
        this.timestamp = timestamp;
        // The thread starts here, so inventory and timestamp must be assigned before this call,
        // because run() reads them.
        start();
    }

    @Override
    public void run() {
        // With no inventory, the thread ends at once without setting stopped. close() still
        // returns, because isAlive() then becomes false.
        if (inventory == null) {
            return; // Nothing to do
        }
        // The loader uses a session of its own, created and closed on this thread.
        session = HibernateUtils.createSession();
        try {
            inventory = (Inventory)HibernateUtils.loadInSession(session, inventory);
            // Both queries are prepared once and reused for every entry with a new id.
            // billsOfMaterial is fetched together with the product type.
            Query catalogProductQuery = session.createQuery("SELECT pt FROM CatalogProduct cp JOIN cp.productType pt LEFT JOIN FETCH pt.billsOfMaterial WHERE cp.id = :id");
            Query productTypeQuery = session.createQuery("SELECT pt FROM ProductType pt LEFT JOIN FETCH pt.billsOfMaterial WHERE pt.id = :id");
            while (!shouldStop) {
                QueueEntry queueEntry;
                try {
                    queueEntry = queue.take();
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop. Only shouldStop does.
                    continue;
                }
                // STOP_OBJECT only serves to wake take(). The loop then exits on shouldStop.
                if (queueEntry != STOP_OBJECT) {
                    // An entry carries a catalog product id or a product type id. A non-null
                    // catalog id decides which cache receives the result.
                    if (queueEntry.catalogProductId != null) {
                        ProductType productType = (ProductType)catalogProductQuery.setParameter("id", queueEntry.catalogProductId).uniqueResult();
                        catalogProductQuantities.put(queueEntry.catalogProductId, getAmountOnStock(productType));
                    } else {
                        ProductType productType = (ProductType)productTypeQuery.setParameter("id", queueEntry.productTypeId).uniqueResult();
                        productTypeQuantities.put(queueEntry.productTypeId, getAmountOnStock(productType));
                    }
                    // This is called on the loader thread once for every loaded entry.
                    quantityLoaded();
                }
            }
        } finally {
            session.close();
            // stopped is set and notified under the same monitor that close() waits on, so a
            // waiting close() wakes.
            synchronized (this) { // In case client called close() meanwhile
                stopped = true;
                notifyAll();
            }
        }
    }

    private Quantity getAmountOnStock(ProductType productType) {
        return productType.getAmountAvailable(inventory, timestamp, true);
    }

    /**
     * This method is called when requested quantity is loaded. You should override it and notify table
     * model that data has changed.
     */
    protected abstract void quantityLoaded();

    /**
     * Closes the thread. Waits for the thread to die.
     */
    public void close() {
        shouldStop = true;
        // Without this entry, a run() that is blocked on an empty queue would never reach the
        // shouldStop check.
        queue.add(STOP_OBJECT); // Put the stop entry so that we can stop, if blocking
        while (true) {
            synchronized (this) {
                // isAlive() covers a run() that returned early without setting stopped.
                if (stopped || !isAlive()) {// If thread is already stopped
                    break;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns quantity, available for catalog product, if it is already loaded,
     * otherwise adds this parameter to queue, so that it gets loaded later
     * and then {@link #quantityLoaded()} will be called. Meanwhile this
     * method will return null.
     * <p/>
     * <em>Note:</em> when {@link #setTimestamp(Date)} or {@link #setInventory(Inventory)}
     * is called, all queues get cleared and quantity asked for will not be returned.
     * @param catalogProductId
     */
    public Quantity getCatalogProductQuantity(long catalogProductId) {
        // On the first call the marker is stored and a load is queued, and null is returned. Later
        // calls see the marker and return null without queuing again. Example: get(5) returns null
        // and queues; get(5) returns null; after the load, get(5) returns the quantity.
        Quantity amountAvailable = catalogProductQuantities.get(catalogProductId);
        if (amountAvailable == null) {
            catalogProductQuantities.put(catalogProductId, QUANTITY_LOADING_MARKER);
            queue.add(new QueueEntry(null, catalogProductId));
        }
        return amountAvailable == QUANTITY_LOADING_MARKER ? null : amountAvailable;
    }

    /**
     * Clears quantity for the selected product. If you want to recalculate product quantity, call this,
     * so that the next call to {@link #getCatalogProductQuantity(long)} will call {@link #quantityLoaded()}
     * which will allow client to set the new amount on stock.
     * @param catalogProductId
     */
    public void clearCatalogProductQuantity(long catalogProductId) {
        // The next getCatalogProductQuantity for this id queues a fresh load.
        catalogProductQuantities.remove(catalogProductId);
    }

    /**
     * Returns quantity, available for product type, if it is already loaded,
     * otherwise adds this parameter to queue, so that it gets loaded later
     * and then {@link #quantityLoaded()} will be called. Meanwhile this
     * method will return null.
     * <p/>
     * <em>Note:</em> when {@link #setTimestamp(Date)} or {@link #setInventory(Inventory)}
     * is called, all queues get cleared and quantity asked for will not be returned.
     * @param productTypeId
     */
    public Quantity getProductTypeQuantity(long productTypeId) {
        Quantity amountAvailable = productTypeQuantities.get(productTypeId);
        if (amountAvailable == null) {
            productTypeQuantities.put(productTypeId, QUANTITY_LOADING_MARKER);
            queue.add(new QueueEntry(productTypeId, null));
        }
        return amountAvailable == QUANTITY_LOADING_MARKER ? null : amountAvailable;
    }

    /**
     * Clears quantity for the selected product type. If you want to recalculate product type quantity, call this,
     * so that the next call to {@link #getProductTypeQuantity(long)} will call {@link #quantityLoaded()}
     * which will allow client to set the new amount on stock.
     * @param productTypeId
     */
    public void clearProductTypeQuantity(long productTypeId) {
        // The next getProductTypeQuantity for this id queues a fresh load.
        productTypeQuantities.remove(productTypeId);
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
        clear();
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        clear();
    }

    /**
     * Clear queue and cache.
     */
    private void clear() {
        // Pending entries, cached quantities and loading markers are all dropped, so later
        // requests load again with the current inventory and timestamp.
        queue.clear();
        catalogProductQuantities.clear();
        productTypeQuantities.clear();
    }

    /**
     * <p>Object which is put in queue for asynchronous load and it represents a product
     *  to load. Only one
     * of product IDs should be filled, the other should be null!</p>
     */
    private static class QueueEntry {
        private Long productTypeId;
        private Long catalogProductId;

        public QueueEntry(Long productTypeId, Long catalogProductId) {
            this.productTypeId = productTypeId;
            this.catalogProductId = catalogProductId;
        }
    }
}
