/*
 * Loads stock quantities for catalog products and product types on a background thread with its
 * own Hibernate session. Getters return a cached quantity, or queue a request and return null
 * while the load is pending. The worker computes each queued quantity against the current
 * inventory and timestamp, caches it, then calls quantityLoaded. Changing the inventory or
 * timestamp bumps a generation counter, so results computed under the old settings are dropped.
 */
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

public abstract class AsyncStockQuantityLoader extends Thread {

	/**
	 * Compared by identity. It marks an id whose load is queued, so repeated gets don't queue it
	 * again.
	 */
	private final static Quantity QUANTITY_LOADING_MARKER = new Quantity(BigDecimal.ZERO, new Metric());

	private final QueueEntry STOP_OBJECT = new QueueEntry(null, null);

	private volatile Inventory inventory;
	private volatile Date timestamp;
	/**
	 * Read by the worker before each query and checked again under the lock before storing the
	 * result.
	 */
	private volatile long generation;
	private BlockingQueue<QueueEntry> queue = new LinkedBlockingQueue<>();
	private Map<Long, Quantity> catalogProductQuantities = new ConcurrentHashMap<>();
	private Map<Long, Quantity> productTypeQuantities = new ConcurrentHashMap<>();
	private boolean shouldStop;
	private boolean stopped;
	private Session session;

	public AsyncStockQuantityLoader(Inventory inventory) {
		this(inventory, null);
	}

	public AsyncStockQuantityLoader(Inventory inventory, Date timestamp) {
		this.inventory = inventory;
		this.timestamp = timestamp;
		// The thread starts inside the constructor, so it can run before a subclass constructor
		// finishes.
		start();
	}

	public void run() {
		// With no inventory the thread ends at once, and close then returns because the thread is
		// no longer alive.
		if (inventory == null) {
			return;
		}

		session = HibernateUtils.createSession();

		try {
			inventory = HibernateUtils.loadInSession(session, inventory);
			Query catalogProductQuery = session
					.createQuery("SELECT pt FROM CatalogProduct cp JOIN cp.productType pt " +
							"LEFT JOIN FETCH pt.billsOfMaterial " +
							"WHERE cp.id = :id");

			Query productTypeQuery = session
					.createQuery("SELECT pt FROM ProductType pt " +
							"LEFT JOIN FETCH pt.billsOfMaterial " +
							"WHERE pt.id = :id");

			while (!shouldStop) {
				QueueEntry queueEntry;
				try {
					// An interrupt doesn't stop the worker. Only the stop object and the stop flag
					// end the loop.
					queueEntry = queue.take();
				} catch (InterruptedException e) {
					continue;
				}
	
				if (queueEntry != STOP_OBJECT) {
					ProductType productType;
					// If clear runs while this query is in progress, the generations differ and
					// the stale result is not stored.
					long entryGeneration = generation;
	
					if (queueEntry.catalogProductId != null) {
						productType = (ProductType) catalogProductQuery
								.setParameter("id", queueEntry.catalogProductId)
								.uniqueResult();
						if (productType != null) {
							Quantity quantity = getAmountOnStock(productType);
							synchronized (this) {
								if (entryGeneration == generation) {
									catalogProductQuantities.put(queueEntry.catalogProductId, quantity);
								}
							}
						}
					} else {
						productType = (ProductType) productTypeQuery
								.setParameter("id", queueEntry.productTypeId)
								.uniqueResult();
						if (productType != null) {
							Quantity quantity = getAmountOnStock(productType);
							synchronized (this) {
								if (entryGeneration == generation) {
									productTypeQuantities.put(queueEntry.productTypeId, quantity);
								}
							}
						}
					}
	
					// Called after every entry, even when no product type was found. In that case
					// the marker stays, so the getter keeps returning null and doesn't queue the
					// id again.
					quantityLoaded();
				}
			}
		} finally {
			// The session is closed and waiting close calls are woken even if a query throws.
			session.close();
			synchronized (this) {
				stopped = true;
				notifyAll();
			}
		}
	}

	private Quantity getAmountOnStock(ProductType productType) {
		return productType.getAmountAvailable(inventory, timestamp, true);
	}

	protected abstract void quantityLoaded();

	/**
	 * Blocks until the worker has finished. The stop object wakes a worker that is waiting on an
	 * empty queue.
	 */
	public void close() {
		shouldStop = true;
		queue.add(STOP_OBJECT);
		while (true) {
			synchronized (this) {
				if (stopped || !isAlive()) {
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
	 * Example: the first call for id 42 stores the marker, queues 42 and returns null. Calls made
	 * before the load finishes also return null. Once the worker stores the quantity, later calls
	 * return it.
	 */
	public Quantity getCatalogProductQuantity(long catalogProductId) {
		Quantity amountAvailable = catalogProductQuantities.get(catalogProductId);

		if (amountAvailable == null) {
			catalogProductQuantities.put(catalogProductId, QUANTITY_LOADING_MARKER);
			queue.add(new QueueEntry(null, catalogProductId));
		}

		return amountAvailable == QUANTITY_LOADING_MARKER ? null : amountAvailable;
	}

	/**
	 * Removing the entry makes the next get queue a fresh load.
	 */
	public void clearCatalogProductQuantity(long catalogProductId) {
		catalogProductQuantities.remove(catalogProductId);
	}

	public Quantity getProductTypeQuantity(long productTypeId) {
		Quantity amountAvailable = productTypeQuantities.get(productTypeId);

		if (amountAvailable == null) {
			productTypeQuantities.put(productTypeId, QUANTITY_LOADING_MARKER);
			queue.add(new QueueEntry(productTypeId, null));
		}

		return amountAvailable == QUANTITY_LOADING_MARKER ? null : amountAvailable;
	}

	public void clearProductTypeQuantity(long productTypeId) {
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
	 * It runs under the same lock the worker holds when it stores a result, so a load is either
	 * stored before the clear or discarded. Pending requests are dropped, and every id reloads on
	 * its next get.
	 */
	private synchronized void clear() {
		generation++;
		queue.clear();
		catalogProductQuantities.clear();
		productTypeQuantities.clear();
	}

	/**
	 * Exactly one id is set per entry. The worker checks the catalog product id first.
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
