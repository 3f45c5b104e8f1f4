package si.quasara.blagajna.common.cashregister.inframanagement.handler;

/**
 * Two-level summary severity that Incidents derives from the cloud severities.
 */
public enum IncidentSeverity {
    WARNING,
    ERROR
}
