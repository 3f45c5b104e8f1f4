/*
 * Names date and time patterns; each constant's name builds the keys DateFormat.<NAME> and
 * DateFormat.<NAME>.mask that I18nBundle reads.
 */
package si.quasara.common.i18n;

public enum DateFormatKey {
    SHORT_DATE,
    SHORT_DATE_ZEROPAD,
    SHORT_DATETIME,
    SHORT_DATETIME_ZEROPAD,
    HOUR_MINUTE,
    SHORT_TIME_ZEROPAD,
    SHORT_TIME_SECONDS,
    SHORT_DATETIMESECONDS,
    SHORT_DATETIMESECONDS_ZEROPAD,
    MONTH_DAY_LONG,
    MONTH_DAY_SHORT,
    MONTH_YEAR,
    YEAR,
    DAY_NAME_AND_SHORT_DATE
}
