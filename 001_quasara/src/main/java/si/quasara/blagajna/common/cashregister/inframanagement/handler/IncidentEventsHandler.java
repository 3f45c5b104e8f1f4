/*
 * Turns a batch of incident events from the infrastructure service into an Incidents list and
 * announces it. handleEvents keeps only open incidents whose scope applies to this installation.
 * It replaces the stored list with the result and broadcasts that same object, so listeners and
 * getIncidents share one list. Each call discards the previous list instead of merging into it.
 */
package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.cloud.service.infra.ecr.v1.IncidentEvent;
import si.quasara.cloud.service.infra.ecr.v1.IncidentStatus;

public class IncidentEventsHandler {

    private static IncidentEventsHandler instance;

    /**
     * Null until the first handleEvents call; after that it holds the latest filtered batch, which
     * may be empty.
     */
    private Incidents incidents;

    private IncidentEventsHandler() {
    }

    public static IncidentEventsHandler getInstance() {
        if (instance == null) {
            instance = new IncidentEventsHandler();
        }
        return instance;
    }

    public void handleEvents(List<IncidentEvent> incidentEvents) {
        // The field is set first, and the broadcast then sends the very object that getIncidents
        // returns.
        setIncidents(toIncidents(incidentEvents));
        BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.INFRA_MANAGMENT_INCIDENTS_RECEIVED, incidents);
    }

    @NotNull
    private Incidents toIncidents(List<IncidentEvent> incidentEvents) {
        Incidents incidents = new Incidents();
        // Both filters must pass, so an event that is not OPEN is dropped even when its scope is
        // relevant; input order is kept.
        incidentEvents
                .stream()
                .filter(this::isRelevant)
                .filter(incidentEvent -> incidentEvent.getStatus() == IncidentStatus.OPEN)
                .map(this::toData)
                .forEach(incidents::addIncident);
        return incidents;
    }

    private IncidentData toData(IncidentEvent incidentEvent) {
        return new IncidentData(
                incidentEvent.getScope(),
                incidentEvent.getSeverity(),
                incidentEvent.getName(),
                incidentEvent.getDescription(),
                incidentEvent.getCreatedAt()
        );
    }

    /**
     * GENERAL and CALL_CENTER always apply. Each other listed scope applies only when the matching
     * organization-unit or workstation setting is on. Any scope not listed falls to default and is
     * ignored.
     */
    private boolean isRelevant(IncidentEvent incidentEvent) {
        switch (incidentEvent.getScope()) {
            case GENERAL:
            case CALL_CENTER:
                return true;
            case ADYEN_IN_PERSON_PAYMENTS:
                return OrganizationUnitSettings.getInstance().isIntegratedWithAdyen();
            case SLORDER:
                return OrganizationUnitSettings.getInstance().isSlorderIntegrated();
            case MANAGER_REPORT:
                return Workstation.currentWorkstation().isEnableManagerReportService();
            case WOLT_INTEGRATION:
                return OrganizationUnitSettings.getInstance().isWoltIntegrated();
            case BENTRAL_INTEGRATION:
                return OrganizationUnitSettings.getInstance().isBentralServiceInUse();
            case INVENTORY_REVISION_SERVICE:
                return OrganizationUnitSettings.getInstance().isInventoryRevisionServiceIntegrated();
            default:
                return false;
        }
    }

    public void setIncidents(Incidents incidents) {
        this.incidents = incidents;
    }

    public Incidents getIncidents() {
        return incidents;
    }
}
