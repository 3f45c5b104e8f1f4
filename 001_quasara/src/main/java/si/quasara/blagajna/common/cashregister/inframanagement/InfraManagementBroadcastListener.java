/*
 * Subscribes to the broadcasting system and, for incident broadcasts that did not originate here,
 * passes the received incidents to the incident events handler singleton. start has no guard of
 * its own, so each call registers another lambda with addListener.
 */
package si.quasara.blagajna.common.cashregister.inframanagement;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.inframanagement.handler.IncidentEventsHandler;
import si.quasara.blagajna.common.cashregister.inframanagement.handler.Incidents;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;

/**
 * Listener for infra management broadcasts. Takes action based on incoming broadcast.
 *
 */
public class InfraManagementBroadcastListener {

	private final static Logger LOG = Logger.getLogger(InfraManagementBroadcastListener.class);
	private static InfraManagementBroadcastListener instance;

	public static InfraManagementBroadcastListener getInstance() {
		if (instance == null) {
			instance = new InfraManagementBroadcastListener();
		}
		return instance;
	}

	private InfraManagementBroadcastListener() {
		// singleton
	}

	public void start() {
		LOG.info("Starting Infra manager broadcasting listener.");
		BroadcastingSystem.getInstance().addListener(broadcastEvent -> {
			// Events flagged by isMine are dropped before the type is even looked at.
			if (broadcastEvent.isMine()) {
				return;
			}
			switch (broadcastEvent.getType()) {
				case INFRA_MANAGMENT_INCIDENTS_RECEIVED:
					// The payload is cast to Incidents without a check; the switch has no default,
					// so every other event type falls through and is ignored.
					final Incidents incidents = (Incidents) broadcastEvent.getData();
					IncidentEventsHandler.getInstance().setIncidents(incidents);
			}
		});
	}
}
