/*
 * Lists five statistics kinds: per user, workstation, organization unit, product types, or Z
 * report printing.
 */
package si.quasara.blagajna.common.cashregister;

public enum SalesStatisticsType {
	FOR_USER,
	FOR_WORKSTATION,
	FOR_ORGANIZATION_UNIT,
	BY_PRODUCT_TYPES,
	PRINT_Z_REPORT
}
