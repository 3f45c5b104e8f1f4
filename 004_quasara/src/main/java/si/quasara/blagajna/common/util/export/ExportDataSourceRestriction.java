/*
 * Kinds of restriction used as keys in ExportDataSource's restrictions map.
 */
package si.quasara.blagajna.common.util.export;

public enum ExportDataSourceRestriction {
	ORGANIZATION_UNIT,
	PRODUCT_TYPE,
	EXCLUDE_EXPORTED,
}
