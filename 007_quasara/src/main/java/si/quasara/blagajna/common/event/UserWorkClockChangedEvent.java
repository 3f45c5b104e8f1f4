/*
 * Global event for a user's work-clock change: the constructor puts the user and the work-log
 * event type into one data object, and getData returns that object.
 */
package si.quasara.blagajna.common.event;

import si.quasara.blagajna.common.GlobalEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEventType;

public class UserWorkClockChangedEvent implements GlobalEvent<UserWorkClockChangedEventData> {
    private UserWorkClockChangedEventData data;

    public UserWorkClockChangedEvent(User user, WorkLogEventType type) {
        this.data = new UserWorkClockChangedEventData(user, type);
    }

    @Override
    public UserWorkClockChangedEventData getData() {
        return data;
    }
}
