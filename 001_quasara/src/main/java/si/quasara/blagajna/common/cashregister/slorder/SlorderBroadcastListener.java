/*
 * Turns local broadcast events into slorder events. start registers a single listener on
 * BroadcastingSystem, which ignores events not marked as this node's own and routes the rest by
 * type. Each handler opens its own Hibernate session, loads the entity that the event's id points
 * to, and passes it to SlorderEventProducer; the session is closed in finally. An order change
 * clears the order's service point draft column and broadcasts SLORDER_DRAFT_UPDATED inside one
 * transaction. Price list changes become a products-updated event for the whole catalog.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.cashregister.slorder.events.SlorderEventProducer;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.CatalogProductCreatedEventData;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.common.hibernate.HibernateUtils;

public class SlorderBroadcastListener {
  private static final Logger LOG = Logger.getLogger(SlorderBroadcastListener.class);
  private static SlorderBroadcastListener instance;

  public static SlorderBroadcastListener getInstance() {
    if (instance == null) {
      instance = new SlorderBroadcastListener();
    }
    return instance;
  }

  private SlorderBroadcastListener() {
  }

  public void start() {
    LOG.info("Starting Slorder broadcasting listener.");
    BroadcastingSystem.getInstance().addListener(event -> {
      // Events for which isMine is false return here, so none of their data is read.
      if (!event.isMine()) {
        return;
      }
      // Each case casts the event data to the type its event carries, mostly a Long id; data of
      // another type throws ClassCastException inside the listener.
      switch (event.getType()) {
        case ORDER_CHANGED:
          clearDraftFromServicePoint((Long) event.getData());
          break;
        case BEGIN_SALES:
          // BEGIN_SALES carries no id; sendSalesEvent looks up the current sales interval instead.
          sendSalesEvent(BroadcastEventType.BEGIN_SALES, null);
          break;
        case FINISH_SALES:
          sendSalesEvent(BroadcastEventType.FINISH_SALES, (Long) event.getData());
          break;
        case CATALOG_ENTRY_UPDATED:
          sendProductUpdatedEvent((Long) event.getData());
          break;
        case CATALOG_PRODUCT_CREATED_V2:
          sendProductCreatedEvent((CatalogProductCreatedEventData) event.getData());
          break;
        case PRICE_LIST_UPDATED:
          handlePriceListUpdated((Long) event.getData());
          break;
        case PRICE_LIST_DELETED:
          handlePriceListDeleted((Long) event.getData());
          break;
        default:
          break;
      }
    });
  }

  private void clearDraftFromServicePoint(Long orderId) {
    Session session = HibernateUtils.createSession();
    try {
      Transaction tx = session.beginTransaction();
      // The subquery finds the service point of the given order; if no order matches, it yields no
      // row, so the comparison matches nothing and no row is updated.
      Query query = session.createQuery("UPDATE ServicePoint SET zzString1 = NULL WHERE id = " +
          "(SELECT sp.id " +
          "  FROM SalesOrder so " +
          " JOIN so.servicePoint sp " +
          " WHERE so.id = :orderId)");
      query.setParameter("orderId", orderId);
      query.executeUpdate();
      // The broadcast is sent whether or not a row changed, and it is sent before the commit.
      BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.SLORDER_DRAFT_UPDATED, null);
      tx.commit();
    } finally {
      session.close();
    }
  }

  private void sendProductCreatedEvent(CatalogProductCreatedEventData data) {
    Session session = HibernateUtils.createSession();
    try {
      CatalogProduct catalogProduct = CatalogProductDAO.getInstance(session).findById(data.getCatalogProductId(), false);
      SlorderEventProducer.getInstance().produceProductCreatedEvent(catalogProduct, data.getVenueIdToSlorderCategoryId(),
          session);
    } finally {
      session.close();
    }
  }

  private void handlePriceListDeleted(Long priceListId) {
    Session session = HibernateUtils.createSession();
    try {
      Catalog catalog = getCatalog(priceListId, session);
      SlorderEventProducer.getInstance().produceProductsUpdatedEvent(catalog, session);
    } finally {
      session.close();
    }
  }

  private void handlePriceListUpdated(Long priceListId) {
    Session session = HibernateUtils.createSession();
    try {
      Catalog catalog = getCatalog(priceListId, session);
      List<PriceList> priceLists = catalog.getPriceLists();
      // A catalog with at most one price list sends nothing on update, whereas deleting a price
      // list always sends the catalog event.
      if (priceLists.size() <= 1) {
        return;
      }
      SlorderEventProducer.getInstance().produceProductsUpdatedEvent(catalog, session);
    } finally {
      session.close();
    }
  }

  private Catalog getCatalog(Long priceListId, Session session) {
    // Finds the price list by id with a fresh query and returns the catalog that owns it; both
    // price list handlers depend on it.
    PriceList priceList = (PriceList) session.createQuery("FROM PriceList WHERE id = :id").setParameter("id", priceListId).uniqueResult();
    return priceList.getCatalog();
  }

  private void sendProductUpdatedEvent(Long catalogEntryId) {
    Session session = HibernateUtils.createSession();
    try {
      CatalogProduct catalogProduct = CatalogProductDAO.getInstance(session).findById(catalogEntryId, false);
      // A null result skips the event, and a missing entity that surfaces as
      // ObjectNotFoundException is also swallowed below, so a removed product sends nothing.
      if (catalogProduct != null) {
        SlorderEventProducer.getInstance().produceProductUpdatedEvent(catalogProduct, session);
      }
    } catch (ObjectNotFoundException e) {
      // product no longer exists, nothing to send
    } finally {
      session.close();
    }
  }

  private void sendSalesEvent(BroadcastEventType type, Long salesIntervalId) {
    Session session = HibernateUtils.createSession();
    try {
      // The type decides how the interval is found: the current interval when sales begin, or the
      // given id when they finish.
      if (type == BroadcastEventType.BEGIN_SALES) {
        SalesInterval salesInterval = SalesIntervalManager.getCurrentSalesInterval(session);
        SlorderEventProducer.getInstance().produceSalesStartedEvent(salesInterval, session);
      } else if (type == BroadcastEventType.FINISH_SALES) {
        SalesInterval salesInterval = SalesIntervalDAO.getInstance(session).findById(salesIntervalId, false);
        SlorderEventProducer.getInstance().produceSalesFinishedEvent(salesInterval, session);
      }
    } finally {
      session.close();
    }
  }

}
