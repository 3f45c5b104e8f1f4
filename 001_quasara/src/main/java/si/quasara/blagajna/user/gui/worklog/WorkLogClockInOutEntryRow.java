package si.quasara.blagajna.user.gui.worklog;

import java.util.Date;

/**
 * One clock-in/clock-out pair of a user. Either time may be null when its pair is incomplete.
 */
public class WorkLogClockInOutEntryRow {

    private final String userName;
    private final Date clockIn;
    private final Date clockOut;

    public WorkLogClockInOutEntryRow(String userName, Date clockIn, Date clockOut) {
        this.userName = userName;
        this.clockIn = clockIn;
        this.clockOut = clockOut;
    }

    public String getUserName() {
        return userName;
    }

    public Date getClockIn() {
        return clockIn;
    }

    public Date getClockOut() {
        return clockOut;
    }
}
