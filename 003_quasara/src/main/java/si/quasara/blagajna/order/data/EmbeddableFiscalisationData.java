/*
 * Carries the fiscalisation details stored with a document: the sales agent's public name, the zoi
 * value and the list of fiscalisation events, serialised by Jackson through its fields only.
 * Equality and hash code are value-based over all three fields, so two instances with the same
 * content compare equal.
 */
package si.quasara.blagajna.order.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmbeddableFiscalisationData {
    /**
     * A shared empty instance kept out of JSON; since equals is value-based, any fresh instance
     * with no name, no zoi and no events equals it.
     */
    @JsonIgnore
    public static final EmbeddableFiscalisationData EMPTY = new EmbeddableFiscalisationData();

    public String getSalesAgentPublicName() {
        return salesAgentPublicName;
    }

    public void setSalesAgentPublicName(String salesAgentPublicName) {
        this.salesAgentPublicName = salesAgentPublicName;
    }

    public String getZoi() {
        return zoi;
    }

    public void setZoi(String zoi) {
        this.zoi = zoi;
    }

    public List<EmbeddableFiscalisationEvent> getEvents() {
        return events;
    }

    public void setEvents(List<EmbeddableFiscalisationEvent> events) {
        this.events = events;
    }

    private String salesAgentPublicName;
    private String zoi;
    /**
     * Starts as an empty list, so a new instance, or JSON without events, never yields null here
     * unless setEvents(null) is called.
     */
    private List<EmbeddableFiscalisationEvent> events = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmbeddableFiscalisationData that = (EmbeddableFiscalisationData) o;
        return Objects.equals(salesAgentPublicName, that.salesAgentPublicName) && Objects.equals(zoi, that.zoi) && Objects.equals(events, that.events);
    }

    @Override
    public int hashCode() {
        return Objects.hash(salesAgentPublicName, zoi, events);
    }
}
