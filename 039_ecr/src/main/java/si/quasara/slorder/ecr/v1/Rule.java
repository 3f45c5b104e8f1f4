/*
 * Binds one rule to JSON through its fields, skipping unknown properties, and exposes every field
 * through getters and setters so rules can also be built in code. The class itself does not tie
 * fields to the type, so any of them may be set whatever the type is.
 */
package si.quasara.slorder.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.DayOfWeek;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Rule with the type indicating the kind of the rule and other fields used to declare its parameters.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule {

    @Getter
    @Setter
    private RuleType type;

    @Getter
    @Setter
    private Date dateIntervalFrom;

    @Getter
    @Setter
    private Date dateIntervalTo;

    /**
     * The sets start empty and the date and time fields start null, so a rule holds only the
     * parameters its JSON or its caller supplied.
     */
    @Getter
    @Setter
    private Set<Integer> daysOfMonth = new HashSet<>();

    @Getter
    @Setter
    private Set<DayOfWeek> includedDaysOfWeek = new HashSet<>();

    @Getter
    @Setter
    private Set<SubYearDateInterval> intervalsOfYear = new HashSet<>();

    @Getter
    @Setter
    private Set<String> servicePointIds = new HashSet<>();

    @Getter
    @Setter
    private TimeOfDay fromTime;

    @Getter
    @Setter
    private TimeOfDay toTime;

    public Rule() {

    }

    /**
     * Sets only the type, and every parameter keeps its empty or null default.
     */
    public Rule(RuleType type) {
        this.type = type;
    }
}
