/*
 * Returns the type and timestamp of the current user's most recent work-log event, or answers 404
 * when no such event is found.
 */
package si.quasara.timeandattendance.handlers;

import javax.ws.rs.core.Response;
import javax.xml.ws.http.HTTPException;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.timeandattendance.dto.Event;
import si.quasara.timeandattendance.dto.EventType;

public class GetLastEventHandler extends AbstractHandler<Void, Event> {

    /**
     * This field hides the inherited LOG, so messages from this class are logged under its own
     * name.
     */
    private final static Logger LOG = Logger.getLogger(GetLastEventHandler.class);

    public GetLastEventHandler(Session session) {
        super(session, null, Void.class, Event.class);
    }

    @Override
    public String handle() {
        WorkLogEvent lastEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(User.currentUser());
        if (lastEvent == null) {
            LOG.info("Last work log event not found for user " + User.currentUser().getUsername());
            throw new HTTPException(Response.Status.NOT_FOUND.getStatusCode());
        }
        Event event = new Event();
        // The type is mapped by constant name, so a WorkLogEvent type with no same-named EventType
        // makes valueOf throw IllegalArgumentException.
        event.setType(EventType.valueOf(lastEvent.getType().name()));
        event.setTimestamp(lastEvent.getDate());
        return serialize(event);
    }

}
