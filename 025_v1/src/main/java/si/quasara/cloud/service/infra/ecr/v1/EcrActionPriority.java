/*
 * Priority levels for a ManagementEvent; the field defaults to LOW and ordinals rise toward
 * CRITICAL.
 */
package si.quasara.cloud.service.infra.ecr.v1;

public enum EcrActionPriority {
	LOW,
	MEDIUM,
	HIGH,
	CRITICAL;
}
