/*
 * Lists filter comparison operators; the @JsonValue getter makes Jackson write each one as its
 * condition value, so GREATER_THAN becomes ">" and BETWEEN stays "BETWEEN", giving symbols or
 * keywords instead of constant names.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Posted filter operator, serialized as its condition value.
 *
 */
public enum FilterOperator {

    GREATER_THAN(">"),
    LOWER_THAN("<"),
    EQUAL("="),
    BETWEEN("BETWEEN"),
    LIKE("LIKE");

    private String conditionValue;

    @JsonCreator
    FilterOperator(String conditionValue) {
        this.conditionValue = conditionValue;
    }

    @JsonValue
    public String getConditionValue() {
        return conditionValue;
    }

}
