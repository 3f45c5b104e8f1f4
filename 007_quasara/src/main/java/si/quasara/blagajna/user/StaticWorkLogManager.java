/*
 * Keeps an in-memory set of the users who count as clocked in for the current organization unit,
 * so checks such as UserBusinessLogic.checkUserClockedIn can answer without a database query. The
 * set changes in two ways: a full reload from WorkLogEntryDAO through refresh, and single-user
 * updates driven by the last work-log event type. Local changes arrive as GlobalEvents, and
 * changes from other senders arrive through BroadcastingSystem. The first getInstance call
 * registers both listeners, but the constructor loads no data, so the set stays empty until
 * refresh runs or events arrive.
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
     * Membership depends on User equality, because users are added as Hibernate references
     * obtained with session.load.
     */
    private Set<User> clockedInUsers = new HashSet<User>();
    private static StaticWorkLogManager instance;

    /**
     * Creating the instance also registers it with both event systems.
     */
    public static StaticWorkLogManager getInstance() {
        if (instance == null) {
            instance = new StaticWorkLogManager();
        }

        return instance;
    }

    private StaticWorkLogManager() {
        GlobalEvents.addListener(this);
        BroadcastingSystem.getInstance().addListener(this);
    }

    private void initializeData(Session session) {
        // Cleared first so that users no longer clocked in drop out of the reloaded set.
        clockedInUsers.clear();

        for (IdNameSummary idName : WorkLogEntryDAO.getInstance(session).findAllClockedInUsersInOrgUnit(Party.currentOrganizationUnit())) {
            clockedInUsers.add(
                    (User)session.load(
                        User.class, idName.getId()));
        }
    }

    public boolean isClockedIn(User user) {
        return clockedInUsers.contains(user);
    }

    /**
     * Returns at once and reloads on a new thread with its own session, which is closed even if
     * the query throws; until that thread finishes, isClockedIn still reports the old contents.
     */
    public void refresh() {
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

    public void eventReceived(BroadcastEvent event) {
        // Ignores events this instance sent itself, because UserBusinessLogic fires the matching
        // GlobalEvent locally before broadcasting, and eventFired has already applied it.
        if (event.isMine()) {
            return;
        }

        if (event.getType() == BroadcastEventType.WORK_CLOCK_EVENT_CREATED) {
            // The payload is the id of the user whose clock changed; a null id falls through to a
            // full reload.
            Long userId = (Long)event.getData();
            if (userId != null) {
                // refresh only single user
                Session session = HibernateUtils.createSession();
                try {
                    // Reloads the user's latest saved event and applies its type, just as a local
                    // change would be applied.
                    WorkLogEvent lastWorkLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent((User)session.load(User.class, userId));
                    refreshUser(lastWorkLogEvent.getType(), lastWorkLogEvent.getUser());
                } finally {
                    session.close();
                }
            } else {
                // refresh all users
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
        // Any type other than CLOCK_OUT keeps the user in the set; for example, LUNCH_BEGIN still
        // counts as clocked in.
        if (workLogEventType != WorkLogEventType.CLOCK_OUT) {
            clockedInUsers.add(user);
        } else {
            clockedInUsers.remove(user);
        }
    }
}
