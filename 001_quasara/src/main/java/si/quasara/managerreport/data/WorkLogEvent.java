/*
 * A single clock event for one user, written to JSON from its private fields; the constructor
 * stores user, type and date as given, and nothing here pairs clock-ins with clock-outs.
 */
package si.quasara.managerreport.data;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A user's clock in or clock out.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class WorkLogEvent {

    private final String user;
    private final WorkLogEventType type;
    private final Date date;

    public WorkLogEvent(String user, WorkLogEventType type, Date date) {
        this.user = user;
        this.type = type;
        this.date = date;
    }
}
