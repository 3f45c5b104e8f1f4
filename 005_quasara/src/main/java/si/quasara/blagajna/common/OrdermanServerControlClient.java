/*
 * Tracks whether the orderman process on a remote host is running by polling it through a process
 * manager client on a daemon timer, and sends it start, stop and restart requests. Every status
 * change goes through setStatus, which also switches the polling. A start or restart polls fast
 * after a short delay, reaching OK returns to normal polling, and stopping halts polling while a
 * 30-second timer later marks the server stopped. Listeners are told of each change on the Swing
 * event thread.
 */
package si.quasara.blagajna.common;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.processmanager.ProcessManagerClient;
import si.quasara.processmanager.ProcessManagerClientException;

/**
 * Manages the status of the orderman server. It periodically polls for status,
 * and it is also able to start, stop and restart the server.
 */
public class OrdermanServerControlClient {
	
	public static final Logger LOG = Logger.getLogger(OrdermanServerControlClient.class);
	
	public enum Status {UNKNOWN, STARTING, RESTARTING, CANNOT_CONTACT, OK, ERROR, STOPPING, STOPPED};
	
	private Timer restartTimer;
	
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Read from the timer thread, the Swing thread and callers without a lock, hence volatile;
	 * writes go through setStatus.
	 */
	private volatile Status status = Status.UNKNOWN;
	private volatile String statusMessage;
	private String url;
	private String ip;
	
	private static OrdermanServerControlClient instance;

	private Timer timer;
	
	/**
	 * All intervals are in milliseconds, as Timer.schedule expects.
	 */
	private static final long NORMAL_POLL_INTERVAL = 10000;

	private static final long DELAY_BEFORE_POLLING = 5000;
	
	private static final long RESTART_POLL_INTERVAL = 1000;

	/**
	 * 30 seconds.
	 */
	private static final long RESTART_WAIT_TIME = 30000;

	/**
	 * Polls at the normal interval starting at once; when no URL is configured, restartPolling
	 * returns without polling.
	 */
	public void start() {
		url = OrganizationUnitSettings.getInstance().getOrdermanServerUrl();
		if (url != null) {
			ip = getIpFromURL(url);
		}
		restartPolling(NORMAL_POLL_INTERVAL, 0);
	}

	/**
	 * Replaces any running poll timer with a new one, so only one poll schedule is active; the
	 * lock on this object keeps the cancel and the replacement together.
	 */
	private synchronized void restartPolling(long pollInterval, long delayBeforePolling) {
		if (url == null) {
			return;
		}
		if (timer != null) {
			timer.cancel();
		}
		LOG.info("Poll interval: " + pollInterval);
		timer = new Timer("OrdermanServerPollThread", true);
		timer.schedule(new TimerTask() {
			
			@Override 
			public void run() {
				ProcessManagerClient client = new ProcessManagerClient(ip);
				try {
					LOG.debug("Checking orderman server status");
					client.connect();
					if (client.isRunning("orderman")) {
						setStatus(Status.OK, "");
					} else {
						setStatus(Status.STOPPED, "");
					}
				} catch (Exception e) {
					// During a restart a failed connection is expected, so it does not overwrite
					// RESTARTING; the lock keeps the check and the update together.
					synchronized (OrdermanServerControlClient.this) {
						if (!isRestarting()) {
							setStatus(Status.CANNOT_CONTACT, e.getMessage());
						}
					}
					return;
				} finally {
					client.close();
				}
			}
			
		}, delayBeforePolling, pollInterval);
	}

	private synchronized void stopPolling() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	private synchronized void setStatus(Status status, String statusMessage) {
		// Setting the same status again does nothing: no event and no change to polling.
		if (this.status == status) {
			return;
		}
		LOG.info("Setting status to " + status);
		// Reaching OK after a restart or start ends the fast polling and cancels the pending stop
		// timer, if any.
		if ((this.status == Status.RESTARTING || this.status == Status.STARTING) && status == Status.OK) {
			restartPolling(NORMAL_POLL_INTERVAL, 0);
			if (restartTimer != null) {
				restartTimer.cancel();
				restartTimer = null;
			}
		} else if (status == Status.RESTARTING || status == Status.STARTING) {
			restartPolling(RESTART_POLL_INTERVAL, DELAY_BEFORE_POLLING);
		} else if (status == Status.STOPPING || status == Status.STOPPED) {
			stopPolling();
		}
		this.status = status;
		this.statusMessage = statusMessage;
		// Listeners are notified later on the Swing event thread, so they can update components
		// directly.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				fireStatusChanged();
			}
		});
	}

	public void stop() {
	}
	
	public void restartServer() {
		// Requests are ignored while a restart or stop is already in progress.
		if (isRestarting() || isStopping()) {
			return;
		}
		LOG.debug("Restaring server");
		setStatus(Status.RESTARTING, "");
		if (ip != null) {
			ProcessManagerClient client = new ProcessManagerClient(ip);
			try {
				client.connect();
				client.restartProcess("orderman");
			} catch (ProcessManagerClientException e) {
				setStatus(Status.CANNOT_CONTACT, e.getMessage());
			} finally {
				client.close();
			}
		}
	}
	
	public void stopServer() {
		if (isRestarting() || isStopping()) {
			return;
		}
		setStatus(Status.STOPPING, "");
		ProcessManagerClient client = new ProcessManagerClient(ip);
		try {
			client.connect();
			client.stopProcess("orderman");
		} catch (ProcessManagerClientException e) {
			setStatus(Status.CANNOT_CONTACT, e.getMessage());
			// Contact failed, so the polling that STOPPING halted is resumed.
			restartPolling(NORMAL_POLL_INTERVAL, 0);
		} finally {
			client.close();
		}
		synchronized (this) {
			// The server does not confirm the stop: if the status is still STOPPING after 30
			// seconds, it is set to STOPPED.
			restartTimer = new Timer("OrdermanServerStopTimer", true);
			restartTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					LOG.info("OrdermanServerStopTimer.run");
					synchronized (OrdermanServerControlClient.this) {
						if (isStopping()) {
							setStatus(Status.STOPPED, ""); // We can no longer know...
						}
					}
				}
			}, RESTART_WAIT_TIME);
		}
	}
	
	public void startServer() {
		ProcessManagerClient client = new ProcessManagerClient(ip);
		try {
			client.connect();
			client.startProcess("orderman");
		} catch (ProcessManagerClientException e) {
			setStatus(Status.CANNOT_CONTACT, e.getMessage());
		} finally {
			client.close();
		}
		// STARTING is set after the request whatever its outcome, so a failed contact is followed
		// by STARTING and fast polling.
		setStatus(Status.STARTING, "");
	}
	
	public boolean isRestarting() {
		return status == Status.RESTARTING;
	}
	
	public boolean isStopping() {
		return status == Status.STOPPING;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public void addListener(OrdermanServerControlClientListener listener) {
		listenerList.add(OrdermanServerControlClientListener.class, listener);
	}
	
	public void removeListener(OrdermanServerControlClientListener listener) {
		listenerList.remove(OrdermanServerControlClientListener.class, listener);
	}
	
	private void fireStatusChanged() {
		for (OrdermanServerControlClientListener listener : listenerList.getListeners(OrdermanServerControlClientListener.class)) {
			listener.statusChanged();
		}
	}
	
	/**
	 * Created on first call; polling starts only when orderman use is enabled and the configured
	 * URL yields a host.
	 */
	public static OrdermanServerControlClient getInstance() {
		if (instance == null) {
			instance = new OrdermanServerControlClient();
			String ordermanServerUrl = OrganizationUnitSettings.getInstance().getOrdermanServerUrl();
			if (GlobalSettings.getInstance().isUsingOrdermans() && ordermanServerUrl != null && ordermanServerUrl.length() > 0) {
				if (getIpFromURL(ordermanServerUrl) != null) {
					instance.start();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Removes protocol, port and other stuff from the URL, leaving just the IP address.
	 */
	private static String getIpFromURL(String url) {
		int pos1 = url.indexOf("//");
		if (pos1 >= 0) {
			int pos2 = url.indexOf(":", pos1);
			if (pos2 < 0) {
				pos2 = url.indexOf("/", pos1 + 2);
				if (pos2 < 0) {
					pos2 = url.length();
				}
			}
			if (pos2 > pos1 + 2) {
				return url.substring(pos1 + 2, pos2);
			} else {
				return null;
			}
		} else {
			return url;
		}
	}
	
}
