/*
 * Order item DTO adding a count and a POS id to the inherited id and name.
 */
package si.quasara.ordering.wolt.order.v1.dto;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import si.quasara.ordering.wolt.dto.NamedDto;

/**
 * Binding goes through fields only; the inherited id and name are bound through their own
 * annotated fields, and unknown JSON keys are ignored.
 */
@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item extends NamedDto {

    /**
     * When the JSON has no count, it stays 0, as the field is a primitive int.
     */
    @JsonProperty(value = "count")
    private int count;

    @JsonProperty(value = "pos_id")
    private String posId;

    public int getCount() {
        return count;
    }

    public String getPosId() {
        return posId;
    }
}
