package si.quasara.blagajna.common.util.broadcast;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.GenericJDBCException;

import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.MgTransaction;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ExceptionUtils;

/**
 * System for broadcasting of events between points of sale (across all the POS instances, through the central database
 * server). Events are polled in a separate thread and delivered on the AWT event dispatch thread.<br>
 * <br>
 * For sending new event, call method
 * {@link #sendEvent(si.quasara.blagajna.common.data.BroadcastEventType, java.io.Serializable)}, or variant with
 * explicit session.<br>
 * <br>
 * To receive events, implement the {@link BroadcastListener} interface
 */
public class BroadcastingSystem
{

    // ------------------------------------------
    // Statics
    // ------------------------------------------

    public static final Logger LOG = Logger.getLogger(BroadcastingSystem.class);

    /**
     * How often do we poll for new events - in miliseconds. Configurable via system property 'SlowPolling', set to true
     * to poll only once per hour. Otherwise, polling happens every 2 seconds.
     */
    private static final long POLL_INTERVAL = Boolean.valueOf(System.getProperty("SlowPolling")) ? 60 * 60000 : 2000;

    /**
     * Eager singleton created when the class loads; getInstance always returns this one object,
     * and its polling thread starts only when start() is called.
     */
    private static BroadcastingSystem instance = new BroadcastingSystem();


    // ------------------------------------------
    // Attributes
    // ------------------------------------------

    private boolean sendingEnabled = true;

    private final Set<BroadcastListener> listeners = new HashSet<BroadcastListener>();

    private final PollingThread pollingThread = new PollingThread();

    /**
     * Only events with an id greater than this are delivered. It is set by the polling thread
     * before polling begins, and afterwards on the event dispatch thread after each delivered
     * batch.
     */
    private long lastReadEventId;


    // ------------------------------------------
    // Constructors, initialization & destruction
    // ------------------------------------------

    /**
     * Starts the broadcasting system.<br>
     * <br>
     * Waits for the polling thread to launch.
     */
    public synchronized void start()
    {
        // A Thread cannot be started twice, and isStarted stays true after stop(), so start() can
        // succeed only once per instance.
        if (isStarted()) {
            throw new IllegalStateException("BroadcastingSystem is already started!");
        }
        // The wait below ends only after run() has read the current maximum event id, so any event
        // sent after start() returns gets a greater id and is delivered.
        pollingThread.start();
        // wait for the polling thread to launch, so that we are guaranteed to receive all events...
        while (!pollingThread.isPollingForEvents()) {
            try {
                synchronized (pollingThread) {
                    // The timed wait bounds each check to 50 ms even if the notifyAll in run() is
                    // missed. An interrupt only repeats the check.
                    pollingThread.wait(50);
                }
            } catch (InterruptedException expected) {
                // nothing needed
            }
        }
    }

    public void stop()
    {
        // Only sets the stop flag and wakes the thread; it does not wait for the thread to finish
        // a poll already running.
        checkStarted();
        pollingThread.stopRunning();
    }

    /**
     * Throws {@link IllegalStateException} if not started.
     * 
     */
    private void checkStarted()
    {
        if (!isStarted()) {
            throw new IllegalStateException("BroadcastingSystem is not started!");
        }
    }

    /**
     * Registers the given listener.
     * 
     * @param listener
     *            listener to register.
     */
    public void addListener(BroadcastListener listener)
    {
        if (listener == null) {
            throw new NullPointerException("listener should not be null!");
        }
        synchronized (listeners) {
            listeners.add(listener);
            // The listener is still added above ten; the count is only logged. Adding the same
            // listener twice keeps a single entry.
            if (listeners.size() > 10) {
                LOG.warn("Unusually large number of broadcast listeners: " + listeners.size());
            }
        }
    }

    /**
     * Removes the given listener.
     * 
     * @param listener
     *            listener to remove.
     */
    public void removeListener(BroadcastListener listener)
    {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Is the broadcasting system started?.
     * 
     * @return true, if yes, false otherwise.
     */
    public boolean isStarted()
    {
        // A thread leaves NEW only once started, so a stopped system still counts as started.
        return pollingThread.getState() != Thread.State.NEW;
    }

    /**
     * @return the sendingEnabled
     */
    public boolean isSendingEnabled()
    {
        return sendingEnabled;
    }

    /**
     * @param sendingDisabled
     *            the sendingEnabled to set
     */
    public void setSendingEnabled(boolean sendingDisabled)
    {
        this.sendingEnabled = sendingDisabled;
    }

    /**
     * Dispatches broadcast event with the given type and data.
     * 
     * @param type
     *            type of the event to broadcast.
     * @param data
     *            data to send with the event - should be a serializable object.
     */
    public void sendEvent(BroadcastEventType type, Serializable data)
    {
        sendEvent(null, type, data);
    }

    /**
     * Dispatches broadcast event with the given type and data.
     * 
     * @param type
     *            type of the event to broadcast.
     * @param data
     *            data to send with the event - should be a serializable object.
     */
    public void sendEvent(Session session, BroadcastEventType type, Serializable data)
    {
        sendEvent(session, type, data, null);
    }

    /**
     * Dispatches broadcast event with the given type and data.
     * 
     * @param session
     *            session to use for this
     * @param type
     *            type of the event to broadcast.
     * @param data
     *            data to send with the event - should be a serializable object.
     * @param workstation
     *            workstation to send from
     */
    public void sendEvent(Session session, BroadcastEventType type, Serializable data, Workstation workstation)
    {
        sendEvent(session, type, data, workstation, null, false);
    }

    /**
     * Dispatches broadcast event with the given type and data.
     * 
     * @param session
     *            session to use for this
     * @param type
     *            type of the event to broadcast.
     * @param data
     *            data to send with the event - should be a serializable object.
     * @param workstation
     *            workstation to send from - if not null, given workstationCode is not taken into account
     * @param workstationCode
     *            workstation code to send from - only taken into account if workstation is null
     * @param force
     *            if is true, we send event even though isStarted() && isSendingEnabled() may be false
     */
    public void sendEvent(Session session, BroadcastEventType type, Serializable data, Workstation workstation,
        String workstationCode, boolean force)
    {
        // The current workstation is used only when neither a workstation nor a code is given. A
        // given workstation takes precedence over the code.
        if (workstation == null && workstationCode == null) {
            workstation = Workstation.currentWorkstation();
        }
        // With force the event is written even before start() or while sending is disabled.
        if (!force && (!isStarted() || !isSendingEnabled())) {
            // do nothing - sending is not usable...
            return;
        }
        // With no session given, a session and transaction are opened, committed and closed here.
        // A caller's session gets no begin or commit, so the insert becomes visible only when the
        // caller commits.
        boolean sessionIsMine = session == null;
        session = sessionIsMine ? HibernateUtils.createSession() : session;
        try {
            Transaction tx = sessionIsMine ? session.beginTransaction() : null;
            try {
                long workstationId;
                // A code with no matching row fails the send with a RuntimeException.
                if (workstation == null) {
                    PreparedStatement stat = session.connection()
                            .prepareStatement("SELECT id FROM workstations WHERE code=?");
                    try {
                        stat.setString(1, workstationCode);
                        ResultSet rset = stat.executeQuery();
                        try {
                            if (rset.next()) {
                                workstationId = rset.getLong(1);
                            } else {
                                throw new RuntimeException("Cannot find workstation with code " + workstationCode);
                            }
                        } finally {
                            rset.close();
                        }
                    } finally {
                        stat.close();
                    }
                } else {
                    workstationId = workstation.getId();
                    workstationCode = workstation.getCode();
                }
                // The id comes from the database sequence, and the guid and timestamp from
                // database functions. Ids therefore increase, which the polling thread relies on
                // to find new events.
                PreparedStatement ins = session
                        .connection()
                        .prepareStatement(
                            "INSERT INTO broadcast_events (id, version, workstation_id, type, data, guid, timestamp)\n"
                                    + "VALUES (nextval('broadcast_events_seq'), 0, ?, ?, ?, get_next_guid(), now())");
                try {
                    ins.setLong(1, workstationId);
                    ins.setString(2, type.toString());
                    // Data is stored with Java serialization, so receivers need the same classes on
                    // their classpath. Null data is stored as a serialized null.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                    objectOutputStream.writeObject(data);
                    objectOutputStream.close();
                    ins.setBytes(3, byteArrayOutputStream.toByteArray());
                    ins.executeUpdate();
                } finally {
                    ins.close();
                }
                if (sessionIsMine) {
                    // The static flag is switched off only around this commit and set back to true
                    // after it.
                    MgTransaction.deleteOrphanedOrderLines = false;
                    try {
                        tx.commit();
                    } finally {
                        MgTransaction.deleteOrphanedOrderLines = true;
                    }
                }
            } catch (SQLException ex) {
                if (sessionIsMine) {
                    tx.rollback();
                }
                throw new GenericJDBCException("Cannot insert BroadcastEvent.", ex);
            } catch (IOException e) {
                if (sessionIsMine) {
                    tx.rollback();
                }
                throw new RuntimeException("Cannot serialize object " + data, e);
            }
        } finally {
            if (sessionIsMine) {
                session.close();
            }
        }
        // Logged only after a successful insert. With a caller's session it may not be committed
        // yet.
        LOG.info("Sending broadcasting event, type=" + type + ", data=" + data + ", from=" + workstationCode);
    }

    /**
     * Removes broadcast events that are older than 24 hours. Should be called regularly to remove old data.
     */
    public static void removeOldEvents()
    {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery("DELETE FROM BroadcastEvent WHERE timestamp < :timestamp")
                        .setParameter("timestamp", DateUtils.addHours(new Date(), -24)).executeUpdate();
                tx.commit();
            } catch (HibernateException ex) {
                tx.rollback();
                throw ex;
            }
        } finally {
            session.close();
        }
    }

    // ------------------------------------------
    // Getters and setters
    // ------------------------------------------

    public static BroadcastingSystem getInstance()
    {
        return instance;
    }


    // ------------------------------------------
    // Nested classes
    // ------------------------------------------

    /**
     * Polling thread
     */
    private class PollingThread extends Thread
    {

        private final Object lock = new Object();

        private boolean shouldStop;

        private boolean pollingForEvents;


        /**
         * Constructor.
         */
        public PollingThread()
        {
            super("BroadcastingSystem.PollingThread");
            // Daemon, so the polling thread does not keep the JVM alive.
            setDaemon(true);
        }

        /**
         * Polls for events in the database in regular intervals.
         */
        @Override
        public void run()
        {
            // Starting from the current maximum means events stored before start() are never
            // delivered here.
            lastReadEventId = findMaxEventId();
            // signal we can receive events:
            pollingForEvents = true;
            // Wakes start(), which waits on this thread object.
            synchronized (this) {
                notifyAll();
            }
            while (!shouldStop) {
                pollForEvents();
                try {
                    synchronized (lock) {
                        // Waiting on lock lets stopRunning() end the wait early. The interval is
                        // 2000 ms, or 3,600,000 ms with SlowPolling=true.
                        lock.wait(POLL_INTERVAL);
                    }
                } catch (InterruptedException expected) {
                    // nothing needed
                }
            }
        }

        public boolean isPollingForEvents()
        {
            return pollingForEvents;
        }

        /**
         * Finds maximum event ID in the 'broadcast_events' table.
         * 
         * @return max ID, or zero, if no events found.
         */
        private long findMaxEventId()
        {
            Session session = HibernateUtils.createSession();
            try {
                Query query = session.createQuery("SELECT max(id) FROM BroadcastEvent");
                Long maxId = (Long) query.uniqueResult();
                // An empty table yields null, taken as 0, so every later event with an id above 0
                // is delivered.
                return maxId == null ? 0 : maxId;
            } finally {
                session.close();
            }
        }

        /**
         * Polls for events in the database.
         */
        private void pollForEvents()
        {
            synchronized (this) {
                // no listeners registered? avoid hibernate work with database
                synchronized (listeners) {
                    // Returning here leaves lastReadEventId unchanged. Events sent while no
                    // listener is registered are delivered at the first poll after one is added,
                    // unless removeOldEvents has deleted them.
                    if (listeners.isEmpty()) {
                        return;
                    }
                }
                // poll database for new events
                try {
                    Session session = HibernateUtils.createSession();
                    try {
                        Transaction tx = session.beginTransaction();
                        try {
                            // Only types that match a BroadcastEventType constant are fetched.
                            // Ascending id order delivers events in insertion order and makes the
                            // last one the highest id.
                            final List<BroadcastEvent> events = session.createCriteria(BroadcastEvent.class)
                                    .add(Restrictions.gt("id", lastReadEventId))
                                    .add(Restrictions.in("type", BroadcastEventType.values()))
                                    .addOrder(Order.asc("id")).list();
                            if (!events.isEmpty()) {
                                try {
                                    // Listeners run on the AWT event dispatch thread, and this
                                    // thread blocks until the whole batch has been handled.
                                    EventQueue.invokeAndWait(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            for (Iterator<BroadcastEvent> iterator = events.iterator(); iterator
                                                    .hasNext();) {
                                                BroadcastEvent event = iterator.next();
                                                LOG.info("Received event " + event);
                                                synchronized (listeners) {
                                                     // Listeners iterate over a copy, so a listener may
                                                     // add or remove listeners on this thread without
                                                     // disturbing delivery.
                                                     ArrayList<BroadcastListener> listenersCopy = new ArrayList<BroadcastListener>(listeners);
                                                    for (BroadcastListener listener : listenersCopy) {
                                                        try {
                                                            listener.eventReceived(event);
                                                        } catch (RuntimeException ex) {
                                                            LOG.warn("Error in broadcast listener " + listener, ex);
                                                        }
                                                    }
                                                }
                                                // The id advances only after the last event of the
                                                // batch. A listener that throws is logged and the
                                                // other listeners still receive the event.
                                                if (!iterator.hasNext()) {
                                                    // remembered for all listeners
                                                    lastReadEventId = event.getId();
                                                }
                                            }
                                        }
                                    });
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                } catch (InvocationTargetException e) {
                                    throw ExceptionUtils.unwrapInvocationTargetException(e);
                                }
                            }
                        } finally {
                            // Committed even when delivery fails; the transaction only reads.
                            tx.commit();
                        }
                    } finally {
                        session.close();
                    }
                } catch (Exception ex) {
                    LOG.warn("Error while polling broadcasting events", ex);
                }
            }
        }

        /**
         * Stops polling.
         */
        public void stopRunning()
        {
            // Checked before each poll, so the thread ends after finishing a poll already in
            // progress.
            shouldStop = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

    }

}
