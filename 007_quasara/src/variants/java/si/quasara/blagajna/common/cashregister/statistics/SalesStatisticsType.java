/*
 * Kinds of sales statistics, where DELIVERIES_CHECKOUTS also selects its own placeholder name in
 * NullSafeDisplayName.
 */
package si.quasara.blagajna.common.cashregister.statistics;

public enum SalesStatisticsType {

    FOR_USER, FOR_WORKSTATION, FOR_ORGANIZATION_UNIT, BY_PRODUCT_TYPES, PRINT_Z_REPORT, DELIVERIES_CHECKOUTS
}
