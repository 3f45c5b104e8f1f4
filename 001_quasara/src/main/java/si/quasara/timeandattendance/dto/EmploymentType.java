/*
 * Employment categories returned in EmploymentResponse, serialised by constant name.
 */
package si.quasara.timeandattendance.dto;

public enum EmploymentType {
    PART_TIME,
    FULL_TIME,
    STUDENT,
    EXTERNAL
}
