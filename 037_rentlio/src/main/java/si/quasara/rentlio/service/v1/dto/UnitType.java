/*
 * Unit type entity with a name, a uuid string and three occupancy counts, mapped field by field
 * like the other entities. The counts are stored exactly as sent, and an absent count reads as 0.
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
public class UnitType extends AbstractDto {

    @JsonProperty("name")
    private String name;

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("minOccupancy")
    private int minOccupancy;

    @JsonProperty("baseOccupancy")
    private int baseOccupancy;

    @JsonProperty("maxOccupancy")
    private int maxOccupancy;

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMinOccupancy() {
        return minOccupancy;
    }

    public int getBaseOccupancy() {
        return baseOccupancy;
    }

    public int getMaxOccupancy() {
        return maxOccupancy;
    }
}
