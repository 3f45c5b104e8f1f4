/*
 * Keeps a process-wide registry of MgSession instances so they can be found, counted, logged and
 * closed together. Sessions enter through registerSession and leave through removeSession, and
 * every access to the set synchronizes on the set itself. The static settings control when
 * registering logs a warning and which sessions then have their creation stacks logged.
 */
package si.quasara.common.hibernate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.common.collection.WeakHashSet;

public class HibernateSessionManager {

	public static final Logger LOG = Logger.getLogger(HibernateSessionManager.class);

	private static int sessionNumberWarnLimit = 100;
	private static boolean logSessionCreationStacktraces = false;
	private static int logSessionCreationStacktraceAgeMinimum = 1;

	private static final Set<MgSession> sessions = new WeakHashSet<MgSession>();

	public static int getSessionNumberWarnLimit() {
		return sessionNumberWarnLimit;
	}

	public static void setSessionNumberWarnLimit(int sessionNumberWarnLimit) {
		HibernateSessionManager.sessionNumberWarnLimit = sessionNumberWarnLimit;
	}

	public static boolean isLogSessionCreationStacktraces() {
		return logSessionCreationStacktraces;
	}

	public static void setLogSessionCreationStacktraces(boolean logSessionCreationStacktraces) {
		HibernateSessionManager.logSessionCreationStacktraces = logSessionCreationStacktraces;
	}

	public static int getLogSessionCreationStacktraceAgeMinimum() {
		return logSessionCreationStacktraceAgeMinimum;
	}

	public static void setLogSessionCreationStacktraceAgeMinimum(int logSessionCreationStacktraceAgeMinimum) {
		HibernateSessionManager.logSessionCreationStacktraceAgeMinimum = logSessionCreationStacktraceAgeMinimum;
	}

	public static void closeSessions() {
		synchronized (sessions) {
			// A copy: closing a session may open and register another one.
			Iterator iterator = new ArrayList<MgSession>(sessions).iterator();
			while (iterator.hasNext()) {
				org.hibernate.Session session = (org.hibernate.Session) iterator.next();
				if (session.isOpen()) {
					session.close();
				}
			}
			// The set is emptied after the loop, which also drops any session that registered
			// while the others were being closed.
			sessions.clear();
		}
	}

	public static void registerSession(MgSession mgSession) {
		synchronized (sessions) {
			sessions.add(mgSession);
			// The warning repeats on every registration while the count stays above the limit;
			// with the default of 100, the 101st registration and each one after it log.
			if (sessions.size() > sessionNumberWarnLimit) {
				LOG.warn("Number of sessions: " + sessions.size());
				if (logSessionCreationStacktraces) {
					// log creation stacks of sessions older than the configured age in minutes
					for (MgSession sess : sessions) {
						// The age threshold is in milliseconds: with the default of one minute,
						// only sessions started more than 60000 ms ago have their stacks logged.
						if (sess.getStartTime() < System.currentTimeMillis() - logSessionCreationStacktraceAgeMinimum * 60 * 1000) {
							LOG.info("MgSession stacktrace: " + getSessionCreationStackTrace(sess));
						}
					}
				}
			}
		}
	}

	/**
	 * Turns the throwable captured when the session was created into a string, in printStackTrace
	 * format.
	 */
	public static String getSessionCreationStackTrace(MgSession session) {
		StringWriter stringWriter = new StringWriter();
		session.getCreationStack().printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.getBuffer().toString();
	}

	/**
	 * Returns true only for an MgSession that was found in the registry; other Session types are
	 * never registered here and yield false.
	 */
	public static boolean removeSession(Session session) {
		if (session instanceof MgSession) {
			MgSession mgSession = (MgSession) session;
			synchronized (sessions) {
				return sessions.remove(mgSession);
			}
		}
		return false;
	}

	/**
	 * Returns the first open registered session whose persistence context holds the entity, in the
	 * set's iteration order, or null when none does.
	 */
	public static Session getSession(Object entity) {
		synchronized (sessions) {
			Iterator iterator = sessions.iterator();
			while (iterator.hasNext()) {
				Session session = (Session) (MgSession) iterator.next();
				if (session.isOpen()) {
					if (session.contains(entity)) {
						return session;
					}
				}
			}
			return null;
		}
	}

	public static void dumpStackTraces() {
		synchronized (sessions) {
			LOG.info("");
			LOG.info("");
			LOG.info("");
			LOG.info("OPEN SESSIONS: " + sessions.size());
			LOG.info("-----------------------------------------------------------------------------------------");
			System.out.flush();
			for (MgSession session : sessions) {
				LOG.info(session.getName() + "   " + (session.getTransaction() == null ? "" : (session.getTransaction().isActive() ? "TX ACTIVE" : "tx not active")));
				LOG.info("Session creation stack", session.getCreationStack());
				LOG.info("-----------------------------------------------------------------------------------------");
				LOG.info("");
			}
			LOG.info("");
			LOG.info("");
			LOG.info("");
			LOG.info("");
			LOG.info("");
		}
	}

	/**
	 * Counts registered sessions, not only open ones: a closed session stays counted until it is
	 * removed or closeSessions runs.
	 */
	public static int getNumberOfOpenSessions() {
		synchronized (sessions) {
			return sessions.size();
		}
	}

}
