package si.quasara.ordering.wolt.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An identifiable DTO with a display name.
 */
public abstract class NamedDto extends IdentifiableDto {

    @JsonProperty("name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
