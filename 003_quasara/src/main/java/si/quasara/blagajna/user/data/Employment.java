/*
 * Embeddable employment record of a user: an employment type, an optional hour count, and a
 * validation mode, with both enums stored by name. Constructors either take the hours explicitly
 * or derive defaults from the type. getWorkingHoursObligation turns type and hours into the hours
 * actually owed, and validate rejects part-time records without hours. equals and hashCode compare
 * all three fields.
 */
package si.quasara.blagajna.user.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.ObjectUtils;

@Embeddable
public class Employment {

    public static enum EmploymentType implements Localized {
        PART_TIME, FULL_TIME, STUDENT, EXTERNAL;

        public String toLocalizedString() {
            return I18n.i18n("EmploymentType." + name());
        }
    }

    public static enum EmploymentValidationType {
        NONE, WARN_USER, PREVENT_INVOICE_ISSUE
    }
    /**
     * Defaults used when hours are derived from the type. The part-time value is also the fallback
     * when a part-time record has no stored hours.
     */
    private static final int DEFAULT_WORK_HOURS_PART_TIME = 4;
    public static final int WORK_HOURS_FULL_TIME = 8;
    public static final int DEFAULT_STUDENT_WORKING_HOURS = 24;
    @Enumerated(EnumType.STRING)
    private EmploymentType type;
    @Basic
    private Integer workingHours;
    /**
     * Starts at NONE, so a newly constructed record never carries a null mode, though the setter
     * can still assign null.
     */
    @Enumerated(EnumType.STRING)
    @Column
    private EmploymentValidationType employmentValidationType = EmploymentValidationType.NONE;

    public Employment() {
    }

    public Employment(EmploymentType type, Integer workingHours) {
        this.type = type;
        this.workingHours = workingHours;
    }

    /**
     * Fills the hours from the type: PART_TIME gives 4, FULL_TIME 8 and STUDENT 24. EXTERNAL has
     * no case and leaves the hours null, and a null type makes the switch throw
     * NullPointerException.
     */
    public Employment(EmploymentType type) {
        this.type = type;
        switch (type) {
            case PART_TIME:
                workingHours = DEFAULT_WORK_HOURS_PART_TIME;
                break;
            case FULL_TIME:
                workingHours = WORK_HOURS_FULL_TIME;
                break;
            case STUDENT:
                workingHours = DEFAULT_STUDENT_WORKING_HOURS;
                break;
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

    /**
     * Returns the hours owed, not the hours stored. A null type, STUDENT and EXTERNAL all give 0,
     * and FULL_TIME always gives 8 whatever is stored. PART_TIME gives the stored hours, or 4 when
     * they are null. For example, a STUDENT record with 24 stored still returns 0.
     */
    public int getWorkingHoursObligation() {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case PART_TIME:
                return ObjectUtils.coalesce(new Integer[]{workingHours, DEFAULT_WORK_HOURS_PART_TIME});
            case FULL_TIME:
                return WORK_HOURS_FULL_TIME;
        }
        return 0;
    }

    public void setWorkingHours(Integer workHours) {
        this.workingHours = workHours;
    }

    public EmploymentValidationType getEmploymentValidationType() {
        return employmentValidationType;
    }

    public void setEmploymentValidationType(EmploymentValidationType employmentValidationType) {
        this.employmentValidationType = employmentValidationType;
    }

    /**
     * Only part-time needs explicit hours: a PART_TIME record with null hours throws UserException
     * with a localized message, while other types pass even with null hours.
     */
    public void validate() {
        if (type == EmploymentType.PART_TIME && workingHours == null) {
            throw new UserException(I18n.i18n("Employment.PartyTimeWorkingHoursNotValid", "Please enter working hours for party time employment."));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Employment that = (Employment) o;

        if (type != that.type) {
            return false;
        }
        if (workingHours != null ? !workingHours.equals(that.workingHours) : that.workingHours != null) {
            return false;
        }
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
