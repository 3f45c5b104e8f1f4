/*
 * Defines the shared envelope for analytics events: legal entity and business unit info, a trace
 * and span ID pair, a creation timestamp, the emitting source, a schema version and a payload
 * typed by each subclass. Jackson reads and writes it through its fields only, ignores unknown
 * properties when reading, and picks the concrete subclass from a "type" name held as an external
 * property, which sits beside this object in the JSON that contains it rather than inside it.
 * Subclasses fix DATA and are registered by name below. Events built in code get their timestamp
 * and schema version here; deserialized events take both from the JSON.
 */
package si.quasara.ecr.analytics.events;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

import java.util.Date;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import si.quasara.ecr.analytics.events.adyen.AdyenPaymentFinishedEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenPaymentStartedEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenProcessingEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenRefundFinishedEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenRefundStartedEvent;
import si.quasara.ecr.analytics.events.payment.PaymentAddedEvent;
import si.quasara.ecr.analytics.events.payment.PaymentRemovedEvent;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = Id.NAME, include = As.EXTERNAL_PROPERTY, property = "type", visible = true)
@JsonSubTypes(
        {
                // Each name is the "type" value Jackson matches to pick the subclass to build.
                // These strings are separate from the EcrEventType constants, so adding an event
                // means registering its name here.
                @Type(value = PaymentAddedEvent.class, name = "PAYMENT_ADDED"),
                @Type(value = PaymentRemovedEvent.class, name = "PAYMENT_REMOVED"),

                @Type(value = AdyenPaymentStartedEvent.class, name = "ADYEN_PAYMENT_STARTED"),
                @Type(value = AdyenPaymentFinishedEvent.class, name = "ADYEN_PAYMENT_FINISHED"),
                @Type(value = AdyenProcessingEvent.class, name = "ADYEN_PROCESSING_EVENT"),
                @Type(value = AdyenRefundStartedEvent.class, name = "ADYEN_REFUND_STARTED"),
                @Type(value = AdyenRefundFinishedEvent.class, name = "ADYEN_REFUND_FINISHED"),
        }
)
public abstract class EcrEvent<DATA> {

    // Static fields are never serialized. The value reaches JSON only through the schemaVersion
    // field that is initialised from it.
    @JsonIgnore
    public static final int SCHEMA_VERSION = 3;

    @NotNull
    @JsonProperty("legalEntityInfo")
    private LegalEntityInfo legalEntityInfo;

    @NotNull
    @JsonProperty("businessUnitInfo")
    private BusinessUnitInfo businessUnitInfo;

    @NotBlank
    @JsonProperty("traceId")
    private String traceId;

    @NotBlank
    @JsonProperty("spanId")
    private String spanId;

    @NotNull
    @JsonProperty("eventTimestamp")
    private Date eventTimestamp;

    // Has no constraint, so it may be null. Its concrete class comes from the subclass's DATA type
    // argument.
    @JsonProperty("data")
    private DATA data;

    @NotBlank
    @JsonProperty("sourceId")
    private String sourceId;

    @NotNull
    @JsonProperty("sourceType")
    private SourceType sourceType;

    // The initialiser runs under both constructors. Events built in code therefore carry 3, and a
    // deserialized event keeps 3 unless the JSON supplies another value. Because the field is a
    // primitive int, @NotNull cannot fail here.
    @NotNull
    @JsonProperty("schemaVersion")
    private int schemaVersion = SCHEMA_VERSION;

    // Used for deserialization: Jackson creates an empty instance, then fills the fields directly.
    protected EcrEvent() { }

    // Stores the arguments as given. The parameter constraints are only checked if a validator
    // intercepts the call, so a plain new accepts nulls and blanks. The timestamp is not a
    // parameter and is always set to the moment of construction.
    public EcrEvent(LegalEntityInfo legalEntityInfo,
                    BusinessUnitInfo businessUnitInfo,
                    @NotBlank String traceId,
                    @NotBlank String spanId,
                    @NotNull SourceType sourceType,
                    String sourceId,
                    DATA data) {
        this.legalEntityInfo = legalEntityInfo;
        this.businessUnitInfo = businessUnitInfo;

        this.traceId = traceId;
        this.spanId = spanId;

        this.sourceType = sourceType;
        this.sourceId = sourceId;
        // Captures the current time in milliseconds. The timestamp therefore records when the
        // object was built, not when the underlying action happened.
        this.eventTimestamp = new Date();

        this.data = data;
    }

    public LegalEntityInfo getLegalEntityInfo() {
        return this.legalEntityInfo;
    }

    public BusinessUnitInfo getBusinessUnitInfo() {
        return this.businessUnitInfo;
    }

    public String getTraceId() {
        return this.traceId;
    }

    public String getSpanId() {
        return this.spanId;
    }

    // Returns the Date instance held by the event, so changing the returned object changes the
    // event's timestamp.
    public Date getEventTimestamp() {
        return this.eventTimestamp;
    }

    public DATA getData() {
        return this.data;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    @NotNull
    public SourceType getSourceType() {
        return this.sourceType;
    }

}
