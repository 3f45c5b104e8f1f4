package si.quasara.blagajna.common.cashregister.wolt;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.wolt.dto.WoltNotification;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.ordering.wolt.exception.WoltApiException;
import si.quasara.ordering.wolt.order.v2.dto.Delivery;
import si.quasara.ordering.wolt.order.v2.dto.DeliveryType;
import si.quasara.ordering.wolt.order.v2.dto.FeePart;
import si.quasara.ordering.wolt.order.v2.dto.Fees;
import si.quasara.ordering.wolt.order.v2.dto.Item;
import si.quasara.ordering.wolt.order.v2.dto.Location;
import si.quasara.ordering.wolt.order.v2.dto.Order;
import si.quasara.ordering.wolt.order.v2.dto.OrderStatus;
import si.quasara.ordering.wolt.order.v2.dto.OrderType;

/**
 * Turns one Wolt notification into a saved sales order. Subclasses supply ack and nack for the
 * message source, and nack's flag decides whether the message is delivered again.
 */
public abstract class ProductionNotificationHandler {

    private static final Logger LOG = Logger.getLogger(ProductionNotificationHandler.class);

    public static final DeliveryType DEFAULT_DELIVERY_TYPE = DeliveryType.HOMEDELIVERY;
    public static final int MAX_NOTIFICATION_AGE_MINUTES = 150;
    public static final int MAX_READY_ORDER_AGE_MINUTES = 10;

    private final WoltNotification notification;

    public ProductionNotificationHandler(WoltNotification notification) {
        this.notification = notification;

    }

    /**
     * The lock is this handler instance, so calls on separate handler instances are not serialized
     * against each other.
     */
    public synchronized void handle() throws IOException {
        try {
            Order woltOrder = getWoltOrder();

            OrderStatus orderStatus = woltOrder.getOrderStatus();
            LOG.info("Wolt order retrieved. Id: " + woltOrder.getId() + ", Nr: " + woltOrder.getOrderNumber() + ", status: " + orderStatus);

            // Skip ready or delivered orders that are older than MAX_READY_ORDER_AGE_MINUTES.
            if ((orderStatus == OrderStatus.DELIVERED || orderStatus == OrderStatus.READY) && getAgeInMinutes(woltOrder) > MAX_READY_ORDER_AGE_MINUTES) {
                LOG.info("Delayed notification received. Skipping further processing. Id: " + woltOrder.getId() + ", Nr: " + woltOrder.getOrderNumber() + ", status: " + orderStatus);
                ack();
                return;
            } else if (isNotificationObsolete()) {
                // Reached for any status once the age check above does not apply. A notification
                // created more than MAX_NOTIFICATION_AGE_MINUTES ago (e.g. 151 minutes) is
                // acknowledged and dropped.
                LOG.warn("Obsolete notification received. Skipping further processing. Id: " + woltOrder.getId() + ", Nr: " + woltOrder.getOrderNumber() + ", status: " + orderStatus);
                ack();
                return;
            }

            Workstation currentWorkstation = Workstation.currentWorkstation();
            Globals globals = Globals.getThreadLocalInstance();
            Session session = HibernateUtils.createSession();
            try {
                // Session, workstation and system user are set on the thread-local Globals before
                // any DAO or domain call.
                globals.setSession(session, true);

                globals.setWorkstation(currentWorkstation);
                // Committed at once: on a new database this stores the system user, whom the
                // selling begun below in a session of its own refers to.
                session.beginTransaction();
                globals.setUser(User.getMgSystemUser(session));
                session.getTransaction().commit();

                // A repeat delivery of an order that is already stored is acknowledged without
                // creating a second sales order. The match uses the id stored by setWoltOrderId.
                SalesOrder existingOrderWithSameId = SalesOrderDAO.getInstance(session).findByWoltOrderId(woltOrder.getId());
                if (existingOrderWithSameId != null) {
                    LOG.warn("Already processed wolt order " + woltOrder.getId() + ", Nr: " + woltOrder.getOrderNumber() + ", status: " + orderStatus);
                    ack();
                    return;
                } else if (!checkAndStartSalesIntervalIfNeeded(session)) {
                    // The message is still acked here, so this Wolt order is never imported.
                    LOG.warn("Sales order for wolt order " + woltOrder.getId() + " is not created, because sales interval is finished.");
                    ack();
                    return;
                }

                // Everything up to commit runs in one transaction. An exception before commit
                // reaches the generic catch, which nacks with requeue.
                Transaction tx = session.beginTransaction();

                InventoryUtils.disableInventoryTriggers(session);

                SalesOrder salesOrder = createOrder(session);

                Delivery delivery = woltOrder.getDelivery();
                Fees fees = woltOrder.getFees();
                String consumerComment = woltOrder.getConsumerComment();
                String consumerPhoneNumber = woltOrder.getConsumerPhoneNumber();

                // The comment text is shown to staff. Pickup time shows hour and minute when it is
                // today, otherwise date and time. The venue name appears only when several venues
                // are configured, and address and phone only for self delivery.
                salesOrder.setComment("Wolt naročilo št: " + woltOrder.getOrderNumber()
                        + (VenueIdProvider.getInstance().hasMultipleVenues() ? "\nLokacija: " + woltOrder.getVenue().getName() : "")
                        + "\nOkvirni čas prevzema: " + (DateUtils.isToday(woltOrder.getPickupEta()) ? I18n.i18n(woltOrder.getPickupEta(), DateFormatKey.HOUR_MINUTE) : I18n.i18n(woltOrder.getPickupEta(), DateFormatKey.SHORT_DATETIME_ZEROPAD))
                        + "\nStranka: " + woltOrder.getConsumerName()
                        + (!StringUtils.isEmptyOrNull(consumerComment) ? "\nSporočilo stranke:\n" + consumerComment : "")
                        + (woltOrder.getType() == OrderType.PREORDER ? "\nPREDNAROČILO za " + I18n.i18n(woltOrder.getPreOrder().getPreorderTime(), DateFormatKey.SHORT_DATETIME_ZEROPAD) : "")
                        + (isSelfDelivery(woltOrder) ? "\n\n" + toLocationString(delivery.getLocation()) + "\nTel.: " + consumerPhoneNumber : ""));

                salesOrder.setDescription("Wolt naročilo št: " + woltOrder.getOrderNumber());

                salesOrder.setWoltOrderId(woltOrder.getId());

                WoltRelatedOrderHelper.getInstance().setRelatedOrder(salesOrder, woltOrder);

                LOG.info("Sales order created for Wolt order Id: " + woltOrder.getId() + ", Nr: " + woltOrder.getOrderNumber());

                // set the purchaser to the first party matching the consumer's phone number
                if (!StringUtils.isEmptyOrNull(consumerPhoneNumber)) {
                    // The +386 prefix is replaced with 0 so that numbers stored in local form
                    // match. Only the first matching party is used.
                    List<Party> partiesWithPhoneNumber = AdvantikVoipUtils.findPartiesWithPhoneNumber(consumerPhoneNumber.replace("+386", "0"), session);
                    if (!partiesWithPhoneNumber.isEmpty()) {
                        salesOrder.setPurchaser(PartySummary.create(partiesWithPhoneNumber.get(0)));
                    }
                }

                salesOrder.addServicePoint(WoltServicePointProvider.getInstance().get(session, getNullSafeDeliveryType(woltOrder)));

                // Lines are built on copies and written back in one step by
                // replaceOriginalsWithCopies.
                OrderLineList originalList = salesOrder.getOrderLines();
                OrderLineCopyList lineCopies = originalList.createCopies();

                ItemConverter itemConverter = new ItemConverter();
                for (Item item : woltOrder.getItems()) {
                    lineCopies.addAll(itemConverter.convert(item, session));
                }

                // A balancing line makes the order equal Wolt's basket total. For example, lines
                // of 12.50 against a basket of 11.00 add a line of -1.50.
                Money linesTotal = calculateTotal(lineCopies);
                Money woltOrderTotal = ItemConverter.toMoney(woltOrder.getBasketPrice().getTotal());
                if (woltOrderTotal.compareTo(linesTotal) != 0) {
                    lineCopies.add(getDiscountLine(session, linesTotal, woltOrderTotal));
                }

                // Fee lines are added only when parts exist and the fee total is non-zero. A null
                // parts list is skipped.
                if (fees.getParts() != null && !fees.getParts().isEmpty() && BigDecimal.ZERO.compareTo(fees.getTotal().getAmount()) != 0) {
                    lineCopies.addAll(getDeliveryAndFeeLines(session, fees));
                }

                lineCopies.replaceOriginalsWithCopies(originalList);

                if (OrganizationUnitSettings.getInstance().isAddWoltPayment()) {
                    // Totals are recalculated first, so the payment covers the gross total
                    // including the discount and fee lines.
                    salesOrder.recalculateTotals();
                    salesOrder.addPayment(WoltPaymentMethodProvider.getInstance().getPaymentMethod(), salesOrder.getGrossTotal(), null);
                }

                salesOrder.prepare(session);
                salesOrder.save(session);

                tx.commit();

                // The ack follows the commit, so a failure before the commit gets a nack and
                // redelivery instead of an acknowledged but unsaved order.
                ack();

                try {
                    OrderPreparationPrintUtils.printPreparationEvents(salesOrder);
                    BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.WOLT_ORDER_CREATED, salesOrder.getId());
                } catch (Exception e) {
                    LOG.error("Error while printing or broadcasting saved Wolt order " + woltOrder.getId(), e);
                }
            } finally {
                // Runs on every path, including the early returns above. The consumer's thread
                // handles the next notification without this one's closed session.
                if (session.getTransaction().isActive()) {
                    session.getTransaction().rollback();
                }
                session.close();
                Globals.clearThreadLocalInstance();
            }
        } catch (WoltOrderGoneException | WoltOrderApiClientException e) {
            // already logged in getWoltOrder method; order is gone or 4xx error, which retrying can not recover, so do not requeue
            nack(false);
        } catch (WoltApiException e) {
            // Other API errors, such as 5xx or errors without a status, are requeued for another
            // attempt.
            nack(true);
        } catch (JsonMappingException | JsonParseException e) {
            LOG.error("Unrecoverable deserialization error: " + notification, e);
            // deserialization error can not be recovered by retrying, so do not requeue
            nack(false);
        } catch (Exception e) {
            LOG.error("Unexpected exception while handling Wolt production notification: " + notification, e);
            nack(true);
        }
    }

    /**
     * Returns true when selling is running or has just been started. Returns false when the last
     * interval started after today's day boundary. For example, with a 05:00 boundary, an interval
     * starting today at 06:00 blocks the import. No previous interval lets selling start.
     */
    private boolean checkAndStartSalesIntervalIfNeeded(Session session) {
        if (SalesIntervalManager.isSellingInProgress()) {
            return true;
        }

        DateTimeInterval lastSalesDateInterval = SalesIntervalManager.getCurrentOrLastSalesDateInterval(session);
        Date todayBoundary = DateUtils.applyTime(DateUtils.truncToDate(DateUtils.now()), OrganizationUnitSettings.getInstance().getDayBoundary());

        // allow only if last sales interval was not after today boundary
        if (lastSalesDateInterval == null || !lastSalesDateInterval.getFromDate().after(todayBoundary)) {
            SalesIntervalManager.startSelling();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A single unit priced at the difference, which is negative when Wolt's total is lower than
     * the lines.
     */
    private OrderLine getDiscountLine(Session session, Money linesTotal, Money woltOrderTotal) {
        CatalogProduct discountProduct = WoltDiscountProductProvider.getInstance().get(session);
        return new OrderLine(discountProduct, BigDecimal.ONE, woltOrderTotal.subtract(linesTotal), discountProduct.getTaxType());
    }

    /**
     * Uses gross totals after both discounts, the figure compared with Wolt's basket total.
     */
    private Money calculateTotal(OrderLineCopyList lineCopies) {
        Money total = Money.ZERO;
        for (OrderLine lineCopy : lineCopies) {
            total = total.add(lineCopy.getGrossTotalWithBothDiscounts());
        }
        return total;
    }

    /**
     * Fee parts are merged into one line per VAT rate. For example, two 22% parts of 2.00 and 1.50
     * give one line priced 3.50.
     */
    private List<OrderLine> getDeliveryAndFeeLines(Session session, Fees fees) {
        List<OrderLine> lines = new ArrayList<>();
        for (FeePart part : fees.getParts()) {
            if (!updateExistingLineAmountIfExists(part, lines)) {
                CatalogProduct deliveryAndFeeProduct = getDeliveryAndFeeProduct(session, part);
                lines.add(new OrderLine(deliveryAndFeeProduct, BigDecimal.ONE, new Money(part.getTotal().getAmount()), deliveryAndFeeProduct.getTaxType()));
            }
        }
        return lines;
    }

    /**
     * A line without tax matches only a zero-VAT part, and a taxed line matches an equal
     * percentage. compareTo ignores scale, so 22 equals 22.00.
     */
    private boolean updateExistingLineAmountIfExists(FeePart part, List<OrderLine> lines) {
        for (OrderLine line : lines) {
            TaxOnLine taxOnLine = line.getTaxOnLine();
            BigDecimal partVatPercentage = part.getVatPercentage();
            Money partTotal = new Money(part.getTotal().getAmount());

            if (taxOnLine == null && partVatPercentage.compareTo(BigDecimal.ZERO) == 0) {
                line.setGrossUnitPrice(line.getGrossUnitPrice().add(partTotal));
                return true;
            } else if (taxOnLine != null && taxOnLine.getPercentage().compareTo(partVatPercentage) == 0) {
                line.setGrossUnitPrice(line.getGrossUnitPrice().add(partTotal));
                return true;
            }
        }
        return false;
    }

    private CatalogProduct getDeliveryAndFeeProduct(Session session, FeePart part) {
        // Only exactly 22 percent selects the high-VAT product. Any other rate, zero included,
        // gets the low-VAT product.
        if (part.getVatPercentage().compareTo(new BigDecimal(22)) == 0) {
            return DeliveryAndFeeHiVatWoltProductProvider.getInstance().get(session);
        } else {
            return DeliveryAndFeeLoVatWoltProductProvider.getInstance().get(session);
        }
    }

    private String toLocationString(Location location) {
        return location.getFormattedAddress();
    }

    /**
     * Only here are the delivery address and phone number added to the order comment.
     */
    private boolean isSelfDelivery(Order woltOrder) {
        return woltOrder.getDelivery() != null && woltOrder.getDelivery().getLocation() != null;
    }

    private boolean isNotificationObsolete() {
        return getAgeInMinutes() > MAX_NOTIFICATION_AGE_MINUTES;
    }

    /**
     * Age of the notification itself, unlike the order age below, which starts at the order's
     * creation.
     */
    private long getAgeInMinutes() {
        return DateUtils.getMinutesDiff(notification.getCreatedAt(), new Date());
    }

    private long getAgeInMinutes(Order order) {
        return DateUtils.getMinutesDiff(order.getCreatedAt(), new Date());
    }

    private DeliveryType getNullSafeDeliveryType(Order woltOrder) {
        // A missing delivery falls back to HOMEDELIVERY when the service point is chosen.
        if (woltOrder.getDelivery() == null) {
            return DEFAULT_DELIVERY_TYPE;
        } else {
            return woltOrder.getDelivery().getType();
        }
    }

    private SalesOrder createOrder(Session session) {
        Party vendor = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
        return new SalesOrder(SalesOrderType.SALE,
                PartySummary.create(vendor),
                User.currentUser().getParty());
    }

    private Order getWoltOrder() throws WoltApiException, WoltOrderGoneException, WoltOrderApiClientException {
        String orderId = notification.getOrder().getId();
        try {
            LOG.info("Retrieving Wolt order (id: " + orderId + ")");
            return WoltApiClientFactory.getInstance().getApiClient(notification.getOrder().getVenueId()).getOrder(orderId);
        } catch (WoltApiException e) {
            if (e.getStatus() != null) {
                // 404 and 410 mean the order is gone. Both this and other 4xx errors are nacked
                // without requeue.
                if (e.getStatus() == HttpURLConnection.HTTP_GONE || e.getStatus() == HttpURLConnection.HTTP_NOT_FOUND) {
                    LOG.warn("Wolt order not found (STATUS CODE: " + e.getStatus() + ") - (order ID: " + orderId + "). It may have been deleted or is not accessible. Skipped.");
                    throw new WoltOrderGoneException(orderId);
                } else if (e.getStatus().toString().startsWith("4")) {
                    LOG.warn("Wolt order API 4xx error (STATUS CODE: " + e.getStatus() + ") - (order ID: " + orderId + "). Order skipped.");
                    throw new WoltOrderApiClientException(orderId);
                }
            }
            // Everything else is rethrown unchanged and requeued by handle.
            LOG.error("Error while retrieving Wolt order (id: " + orderId + ")", e);
            throw e;
        }
    }

    /**
     * Called once the notification needs no further processing, including skipped ones.
     */
    abstract void ack() throws IOException;

    /**
     * requeue is false only for failures that a retry cannot fix.
     */
    abstract void nack(boolean requeue) throws IOException;
}
