/*
 * Holds whether substitution is allowed, plus a comment, bound by Jackson to the keys is_allowed
 * and comment.
 */
package si.quasara.ordering.wolt.order.v2.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unlike the other DTOs here, is-getter detection keeps Jackson's default, so the public
 * isAllowed() is visible to Jackson too. It belongs to the same logical property as the allowed
 * field, whose annotation sets the JSON name.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubstitutionSettings {

    /**
     * This is a primitive, so a missing is_allowed key leaves false.
     */
    @JsonProperty(value = "is_allowed")
    private boolean allowed;

    @JsonProperty(value = "comment")
    private String comment;

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
