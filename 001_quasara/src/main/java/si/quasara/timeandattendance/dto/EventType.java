/*
 * Event kinds, exchanged in XML by constant name in requests and responses.
 */
package si.quasara.timeandattendance.dto;

public enum EventType {
    CLOCK_IN,
    CLOCK_OUT,
    LUNCH_BEGIN,
    LUNCH_END,
    BUSINESS_OUT,
    BUSINESS_IN,
    SPECIAL_WORK_BEGIN,
    SPECIAL_WORK_END,
    START_WORKING_FROM_HOME,
    END_WORKING_FROM_HOME
}
