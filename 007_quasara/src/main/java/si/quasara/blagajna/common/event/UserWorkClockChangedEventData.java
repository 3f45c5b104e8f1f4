/*
 * Serializable pair of a user and a work-log event type, set once in the constructor with no
 * setters, used as the payload of the work-clock global event.
 */
package si.quasara.blagajna.common.event;

import java.io.Serializable;

import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEventType;

public class UserWorkClockChangedEventData implements Serializable {
    private User user;
    private WorkLogEventType type;

    public UserWorkClockChangedEventData(User user, WorkLogEventType type) {
        this.user = user;
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public WorkLogEventType getType() {
        return type;
    }
}
