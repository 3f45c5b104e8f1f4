/*
 * Fixed set of incident scopes, with GENERAL listed first followed by seven named scopes.
 */
package si.quasara.cloud.service.infra.ecr.v1;

public enum IncidentScope {
	GENERAL,
	ADYEN_IN_PERSON_PAYMENTS,
	CALL_CENTER,
	BENTRAL_INTEGRATION,
	SLORDER,
	INVENTORY_REVISION_SERVICE,
	WOLT_INTEGRATION,
	MANAGER_REPORT;
}
