/*
 * Two-state incident status: OPEN or CLOSED.
 */
package si.quasara.cloud.service.infra.ecr.v1;

public enum IncidentStatus {
	OPEN,
	CLOSED;
}
