/*
 * Type of ECR that a ManagementEvent names in its required ecrType field.
 */
package si.quasara.cloud.service.infra.ecr.v1;

public enum EcrType {
	ADVANTIK,
	MC9,
	SIMPOS;
}
