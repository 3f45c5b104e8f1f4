/*
 * Kinds of sales statistics reports, including the deliveries and checkouts report.
 */
package si.quasara.blagajna.common.cashregister.statistics;

public enum SalesStatisticsType{

    FOR_USER, FOR_WORKSTATION, FOR_ORGANIZATION_UNIT, BY_PRODUCT_TYPES, PRINT_Z_REPORT,

    DELIVERIES_CHECKOUTS,

    MY_TIP, TIP;

}
