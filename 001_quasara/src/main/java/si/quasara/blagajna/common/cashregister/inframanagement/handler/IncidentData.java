/*
 * Immutable, serializable record of one incident event as the incident list keeps it, holding
 * scope, severity, name, description and creation time exactly as passed to the constructor.
 */
package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import java.io.Serializable;
import java.util.Date;

import si.quasara.cloud.service.infra.ecr.v1.IncidentScope;

public class IncidentData implements Serializable {

    private final IncidentScope scope;
    /**
     * Severity uses the cloud service's enum, not the local two-level IncidentSeverity;
     * Incidents.getHighestSeverity maps it down to that summary.
     */
    private final si.quasara.cloud.service.infra.ecr.v1.IncidentSeverity severity;
    private final String name;
    private final String description;
    private final Date createdAt;

    public IncidentData(IncidentScope scope, si.quasara.cloud.service.infra.ecr.v1.IncidentSeverity severity, String name, String description, Date createdAt) {
        this.scope = scope;
        this.severity = severity;
        this.name = name;
        this.description = description;
        this.createdAt = createdAt;
    }

    public IncidentScope getScope() {
        return scope;
    }

    public si.quasara.cloud.service.infra.ecr.v1.IncidentSeverity getSeverity() {
        return severity;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
