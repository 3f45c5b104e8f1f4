/*
 * Holds the criteria for searching work-log events: a date interval kept by
 * DateIntervalSearchData, plus selected event types, selected workstations, a user and a username.
 * Values come only from the constructor, and the getters return the stored lists themselves, so
 * changing a returned list changes the criteria.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.gui.masterdetail.DateIntervalSearchData;

@SuppressWarnings("ReturnOfCollectionOrArrayField")
public class WorkLogEventSearchData extends DateIntervalSearchData
{
    private List<WorkLogEventType> selectedWorkLogEventTypes;

    private List<Workstation> selectedWorkstations;

    private User user;

    private String username;

    /**
     * Leaves both dates, the user and the username null, but starts both lists empty rather than
     * null so callers can add to or iterate them without a null check.
     */
    public WorkLogEventSearchData()
    {
        this(null, null, new ArrayList<WorkLogEventType>(), null, null, new ArrayList<Workstation>());
    }

    /**
     * Both lists are stored as given, not copied.
     */
    public WorkLogEventSearchData(final Date fromDate, final Date toDate, final List<WorkLogEventType> selectedWorkLogEventTypes, final User user, final String username, final List<Workstation> selectedWorkstations)
    {
        super(fromDate, toDate);
        this.selectedWorkLogEventTypes = selectedWorkLogEventTypes;
        this.user = user;
        this.username = username;
        this.selectedWorkstations = selectedWorkstations;
    }

    public User getUser()
    {
        return user;
    }

    public List<WorkLogEventType> getSelectedWorkLogEventTypes()
    {
        return selectedWorkLogEventTypes;
    }

    public List<Workstation> getSelectedWorkstations()
    {
        return selectedWorkstations;
    }

    public String getUsername()
    {
        return username;
    }
}
