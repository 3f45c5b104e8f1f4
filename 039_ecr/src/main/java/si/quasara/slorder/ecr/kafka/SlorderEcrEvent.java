/*
 * Common envelope for ECR events: a payload, its event type and the venue id, mapped to JSON by
 * field. Subclasses only fix the type in their constructors, and the JSON type value picks which
 * subclass Jackson builds on reading.
 */
package si.quasara.slorder.ecr.kafka;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true
)
@JsonSubTypes({
        // Jackson reads the existing "type" property to choose the class, so
        // {"type":"SALES_STARTED",...} becomes a SalesStartedEvent. Because visible is true, the
        // same value also fills the type field. Writing adds no extra type id, so the type field
        // must be set.
        @JsonSubTypes.Type(value = SalesStartedEvent.class, name = "SALES_STARTED"),
        @JsonSubTypes.Type(value = SalesFinishedEvent.class, name = "SALES_FINISHED"),
        @JsonSubTypes.Type(value = ProductUpdatedEvent.class, name = "PRODUCT_UPDATED"),
        @JsonSubTypes.Type(value = ProductsUpdatedEvent.class, name = "PRODUCTS_UPDATED"),
        @JsonSubTypes.Type(value = ProductCreatedEvent.class, name = "PRODUCT_CREATED")
})
public class SlorderEcrEvent<DATA> {

    @JsonProperty(value = "data")
    private DATA data;

    @JsonProperty(value = "type")
    private EcrEventType type;

    @JsonProperty(value = "venueId")
    private String venueId;

    protected SlorderEcrEvent() {

    }

    // Direct creation leaves the type to the caller; the subclasses pass the constant that matches
    // their registered name.
    public SlorderEcrEvent(DATA data, EcrEventType type, String venueId) {
        this.data = data;
        this.type = type;
        this.venueId = venueId;
    }

    public DATA getData() {
        return data;
    }

    public EcrEventType getType() {
        return type;
    }

    public String getVenueId() {
        return venueId;
    }
}
