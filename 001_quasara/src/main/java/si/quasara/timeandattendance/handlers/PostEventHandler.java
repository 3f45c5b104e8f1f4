/*
 * Records a new work-log event of the requested type for the current user at the current
 * workstation. Two checks run first, and either can answer 409. An optional setting limits the
 * type to the user's currently valid events, and isClockOutAllowedRegardingOrders can refuse the
 * event. The event is then saved and broadcast inside one transaction, and the saved event's type
 * and timestamp are returned.
 */
package si.quasara.timeandattendance.handlers;

import java.util.Set;

import javax.ws.rs.core.Response;
import javax.xml.ws.http.HTTPException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.UserBusinessLogic;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.BusinessException;
import si.quasara.timeandattendance.dto.Event;
import si.quasara.timeandattendance.dto.EventRequest;
import si.quasara.timeandattendance.dto.EventType;

public class PostEventHandler extends AbstractHandler<EventRequest, Event> {

    private final static Logger LOG = Logger.getLogger(PostEventHandler.class);

    public PostEventHandler(Session session, String body) {
        super(session, body, EventRequest.class, Event.class);
    }

    @Override
    public String handle() {
        EventRequest request = deserialize();
        // The DTO type maps to the domain type by constant name, so an unmatched name makes
        // valueOf throw IllegalArgumentException.
        WorkLogEventType eventType = WorkLogEventType.valueOf(request.getType().name());
        User user = User.currentUser();
        // When this setting is off, any type passes this step.
        if (OrganizationUnitSettings.getInstance().isSubmitOfInvalidWorkLogEventsPrevented()) {
            Set<WorkLogEventType> validEvents = WorkLogUtils.getValidEvents(user);
            if (!validEvents.contains(eventType)) {
                LOG.info("Invalid event request type " + eventType + " for user " + user.getUsername());
                throw new HTTPException(Response.Status.CONFLICT.getStatusCode());
            }
        }
        // This check runs whatever the setting above is, and its log message blames open orders.
        if (!UserBusinessLogic.isClockOutAllowedRegardingOrders(eventType, user, session)) {
            LOG.info("Clock out prevented due to open orders for user " + user.getUsername());
            throw new HTTPException(Response.Status.CONFLICT.getStatusCode());
        }
        try {
            // createEvent sits inside the try, so a BusinessException from it, as from anything
            // else in this block, becomes 409.
            WorkLogEvent event = WorkLogEvent.createEvent(user, eventType, Workstation.currentWorkstation());
            Transaction tx = session.beginTransaction();
            event.save(session);
            // The broadcast call is made after the save and before the commit, inside the same
            // transaction.
            WorkLogUtils.broadcastWorkLogEvent(session, event);
            tx.commit();
            Event eventDto = new Event();
            // The response is built from the saved event's own type and date, not from the
            // request.
            eventDto.setType(EventType.valueOf(event.getType().name()));
            eventDto.setTimestamp(event.getDate());
            return serialize(eventDto);
        } catch (BusinessException ex) {
            LOG.info(ex.getMessage());
            throw new HTTPException(Response.Status.CONFLICT.getStatusCode());
        }
    }

}
