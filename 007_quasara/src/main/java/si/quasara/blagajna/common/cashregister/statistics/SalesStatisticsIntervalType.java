/*
 * Choices for the period that sales statistics cover.
 */
package si.quasara.blagajna.common.cashregister.statistics;

public enum SalesStatisticsIntervalType {

    TODAY, YESTERDAY, THIS_MONTH, LAST_MONTH, DATE_INTERVAL
}
