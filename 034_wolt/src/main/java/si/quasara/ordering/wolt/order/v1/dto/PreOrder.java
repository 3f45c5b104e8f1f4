/*
 * Jackson writes the preorder time from the preorder_time JSON field straight into the private
 * field, and the single getter hands it out; all other JSON fields are dropped.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreOrder {

    /**
     * Stays null when preorder_time is absent; how the date value is parsed follows the
     * ObjectMapper's date settings.
     */
    @JsonProperty(value = "preorder_time")
    private Date preorderTime;

    /**
     * Returns the stored Date itself, so a caller that changes it changes this object too.
     */
    public Date getPreorderTime() {
        return preorderTime;
    }
}
