/*
 * Names the action a ManagementEvent carries: an upgrade or a restart.
 */
package si.quasara.cloud.service.infra.ecr.v1;

public enum EcrAction {
	UPGRADE,
	RESTART;
}
