/*
 * Embedded value that holds an employment type, a number of working hours and a validation level,
 * and compares instances by all three. The one-argument constructor fills in working hours from
 * defaults for each type, while the two-argument constructor takes the hours as given. The
 * validation level starts at NONE in every constructor.
 */
package si.quasara.blagajna.user.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class Employment {

    /**
     * Defaults used by the one-argument constructor: 4 for part time, 8 for full time and 24 for
     * students.
     */
    private static final int DEFAULT_WORK_HOURS_PART_TIME = 4;
    public static final int WORK_HOURS_FULL_TIME = 8;
    public static final int DEFAULT_STUDENT_WORKING_HOURS = 24;

    @Enumerated(EnumType.STRING)
    private EmploymentType type;

    @Basic
    private Integer workingHours;

    /**
     * Starts as NONE for each new instance. A value loaded from the database replaces it.
     */
    @Enumerated(EnumType.STRING)
    @Column
    private EmploymentValidationType employmentValidationType = EmploymentValidationType.NONE;

    public Employment() {
    }

    /**
     * Hours are taken as given and may be null.
     */
    public Employment(EmploymentType type, Integer workingHours) {
        this.type = type;
        this.workingHours = workingHours;
    }

    public Employment(EmploymentType type) {
        this.type = type;
        // Every EmploymentType constant has a case, so hours are always set here. A null type
        // throws NullPointerException at the switch.
        switch (type) {
            case PART_TIME -> workingHours = DEFAULT_WORK_HOURS_PART_TIME;
            case FULL_TIME -> workingHours = WORK_HOURS_FULL_TIME;
            case STUDENT -> workingHours = DEFAULT_STUDENT_WORKING_HOURS;
        }
    }

    public EmploymentType getType() {
        return type;
    }

    public void setType(EmploymentType type) {
        this.type = type;
    }

    public Integer getWorkingHours() {
        return workingHours;
    }

    public void setWorkingHours(Integer workHours) {
        workingHours = workHours;
    }

    public EmploymentValidationType getEmploymentValidationType() {
        return employmentValidationType;
    }

    public void setEmploymentValidationType(EmploymentValidationType employmentValidationType) {
        this.employmentValidationType = employmentValidationType;
    }

    public enum EmploymentType {
        PART_TIME,
        FULL_TIME,
        STUDENT
    }

    public enum EmploymentValidationType {
        NONE,
        WARN_USER,
        PREVENT_INVOICE_ISSUE,
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Employment that = (Employment) o;

        if (type != that.type) return false;
        if (workingHours != null ? !workingHours.equals(that.workingHours) : that.workingHours != null) return false;
        return employmentValidationType == that.employmentValidationType;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (workingHours != null ? workingHours.hashCode() : 0);
        result = 31 * result + (employmentValidationType != null ? employmentValidationType.hashCode() : 0);
        return result;
    }
}
