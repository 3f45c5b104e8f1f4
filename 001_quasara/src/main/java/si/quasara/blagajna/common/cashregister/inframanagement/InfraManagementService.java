package si.quasara.blagajna.common.cashregister.inframanagement;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.cloud.service.infra.Environment;
import si.quasara.cloud.service.infra.ecr.client.EcrResourceClient;
import si.quasara.cloud.service.infra.ecr.v1.IncidentEvent;
import si.quasara.cloud.service.infra.ecr.v1.ManagementEvent;
import si.quasara.cloud.service.infra.ecr.v1.MessageEvent;

/**
 * InfraManagementService is wrapping around rest client with additional logic:
 * ecrUid is retrieved locally and is not handled externally.
 *
 */
public class InfraManagementService {

	private static final Logger LOG = Logger.getLogger(InfraManagementService.class);

	/**
	 * Resolved once when the class loads and shared by the REST client.
	 */
	public static final Environment ENVIRONMENT = InfraManagementEnvironmentProvider.getInstance().getEnvironment();

	private static InfraManagementService instance;

	private final EcrResourceClient resourceClient;

	private InfraManagementService() {
		resourceClient = new EcrResourceClient(ENVIRONMENT);
	}

	public static InfraManagementService getInstance() {
		if (instance == null) {
			instance = new InfraManagementService();
		}
		return instance;
	}

	/**
	 * On failure the cause is logged and an InfraManagementException without the cause is thrown,
	 * which the timer tasks catch.
	 */
	public List<IncidentEvent> getIncidentEvents() {
		try {
			return resourceClient.getJavaxApi().getIncidentEvents(getWorkstationUuid());
		} catch (Exception ex) {
			LOG.error("Error fetching incident events", ex);
			throw new InfraManagementException("Error fetching incident events");
		}
	}

	public List<MessageEvent> getMessageEvents() {
		try {
			return resourceClient.getJavaxApi().getMessageEvents(getWorkstationUuid());
		} catch (Exception ex) {
			LOG.error("Error fetching message events", ex);
			throw new InfraManagementException("Error fetching message events");
		}
	}

	public List<ManagementEvent> getManagementEvents() {
		try {
			final List<ManagementEvent> managementEvents = resourceClient.getJavaxApi().getManagementEvents(getWorkstationUuid());
			// ack the fetched events right away
			final List<ManagementEvent> ackedEvents = new ArrayList<>();
			for (ManagementEvent event : managementEvents) {
				try {
					resourceClient.getJavaxApi().ackManagementEvent(event.getId(), getWorkstationUuid());
				} catch (Exception ackEx) {
					LOG.error("Error acknowledging management event", ackEx);
					break;
				}
				ackedEvents.add(event);
			}
			// Events are acknowledged before they are returned to the caller. If one
			// acknowledgement throws, the events acknowledged so far are returned and the
			// rest stay on the server to be fetched again.
			return ackedEvents;
		} catch (Exception ex) {
			LOG.error("Error fetching management events", ex);
			throw new InfraManagementException("Error fetching management events");
		}
	}

	private String getWorkstationUuid() {
		// Read on each call from the current workstation.
		return Workstation.currentWorkstation().getQuasaraUuid();
	}


}
