/*
 * Polls the infra service on three daemon timers, one each for incident, message and management
 * events, and passes each fetched list to its matching handler singleton. start may be called only
 * once; a second call throws IllegalStateException. Every timer first runs after five seconds and
 * then repeats at its own period of 5, 10 or 30 minutes. Each task catches every exception, so one
 * failed fetch is logged and polling carries on.
 */
package si.quasara.blagajna.common.cashregister.inframanagement;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.inframanagement.handler.IncidentEventsHandler;
import si.quasara.blagajna.common.cashregister.inframanagement.handler.ManagementEventsHandler;
import si.quasara.blagajna.common.cashregister.inframanagement.handler.MessageEventsHandler;
import si.quasara.cloud.service.infra.ecr.v1.IncidentEvent;
import si.quasara.cloud.service.infra.ecr.v1.InfraEvent;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;
import si.quasara.cloud.service.infra.ecr.v1.MessageEvent;
import si.quasara.common.util.StringUtils;

/**
 * Manager of infra events from different infra services.
 */
public class InfraManagementEventsManager {

	public final static Logger LOG = Logger.getLogger(InfraManagementEventsManager.class);

	private final static long DELAY_MS = 5_000L; // 5 seconds
	private final static long INCIDENTS_PERIOD_MS = 5 * 60_000L; // 5 minutes
	private final static long MESSAGES_PERIOD_MS = 10 * 60_000L; // 10 minutes
	private final static long MANAGEMENT_PERIOD_MS = 30 * 60_000L; // 30 minutes

	private static InfraManagementEventsManager instance;

	private InfraManagementEventsManager() {
	}

	public static void start() {
		// The instance serves only as a started marker; no instance method is ever called on it.
		if (instance != null) {
			throw new IllegalStateException("InfraManagementEventsManager already started!");
		}

		instance = new InfraManagementEventsManager();

		startIncidentEventsTimer();
		startManagementEventsTimer();
		startMessagesEventsTimer();

		LOG.info("InfraManagementEventsManager started.");
	}

	private static void startIncidentEventsTimer() {

		// The true flag makes this a daemon timer thread, so it does not keep the JVM running at
		// shutdown.
		Timer timer = new Timer("InfraManagementEventsManager.incidents", true);
		// Timer.schedule with a period uses fixed-delay scheduling: when a run is late, the
		// following runs shift with it and do not catch up.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					final List<IncidentEvent> incidentEvents = InfraManagementService.getInstance().getIncidentEvents();
					IncidentEventsHandler.getInstance().handleEvents(incidentEvents);
				} catch (Exception ex) {
					LOG.error("Error while handling incident events", ex);
				}
			}
		}, DELAY_MS, INCIDENTS_PERIOD_MS);
		LOG.info("InfraManagementEventsManager incidents timer started.");
	}

	private static void startMessagesEventsTimer() {

		Timer timer = new Timer("InfraManagementEventsManager.messages", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					final List<MessageEvent> messageEvents = InfraManagementService.getInstance().getMessageEvents();
					MessageEventsHandler.getInstance().handleEvents(messageEvents);
				} catch (Exception ex) {
					LOG.error("Error while handling messages events", ex);
				}
			}
		}, DELAY_MS, MESSAGES_PERIOD_MS);
		LOG.info("InfraManagementEventsManager messages timer started.");
	}

	private static void startManagementEventsTimer() {

		Timer timer = new Timer("InfraManagementEventsManager.management", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// The service has already acknowledged every event it returns, so a failure in
					// the handler below does not make these events come back on the next poll.
					final List<ManagementEvent> managementEvents = InfraManagementService.getInstance().getManagementEvents();
					// Logs the ids of the received events, built into one string with a comma
					// separator, before they are handled.
					LOG.info("Management events received: " + StringUtils.build(managementEvents.stream().map(InfraEvent::getId).collect(Collectors.toList()), ","));
					ManagementEventsHandler.getInstance().handleEvents(managementEvents);
				} catch (Exception ex) {
					LOG.error("Error while handling management events", ex);
				}
			}
		}, DELAY_MS, MANAGEMENT_PERIOD_MS);
		LOG.info("InfraManagementEventsManager management timer started.");
	}
}
