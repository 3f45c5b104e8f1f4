/*
 * Reservation entry from the current-reservations response. It inherits the id and timestamps from
 * the shared base and adds the unit name, holder, and arrival and departure dates. As with the
 * other entities, Jackson uses field access only and ignores unknown properties.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import si.quasara.rentlio.service.UnixTimeDeserializer;
import si.quasara.rentlio.service.UnixTimeSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ReservationListItem extends AbstractDto {

    @JsonProperty("unitName")
    private String unitName;

    @JsonProperty("holder")
    private Holder holder;

    /**
     * Like the base timestamps, these dates arrive as epoch seconds, so each becomes an exact
     * instant in milliseconds rather than a bare calendar day.
     */
    @JsonProperty("arrivalDate")
    @JsonDeserialize(using = UnixTimeDeserializer.class)
    @JsonSerialize(using = UnixTimeSerializer.class)
    private Date arrivalDate;

    @JsonProperty("departureDate")
    @JsonDeserialize(using = UnixTimeDeserializer.class)
    @JsonSerialize(using = UnixTimeSerializer.class)
    private Date departureDate;

    public String getUnitName() {
        return unitName;
    }

    public Holder getHolder() {
        return holder;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public Date getDepartureDate() {
        return departureDate;
    }
}
