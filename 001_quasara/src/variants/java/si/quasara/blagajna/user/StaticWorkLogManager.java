/*
 * Keeps an in-memory set of the users currently clocked in at the current organization unit, so
 * isClockedIn can answer without a database query. refresh fills the set from the database on a
 * background thread. After that, two event sources registered in the constructor keep it current:
 * local UserWorkClockChangedEvent notifications and WORK_CLOCK_EVENT_CREATED broadcasts. Any event
 * type other than CLOCK_OUT marks the user as clocked in; CLOCK_OUT removes them.
 */
package si.quasara.blagajna.user;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.GlobalEvent;
import si.quasara.blagajna.common.GlobalEventListener;
import si.quasara.blagajna.common.GlobalEvents;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.event.UserWorkClockChangedEvent;
import si.quasara.blagajna.common.event.UserWorkClockChangedEventData;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.hibernate.HibernateUtils;

public class StaticWorkLogManager implements BroadcastListener, GlobalEventListener {
    /**
     * Written both by the background refresh thread and by event callbacks. contains depends on
     * User's equals and hashCode, because the entries are loaded through different sessions.
     */
    private Set<User> clockedInUsers = new HashSet<User>();
    private static StaticWorkLogManager instance;

    public static StaticWorkLogManager getInstance() {
        if (instance == null) {
            instance = new StaticWorkLogManager();
        }
        return instance;
    }

    /**
     * Creating the singleton registers it with both event systems; the set stays empty until
     * refresh runs.
     */
    private StaticWorkLogManager() {
        GlobalEvents.addListener(this);
        BroadcastingSystem.getInstance().addListener(this);
    }

    private void initializeData(Session session) {
        // Clearing first makes each reload replace the set instead of merging into it.
        clockedInUsers.clear();
        for (IdNameSummary idName : WorkLogEntryDAO.getInstance(session).findAllClockedInUsersInOrgUnit(Party.currentOrganizationUnit())) {
            clockedInUsers.add(
                    (User)session.load(User.class, idName.getId()));
        }
    }

    public boolean isClockedIn(User user) {
        return clockedInUsers.contains(user);
    }

    public void refresh() {
        // Returns at once, so isClockedIn may see the old or a partly rebuilt set until the thread
        // finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Session session = HibernateUtils.createSession();
                try {
                    initializeData(session);
                } finally {
                    session.close();
                }
            }
        }).start();
    }

    @Override
    public void eventReceived(BroadcastEvent event) {
        // Broadcasts flagged as this sender's own are ignored.
        if (event.isMine()) { return; }

        if (event.getType() == BroadcastEventType.WORK_CLOCK_EVENT_CREATED) {
            Long userId = (Long)event.getData();
            // A user id reloads only that user's latest event; a null payload triggers a full
            // asynchronous refresh.
            if (userId != null) {
                Session session = HibernateUtils.createSession();
                try {
                    User user = (User)session.load(User.class, userId);
                    WorkLogEvent lastWorkLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);
                    // The user's state follows the type of their most recent logged work event.
                    refreshUser(lastWorkLogEvent.getType(), lastWorkLogEvent.getUser());
                } finally {
                    session.close();
                }
            } else {
                refresh();
            }
        }
    }

    @Override
    public void eventFired(GlobalEvent event) {
        if (event instanceof UserWorkClockChangedEvent) {
            UserWorkClockChangedEventData data = ((UserWorkClockChangedEvent)event).getData();
            refreshUser(data.getType(), data.getUser());
        }
    }

    private void refreshUser(WorkLogEventType workLogEventType, User user) {
        // Every event type other than CLOCK_OUT counts as clocked in.
        if (workLogEventType != WorkLogEventType.CLOCK_OUT) {
            clockedInUsers.add(user);
        } else {
            clockedInUsers.remove(user);
        }
    }
}
