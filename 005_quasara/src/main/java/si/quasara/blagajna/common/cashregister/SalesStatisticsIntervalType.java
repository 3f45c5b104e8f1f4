/*
 * Lists five interval choices: today, yesterday, this month, last month, or a date interval.
 */
package si.quasara.blagajna.common.cashregister;

public enum SalesStatisticsIntervalType {
	TODAY,
	YESTERDAY,
	THIS_MONTH,
	LAST_MONTH,
	DATE_INTERVAL
}
