/*
 * Unit entity read from the units endpoint, holding its name and color plus the numeric property
 * and unit type ids sent by the service. Jackson sets the private fields directly and skips
 * unknown properties. An absent numeric id reads as 0.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Unit extends AbstractDto {

    @JsonProperty("propertiesId")
    private int propertiesId;

    @JsonProperty("unitTypesId")
    private int unitTypesId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("color")
    private String color;


    public int getPropertiesId() {
        return propertiesId;
    }

    public int getUnitTypesId() {
        return unitTypesId;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
