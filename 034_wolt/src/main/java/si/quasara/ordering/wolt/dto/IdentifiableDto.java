package si.quasara.ordering.wolt.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the Wolt DTOs that carry an id. Binding is field-based, as declared by the subclasses.
 */
public abstract class IdentifiableDto {

    @JsonProperty("id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
