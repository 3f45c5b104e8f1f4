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
 * Broadcasting system is a way for communicating between processes running on different workstations
 * basically polling the database for inserted BroadcastEvent entities and notifying listeners about
 * these.
 * <p>To use this system, it needs to be started by calling {@link #start()} method. After that,
 * you can send messages by calling {@link #sendEvent(si.quasara.blagajna.common.data.BroadcastEventType, java.io.Serializable)}
 * and add listeners which get notified with messages with
 * {@link #addListener(si.quasara.blagajna.common.util.broadcast.BroadcastListener)}.
 */
public class BroadcastingSystem {

    public static final Logger LOG = Logger.getLogger(BroadcastingSystem.class);

    /**
     * The SlowPolling system property is parsed with Boolean.valueOf. Only "true" in any case
     * selects one hour (60*60*1000 = 3,600,000 ms). Absent or any other value gives 2,000 ms.
     */
    private static final long POLL_INTERVAL = Boolean.valueOf(System.getProperty("SlowPolling"))? 60*60*1000: 2*1000;

    /**
     * The unique instance of this class in the currently running JVM.
     */
    private static BroadcastingSystem instance = new BroadcastingSystem();

    private boolean sendingEnabled = true;
    private final Set<BroadcastListener> listeners = new HashSet<BroadcastListener>();
    private final PollingThread pollingThread = new PollingThread();
    /**
     * Highest event id already delivered in this JVM. The polling thread writes it at startup, and
     * the EDT writes it inside invokeAndWait while the polling thread is blocked.
     */
    private long lastReadEventId;

    /**
     * Starts the thread that polls the database for broadcast events.
     * <p>This method should be called before any communication with {@link #sendEvent(si.quasara.blagajna.common.data.BroadcastEventType, java.io.Serializable)}
     * method and before adding any broadcast listeners by
     * {@link #addListener(si.quasara.blagajna.common.util.broadcast.BroadcastListener)}.
     * @throws IllegalStateException if the system is already
     *      started
     */
    public synchronized void start() {
        // isStarted stays true once the thread has left NEW, even after stop(). So start() also
        // throws after a stop.
        if (isStarted()) {
            throw new IllegalStateException("BroadcastingSystem is already started!");
        }
        pollingThread.start();
        // Blocks until the polling thread has read the current max id. Events inserted before that
        // point are never delivered here. The 50 ms timeout means a notifyAll sent before this
        // wait begins only costs one interval. Interrupts are ignored and the loop continues.
        while (!pollingThread.isPollingForEvents()) {
            try {
                synchronized (pollingThread) {
                    pollingThread.wait(50);
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Stops the polling thread.
     * <p>This method should be called after any communication with {@link #sendEvent(si.quasara.blagajna.common.data.BroadcastEventType, java.io.Serializable)}
     * method and after removing any broadcast listeners with
     * {@link #removeListener(si.quasara.blagajna.common.util.broadcast.BroadcastListener)}.
     * @throws IllegalStateException if the system is
     *      not started
     */
    public void stop() {
        checkStarted();
        // Returns without waiting for the thread to finish. A poll already in progress still
        // completes.
        pollingThread.stopRunning();
    }

    private void checkStarted() {
        if (!isStarted()) {
            throw new IllegalStateException("BroadcastingSystem is not started!");
        }
    }

    /**
     * Adds a broadcast listener.
     * <p>Broadcast listeners are notified of events that occur while they are registered.
     * Actually the {@link BroadcastListener#eventReceived(si.quasara.blagajna.common.data.BroadcastEvent)}
     * method is called whenever new event appears in database.
     * @param listener the listener to add
     * @throws NullPointerException if {@code listener} is {@code null}.
     */
    public void addListener(BroadcastListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener should not be null!");
        }
        // The listener set is guarded by its own monitor, which is the same one the polling thread
        // holds while notifying. Adding a listener that is already registered has no effect. Above
        // 10 listeners the add still succeeds and only a warning is logged.
        synchronized (listeners) {
            listeners.add(listener);
            if (listeners.size() > 10) {
                LOG.warn("Unusually large number of broadcast listeners: " + listeners.size());
            }
        }
    }

    /**
     * Removes a broadcast listener.
     * <p>You should remove listeners that no longer need to listen for broadcast events by
     * using this method.
     * @param listener the listener to remove
     */
    public void removeListener(BroadcastListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Checks whether the BroadcastingSystem is started.
     * <p>It can be started with {@link #start()} method and stopped with {@link #stop()} method.
     * @return {@code true} if this BroadcastingSystem is started, {@code false} otherwise
     */
    public boolean isStarted() {
        // A thread never returns to NEW, so this is never false again after start().
        return pollingThread.getState() != Thread.State.NEW;
    }

    /**
     * Checks whether the sending is enabled.
     * <p>Sending is disabled by calling {@code setSendingEnabled(false)}.
     * @return {@code true} if sending is enabled, {@code false} otherwise
     */
    public boolean isSendingEnabled() {
        return sendingEnabled;
    }

    /**
     * Enables or disables sending.
     * @param sendingDisabled if {@code false}, additional calls to {@link #sendEvent(si.quasara.blagajna.common.data.BroadcastEventType, java.io.Serializable)}
     *      will have no effect. If {@code true}, sending will work normally
     */
    public void setSendingEnabled(boolean sendingDisabled) {
        this.sendingEnabled = sendingDisabled;
    }

    /**
     * Sends a broadcast event to all running workstations.
     * <p>The event will be received by all registered broadcast listeners in all JVMs that
     * use the same database.
     * @param type the type of event
     * @param data the data of broadcast event that must be <b>{@link Serializable}</b>
     * @throws HibernateException on database access error
     */
    public void sendEvent(BroadcastEventType type, Serializable data) {
        sendEvent(null, type, data);
    }

    /**
     * Sends a broadcast event to all running workstations.
     * <p>The event will be received by all registered broadcast listeners in all JVMs that
     * use the same database.
     * @param session hibernate session that should right now contain an opened transaction.
     *      <b>You have to commit the transaction</b>. If {@code null} is passed, this method will
     *      open the session, begin a transaction, add BroadcastEvent and commit the transaction
     * @param type the type of event
     * @param data the data of broadcast event that must be <b>{@link Serializable}</b>
     * @throws HibernateException on database access error
     * @see #sendEvent(si.quasara.blagajna.common.data.BroadcastEventType, java.io.Serializable)
     */
    public void sendEvent(Session session, BroadcastEventType type, Serializable data) {
        sendEvent(session, type, data, null);
    }

    /**
     * Sends a broadcast event on behalf of the given workstation.
     * @param workstation the workstation the event is sent from; if {@code null}, the current
     *      workstation is used
     */
    public void sendEvent(Session session, BroadcastEventType type, Serializable data,
            Workstation workstation) {
        sendEvent(session, type, data, workstation, null, false);
    }

    /**
     * Sends a broadcast event from the given workstation, or from the workstation with
     * {@code workstationCode} if {@code workstation} is {@code null}.
     * @param force if {@code true}, the event is sent even if the system is not started or
     *      sending is disabled
     */
    public void sendEvent(Session session, final BroadcastEventType type, Serializable data,
            Workstation workstation, String workstationCode, boolean force) {
        // The current workstation is used only when neither argument is given. A code alone is
        // resolved by the database lookup below.
        if (workstation == null && workstationCode == null) {
            workstation = Workstation.currentWorkstation();
        }
        // Without force, events are dropped without any error while the system is not started or
        // sending is disabled.
        if (force || (isStarted() && isSendingEnabled())) {
            // Only a session created here is committed, rolled back and closed. A caller's session
            // just receives the insert, and the caller's transaction stays open.
            boolean sessionIsMine = session == null;
            session = (sessionIsMine? HibernateUtils.createSession() : session);
            try {
                Transaction tx = (sessionIsMine? session.beginTransaction() : null);
                try {
                    long workstationId;
                    if (workstation == null) {
                        // Both statements use the session's JDBC connection, so they run in the
                        // session's transaction. An unknown code throws before anything is
                        // inserted.
                        PreparedStatement stat = session.connection().prepareStatement(
                                "SELECT id FROM workstations WHERE code=?");
                        try {
                            stat.setString(1, workstationCode);
                            ResultSet rset = stat.executeQuery();
                            if (!rset.next()) {
                                throw new RuntimeException("Cannot find workstation with code " +
                                        workstationCode);
                            }
                            workstationId = rset.getLong(1);
                        } finally {
                            stat.close();
                        }
                    } else {
                        workstationId = workstation.getId();
                        workstationCode = workstation.getCode();
                    }

                    // The id comes from broadcast_events_seq, and pollers deliver in id order. The
                    // row is written over plain JDBC, so no BroadcastEvent entity enters the
                    // session.
                    PreparedStatement ins = session.connection().prepareStatement(
                            "INSERT INTO broadcast_events (id, version, workstation_id, type, data, " +
                            "guid, timestamp)\n" +
                            "VALUES (nextval('broadcast_events_seq'), 0, ?, ?, ?, get_next_guid(), " +
                            "now())");
                    try {
                        ins.setLong(1, workstationId);
                        ins.setString(2, type.toString());
                        // Java serialization accepts null data. A non-serializable object anywhere in
                        // the graph throws NotSerializableException, which is an IOException and goes
                        // to the catch below.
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
                        // orphaned order lines are not deleted on this commit
                        MgTransaction.deleteOrphanedOrderLines = false;
                        try {
                            tx.commit();
                        } finally {
                            MgTransaction.deleteOrphanedOrderLines = true;
                        }
                    }
                } catch (SQLException ex) {
                    // A caller's transaction is left for the caller to roll back. The SQLException
                    // is wrapped so that only a HibernateException escapes.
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
            // With a caller's session this logs before the caller commits, so other workstations
            // cannot see the event yet.
            LOG.info("Sending broadcasting event, type=" + type +
                    ", data=" + data + ", from=" + workstationCode);
        }
    }

    /**
     * Removes old events from the database.
     */
    public static void removeOldEvents() {
        // The cutoff is 24 hours before this JVM's clock. It is compared with timestamps set by
        // the database's now().
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                session.createQuery("DELETE FROM BroadcastEvent WHERE timestamp < :timestamp")
                        .setParameter("timestamp", DateUtils.addHours(new Date(), -24))
                        .executeUpdate();
                tx.commit();
            } catch (HibernateException ex) {
                tx.rollback();
                throw ex;
            }
        } finally {
            session.close();
        }
    }

    public static BroadcastingSystem getInstance() {
        return instance;
    }

    private class PollingThread extends Thread {

        private final Object lock = new Object();
        private boolean shouldStop;
        private boolean pollingForEvents;

        public PollingThread() {
            super("BroadcastingSystem.PollingThread");
            // Daemon, so this thread never keeps the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // Starting at the current maximum skips events already in the table. An empty table
            // gives 0.
            lastReadEventId = findMaxEventId();
            pollingForEvents = true;
            // Wakes start(), which waits on this thread object.
            synchronized (this) {
                notifyAll();
            }
            while (!shouldStop) {
                pollForEvents();
                try {
                    synchronized (lock) {
                        // Waits on a separate lock so that stopRunning can cut the interval short.
                        // An interrupt just starts the next poll early.
                        lock.wait(POLL_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }

        public boolean isPollingForEvents() {
            return pollingForEvents;
        }

        private long findMaxEventId() {
            Session session = HibernateUtils.createSession();
            try {
                Query query = session.createQuery("SELECT max(id) FROM BroadcastEvent");
                Long maxId = (Long) query.uniqueResult();
                return (maxId == null? 0 : maxId);
            } finally {
                session.close();
            }
        }

        private void pollForEvents() {
            // With no listeners, nothing is read and lastReadEventId does not advance. Events sent
            // meanwhile are then delivered to the first listener added later.
            synchronized (this) {
                synchronized (listeners) {
                    if (listeners.isEmpty()) {
                        return;
                    }
                }

                try {
                    Session session = HibernateUtils.createSession();
                    try {
                        Transaction tx = session.beginTransaction();
                        try {
                            // Only ids above the last delivered one are read, in ascending order,
                            // so listeners see events in sequence order.
                            final List<BroadcastEvent> events = session.createCriteria(BroadcastEvent.class)
                                    .add(Restrictions.gt("id", lastReadEventId))
                                    .addOrder(Order.asc("id")).list();
                            if (!events.isEmpty()) {
                                try {
                                    // Runs the listeners on the Swing event dispatching thread.
                                    // The polling thread blocks until every event in the batch has
                                    // been handled.
                                    EventQueue.invokeAndWait(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (Iterator<BroadcastEvent> iterator = events.iterator(); iterator.hasNext();) {
                                                BroadcastEvent event = iterator.next();
                                                LOG.info("Received event " + event);
                                                // The monitor is reentrant, so a listener can add or
                                                // remove itself here. Other threads block until
                                                // delivery finishes.
                                                synchronized (listeners) {
                                                    // we must make a copy of listeners,
                                                    // because when a listener is notified,
                                                    // it may decide to remove itself
                                                    ArrayList<BroadcastListener> listenersCopy =
                                                            new ArrayList<BroadcastListener>(listeners);
                                                    for (BroadcastListener listener : listenersCopy) {
                                                        try {
                                                            listener.eventReceived(event);
                                                        } catch (RuntimeException ex) {
                                                            LOG.warn("Error in broadcast listener " + listener, ex);
                                                        }
                                                    }
                                                }
                                                // The id advances only after the last event of the
                                                // batch has been delivered. A listener that throws
                                                // is logged and the other listeners still receive
                                                // the event.
                                                if (!iterator.hasNext()) {
                                                    // remember the last delivered event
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
                            // The transaction only reads, so it is committed even when delivery
                            // failed.
                            tx.commit();
                        }
                    } finally {
                        session.close();
                    }
                } catch (Exception ex) {
                    // Any failure is only logged. Polling resumes after the next interval.
                    LOG.warn("Error while polling broadcasting events", ex);
                }
            }
        }

        public void stopRunning() {
            // Set before the notify, so the woken thread sees it at the loop check.
            shouldStop = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
