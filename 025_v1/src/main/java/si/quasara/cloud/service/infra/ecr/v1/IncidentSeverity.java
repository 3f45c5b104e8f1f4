/*
 * Incident severity levels declared from CRITICAL down to INFO, so the ordinal grows as severity
 * drops.
 */
package si.quasara.cloud.service.infra.ecr.v1;

public enum IncidentSeverity {
	CRITICAL,
	MAJOR,
	MINOR,
	WARNING,
	INFO;
}
