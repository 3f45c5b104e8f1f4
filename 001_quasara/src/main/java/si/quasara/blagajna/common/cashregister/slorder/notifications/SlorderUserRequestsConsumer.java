/*
 * Listens for guest requests arriving from a message queue and acts on them at this cash register.
 * subscribe registers one handler whose callbacks for a request share a Hibernate session field:
 * performBeforeProcessing opens it, handle binds it together with the system user and current
 * workstation into thread-local Globals and branches on the request type,
 * performAfterResultProcessed prints any UserRequestPrint that handle returned, and performFinally
 * closes the session and clears Globals. The remaining overrides supply the environment, queue
 * name, routing key, consumer tag, HMAC key and logging that the base consumer asks for. Requests
 * older than MAX_NOTIFICATION_AGE_MINUTES are skipped.
 */
package si.quasara.blagajna.common.cashregister.slorder.notifications;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.slorder.SlorderEnvironmentProvider;
import si.quasara.blagajna.common.cashregister.slorder.SlorderHmacKeyProvider;
import si.quasara.blagajna.common.cashregister.slorder.SlorderVenueIdProvider;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.data.SlorderDraft;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.slorder.client.Environment;
import si.quasara.slorder.client.ecr.notifications.EventHandlerResult;
import si.quasara.slorder.client.ecr.notifications.ResultData;
import si.quasara.slorder.client.ecr.notifications.UserRequestEventHandler;
import si.quasara.slorder.client.ecr.notifications.UserRequestNotificationConsumer;
import si.quasara.slorder.ecr.notifications.UserRequest;

public class SlorderUserRequestsConsumer extends UserRequestNotificationConsumer<UserRequestResultData> {

    private static final Logger LOG = Logger.getLogger(SlorderUserRequestsConsumer.class);

    /**
     * Age limit in minutes; a request is dropped as obsolete only when its computed age is greater
     * than this value, not when it is equal.
     */
    public static final int MAX_NOTIFICATION_AGE_MINUTES = 30;

    /**
     * Registers the handler below with the base consumer; each call creates a new handler with its
     * own session field.
     */
    public void subscribe() {
        subscribe(new UserRequestEventHandler<UserRequestResultData>() {

            // Shared by the callbacks for one request: opened before handle, used inside it, and
            // closed in performFinally, so handle depends on performBeforeProcessing having run
            // first.
            private Session session;

            @Override
            public void performBeforeProcessing() {
                session = HibernateUtils.createSession();
            }

            @Override
            public ResultData<UserRequestResultData> handle(long deliveryTag, UserRequest userRequest) {
                // Checked before any session or Globals setup, so a stale request needs no
                // database access; it reports SUCCESSFUL rather than a failure result.
                if (isEventObsolete(userRequest)) {
                    LOG.warn("Obsolete user request received. Skipping further processing. User request ID: " + userRequest.getId() + ", service point: " + userRequest.getServicePointPosId());
                    return new ResultData<>(EventHandlerResult.SUCCESSFUL, null);
                }
                final Workstation currentWorkstation = Workstation.currentWorkstation();
                Globals globals = Globals.getThreadLocalInstance();
                try {
                    // The database and domain code called from handle read the session,
                    // workstation and user from thread-local Globals, so these are set before the
                    // service point lookup.
                    globals.setSession(session, true);
                    globals.setWorkstation(currentWorkstation);
                    globals.setUser(User.getMgSystemUser(session));
                    // The POS id arrives as text; a non-numeric value makes parseLong throw, and
                    // the catch below turns that into FAILED_WITH_REQUEUE_REQUIRED.
                    final ServicePoint servicePoint = ServicePointDAO.getInstance(session).findById(Long.parseLong(userRequest.getServicePointPosId()), false, true);
                    // An unknown service point yields plain FAILED, unlike the requeue result used
                    // for exceptions.
                    if (servicePoint == null) {
                        LOG.warn("User request with non existing service point pos id received. Received service point POS ID: " + userRequest.getServicePointPosId());
                        return new ResultData<UserRequestResultData>(EventHandlerResult.FAILED, null);
                    }
                    switch (userRequest.getType()) {
                        case ORDER_DRAFT:
                            // A draft is created only when the service point has no draft and no
                            // open orders; a repeated ORDER_DRAFT request finds the existing
                            // draft, changes nothing and still reports success.
                            final SlorderDraft slorderDraft = servicePoint.getSlorderDraft();
                            if (slorderDraft == null) {
                                List<SalesOrder> openOrders = SalesOrderDAO.getInstance(session).findOpenOrdersForServicePoint(servicePoint);
                                if (openOrders.isEmpty()) {
                                    servicePoint.setSlorderDraft(new SlorderDraft(userRequest.getCreatedTimestamp()));
                                    // The save runs in its own transaction, and the broadcast is
                                    // sent only after the commit succeeds; a failing commit throws
                                    // into the catch instead.
                                    session.beginTransaction();
                                    servicePoint.save(session);
                                    session.getTransaction().commit();
                                    BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.SLORDER_DRAFT_UPDATED, null);
                                }
                            }
                            return new ResultData<>(EventHandlerResult.SUCCESSFUL, null);
                        case WAITER:
                        case RECEIPT:
                            // Only the presence of a printer name on the workstation is checked
                            // here, while the printer itself comes from PrintUtils. Printing is
                            // deferred: the UserRequestPrint is returned as result data and
                            // printed in performAfterResultProcessed.
                            String printerName = Workstation.currentWorkstation().getPosPrinter();
                            if (!StringUtils.isEmptyOrNull(printerName)) {
                                PosPrinter posPrinter = PrintUtils.getPosPrinter();
                                final UserRequestPrint print = new UserRequestPrint(posPrinter, servicePoint.getName(), userRequest);
                                return new ResultData<UserRequestResultData>(EventHandlerResult.SUCCESSFUL, print);
                            } else {
                                // Without a printer the case falls out of the switch, and the
                                // request still ends as SUCCESSFUL with no data, so nothing is
                                // printed.
                                LOG.warn("Pos printer not set. User request " + userRequest.getId() + " for service point " + userRequest.getServicePointPosId() + " can not be printed");
                            }
                    }
                    // Reached by request types the switch does not list and by WAITER or RECEIPT
                    // requests when no printer is set.
                    return new ResultData<>(EventHandlerResult.SUCCESSFUL, null);
                } catch (Throwable ex) {
                    LOG.error("Unexpected exception while handling Slorder UserRequest ID " + userRequest.getId(), ex);
                    return new ResultData<>(EventHandlerResult.FAILED_WITH_REQUEUE_REQUIRED, null);
                }
            }

            @Override
            public void performAfterResultProcessed(ResultData<UserRequestResultData> resultData) {
                // Prints only results that succeeded and carry a UserRequestPrint, so ORDER_DRAFT
                // results and failures print nothing.
                if ((resultData.getResult() == EventHandlerResult.SUCCESSFUL) && (resultData.getData() != null)
                        && (resultData.getData() instanceof UserRequestPrint)) {
                    ((UserRequestPrint) resultData.getData()).performPrint(false);
                }
            }

            @Override
            public void performFinally() {
                // The session is closed whatever the result of handle was. The consumer's thread
                // handles the next request without this one's closed session.
                session.close();
                // Removes the thread-local values set in handle so the thread starts the next
                // request without them; it also runs for obsolete requests, which never set them.
                Globals.clearThreadLocalInstance();
            }

            private boolean isEventObsolete(UserRequest userRequest) {
                // Example: a computed age of 31 minutes exceeds 30 and the request is skipped,
                // while an age of exactly 30 is still handled.
                return getAgeInMinutes(userRequest) > MAX_NOTIFICATION_AGE_MINUTES;
            }

            private long getAgeInMinutes(UserRequest userRequest) {
                return DateUtils.getMinutesDiff(userRequest.getCreatedTimestamp(), new Date());
            }

        });
    }

    @Override
    protected Environment getEnvironment() {
        return SlorderEnvironmentProvider.getInstance().getEnvironment();
    }

    @Override
    protected String getQueueName() {
        // The queue name is built from the venue id and the USER_REQUESTS queue type, and the
        // routing key below is that same venue id.
        return QueueNameProvider.getInstance().get(SlorderVenueIdProvider.getInstance().get(), QueueType.USER_REQUESTS);
    }

    @Override
    protected String getRoutingKey() {
        return SlorderVenueIdProvider.getInstance().get();
    }

    @Override
    protected String getConsumerTag() {
        // The consumer tag joins a fixed prefix, the application version and the current
        // workstation code with hyphens.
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

}
