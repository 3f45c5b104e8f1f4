/*
 * The two kinds of event a WorkLogEvent can record.
 */
package si.quasara.managerreport.data;

public enum WorkLogEventType {
    CLOCK_IN,
    CLOCK_OUT
}
