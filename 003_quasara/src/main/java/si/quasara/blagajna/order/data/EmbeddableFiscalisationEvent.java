/*
 * Value object serialised with Jackson through its fields only: getters and setters are ignored,
 * and unknown keys are skipped on read. Its timestamp is set when the object is created and is
 * part of equality. Two events with the same reference, flag and type but created at different
 * milliseconds are therefore not equal.
 */
package si.quasara.blagajna.order.data;

import java.util.Date;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import si.quasara.blagajna.order.data.event.FiscalisationEventType;

/**
 * One fiscalisation of a document that keeps its fiscalisation data as JSON: when, the tax
 * authority's reference, whether it was sent late, and of which kind.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddableFiscalisationEvent {

    /**
     * Set to the current time on creation. When Jackson reads JSON that has no timestamp key, the
     * read time remains.
     */
    private Date timestamp = new Date();
    private String taxReference;
    private boolean delayed;
    private FiscalisationEventType eventType;

    /**
     * The no-argument constructor lets Jackson create the object before setting fields.
     */
    public EmbeddableFiscalisationEvent() {
    }

    public EmbeddableFiscalisationEvent(String taxReference, boolean delayed, FiscalisationEventType eventType) {
        this.taxReference = taxReference;
        this.delayed = delayed;
        this.eventType = eventType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getTaxReference() {
        return taxReference;
    }

    public boolean isDelayed() {
        return delayed;
    }

    public FiscalisationEventType getEventType() {
        return eventType;
    }

    /**
     * Date equality is to the millisecond.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmbeddableFiscalisationEvent that = (EmbeddableFiscalisationEvent) o;
        return delayed == that.delayed && Objects.equals(timestamp, that.timestamp)
                && Objects.equals(taxReference, that.taxReference) && eventType == that.eventType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, taxReference, delayed, eventType);
    }
}
