/*
 * Consumes Slorder order notifications from this venue's orders queue and adds their items to the
 * open sales order of the named service point, creating one if none is open. subscribe first makes
 * sure the placeholder product exists, then registers a handler whose hooks share one session.
 * performBeforeProcessing opens it, handle writes the order in one transaction,
 * performAfterResultProcessed prints preparation tickets and broadcasts for a stored order, and
 * performFinally closes the session and clears thread-local globals. The queue, routing key,
 * environment, HMAC key and consumer tag come from the providers below.
 */
package si.quasara.blagajna.common.cashregister.slorder.notifications;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.slorder.SlorderEnvironmentProvider;
import si.quasara.blagajna.common.cashregister.slorder.SlorderHmacKeyProvider;
import si.quasara.blagajna.common.cashregister.slorder.SlorderVenueIdProvider;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.dao.OrderLineDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.slorder.client.Environment;
import si.quasara.slorder.client.ecr.notifications.EventHandlerResult;
import si.quasara.slorder.client.ecr.notifications.OrderEventHandler;
import si.quasara.slorder.client.ecr.notifications.OrderNotificationConsumer;
import si.quasara.slorder.client.ecr.notifications.ResultData;
import si.quasara.slorder.ecr.notifications.OrderEvent;
import si.quasara.slorder.ecr.notifications.OrderItem;

public class SlorderOrdersConsumer extends OrderNotificationConsumer<SalesOrder> {

	private static final Logger LOG = Logger.getLogger(SlorderOrdersConsumer.class);
	/**
	 * Events older than this are acknowledged as successful and dropped without touching any
	 * order.
	 */
	public static final int MAX_NOTIFICATION_AGE_MINUTES = 30;

	public void subscribe() {
		// Runs before subscribing so the fallback product used by OrderItemConverter exists before
		// any item is converted.
		init();
		subscribe(new OrderEventHandler<SalesOrder>() {

			// Opened in performBeforeProcessing, used by handle and closed in performFinally.
			private Session session;

			@Override
			public void performBeforeProcessing() {
				session = HibernateUtils.createSession();
			}

			@Override
			public ResultData<SalesOrder> handle(long deliveryTag, OrderEvent orderEvent) {
				String slorderOrderId = orderEvent.getOrderId();
				// An event created at 10:00 and received at 10:31 is 31 minutes old, more than 30,
				// so it is skipped; at exactly 30 minutes it is still processed.
				if(isEventObsolete(orderEvent)) {
					LOG.warn("Obsolete order event received. Skipping further processing. Slorder order ID: " + slorderOrderId);
					// SUCCESSFUL with null data means no requeue, and performAfterResultProcessed
					// then does nothing.
					return new ResultData<SalesOrder>(EventHandlerResult.SUCCESSFUL, null);
				}
				Workstation currentWorkstation = Workstation.currentWorkstation();
				Globals globals = Globals.getThreadLocalInstance();
				try {
					// Domain code called below reads the session, workstation and user from these
					// thread-local globals; the system user makes the changes.
					globals.setSession(session, true);
					globals.setWorkstation(currentWorkstation);
					globals.setUser(User.getMgSystemUser(session));
					// A non-numeric service point POS id throws here and ends in the catch block,
					// which requeues the event.
					ServicePoint servicePoint = ServicePointDAO.getInstance(session).findById(Long.parseLong(orderEvent.getServicePointPosId()), false, true);
					if(servicePoint == null) {
						LOG.warn("Order event with non existing service point pos id received. Received service point POS ID: "
								+ orderEvent.getServicePointPosId());
						// An unknown service point fails without a requeue.
						return new ResultData<SalesOrder>(EventHandlerResult.FAILED, null);
					}
					Set<String> receivedItemIds = orderEvent.getItems()
							.stream().map(OrderItem::getId).collect(Collectors.toSet());
					// Each line's Slorder id is the order id, a dot, then the item id, as in A7.3;
					// earlier deliveries are matched on these ids.
					Set<String> slorderIds = receivedItemIds.stream()
							.map(itemId -> slorderOrderId + "." + itemId).collect(Collectors.toSet());
					List<OrderLine> alreadyProcessedOrderLines = OrderLineDAO.getInstance(session).findBySlorderIds(slorderIds);
					// Only when every item is already stored is the event treated as a duplicate;
					// if just some are, processing goes on and skips those.
					if(alreadyProcessedOrderLines.size() == slorderIds.size()) {
						LOG.warn("Already processed Slorder order event with id " + slorderOrderId);
						return new ResultData<SalesOrder>(EventHandlerResult.SUCCESSFUL, null);
					}
					Transaction tx = session.beginTransaction();
					InventoryUtils.disableInventoryTriggers(session);
					SalesOrder salesOrder = getOrCreateSalesOrder(servicePoint, slorderOrderId, session);
					OrderLineList originalList = salesOrder.getOrderLines();
					// New lines go into copies, which replaceOriginalsWithCopies then writes back
					// into the order's line list.
					OrderLineCopyList lineCopies = originalList.createCopies();
					Set<String> lineIdsToSkip = alreadyProcessedOrderLines.stream()
							.map(OrderLine::getSlorderId).collect(Collectors.toSet());
					OrderItemConverter itemConverter = new OrderItemConverter();
					for(OrderItem item : orderEvent.getItems()) {
						String orderLineSlorderId = slorderOrderId + "." + item.getId();
						if(lineIdsToSkip.contains(orderLineSlorderId)) {
							LOG.warn("Skipping already processed Slorder order item with id " + orderLineSlorderId);
							continue;
						}
						lineCopies.add(itemConverter.convert(item, session));
					}
					lineCopies.replaceOriginalsWithCopies(originalList);
					// The order is prepared before it is saved, both inside the transaction
					// committed next.
					salesOrder.prepare(session);
					salesOrder.save(session);
					tx.commit();
					return new ResultData<SalesOrder>(EventHandlerResult.SUCCESSFUL, salesOrder);
				} catch(Throwable ex) {
					LOG.error("Unexpected exception while handling Slorder order event ID " + slorderOrderId, ex);
					if(session.getTransaction() != null && session.getTransaction().isActive()) {
						session.getTransaction().rollback();
					}
					return new ResultData<SalesOrder>(EventHandlerResult.FAILED_WITH_REQUEUE_REQUIRED, null);
				}
			}

			@Override
			public void performAfterResultProcessed(ResultData<SalesOrder> resultData) {
				// Null data also marks skipped obsolete or duplicate events, so only newly stored
				// orders are printed and broadcast.
				if(resultData.getResult() == EventHandlerResult.SUCCESSFUL && resultData.getData() != null) {
					SalesOrder salesOrder = resultData.getData();
					OrderPreparationPrintUtils.printPreparationEvents(salesOrder);
					BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.SLORDER_ORDER_HANDLED, salesOrder.getId());
				}
			}

			@Override
			public void performFinally() {
				// The consumer's thread handles the next event without this one's closed session.
				session.close();
				// Clearing the globals keeps the next event on this thread from inheriting this
				// event's session, workstation or user.
				Globals.clearThreadLocalInstance();
			}

			private boolean isEventObsolete(OrderEvent orderEvent) {
				return getAgeInMinutes(orderEvent) > MAX_NOTIFICATION_AGE_MINUTES;
			}

			private long getAgeInMinutes(OrderEvent orderEvent) {
				return DateUtils.getMinutesDiff(orderEvent.getCreatedTimestamp(), new Date());
			}

			// When a service point has several open orders, new items go to the first one
			// returned.
			private SalesOrder getOrCreateSalesOrder(ServicePoint servicePoint, String slorderOrderId, Session session) {
				List<SalesOrder> openOrders = SalesOrderDAO.getInstance(session).findOpenOrdersForServicePoint(servicePoint);
				if(openOrders.isEmpty()) {
					SalesOrder salesOrder = createOrder(session);
					salesOrder.addServicePoint(servicePoint);
					LOG.info("Sales order created for Slorder order ID: " + slorderOrderId);
					return salesOrder;
				}
				SalesOrder salesOrder = openOrders.get(0);
				LOG.info("Sales order " + salesOrder.getNumber() + " for Slorder order ID: " + slorderOrderId
						+ " already opened (service point: " + servicePoint.getName() + ")");
				return salesOrder;
			}

			private SalesOrder createOrder(Session session) {
				// The organization unit is loaded into this session so the vendor summary refers
				// to an object attached to it.
				Party vendor = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
				return new SalesOrder(SalesOrderType.SALE, PartySummary.create(vendor), User.currentUser().getParty());
			}

		});
	}

	@Override
	protected Environment getEnvironment() {
		return SlorderEnvironmentProvider.getInstance().getEnvironment();
	}

	@Override
	protected String getQueueName() {
		// For example orders_42_ followed by the sanitized organization unit name.
		return QueueNameProvider.getInstance().get(SlorderVenueIdProvider.getInstance().get(), QueueType.ORDERS);
	}

	@Override
	protected String getRoutingKey() {
		// The routing key is the bare venue id, while the queue name adds the type and the unit
		// name.
		return SlorderVenueIdProvider.getInstance().get();
	}

	@Override
	protected String getConsumerTag() {
		// Combines the application version with the current workstation code, for example
		// advantik-, the version, a dash and the code.
		return "advantik-" + Application.VERSION + "-" + Workstation.currentWorkstation().getCode();
	}

	@Override
	protected void logInfo(String message) {
		LOG.info(message);
	}

	@Override
	protected void logError(String message, Throwable throwable) {
		LOG.error(message, throwable);
	}

	@Override
	protected String getHmacKey() {
		return SlorderHmacKeyProvider.getInstance().get();
	}

	private void init() {
		Session session = HibernateUtils.createSession();
		try {
			// Uses its own short session, which is closed even if initProduct throws.
			UnknownSlorderProductProvider.getInstance().initProduct(session);
		} finally {
			session.close();
		}
	}

}
