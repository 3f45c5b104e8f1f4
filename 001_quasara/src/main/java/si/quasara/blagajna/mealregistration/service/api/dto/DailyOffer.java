/*
 * Serializable transfer object for a daily offer and its lines, exchanged with API clients through
 * Jackson. The class annotation makes Jackson read and write fields directly and ignore getters
 * and setters. Field names therefore define the JSON property names. Unknown incoming properties
 * are dropped instead of causing a failure.
 */
package si.quasara.blagajna.mealregistration.service.api.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.rest.jackson.CustomDayDeserializer;
import si.quasara.blagajna.common.rest.jackson.CustomDaySerializer;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DailyOffer implements Serializable {

    private Long id;

    /**
     * The date passes through the custom day serializer and deserializer rather than Jackson's
     * default Date handling.
     */
    @JsonSerialize(using = CustomDaySerializer.class)
    @JsonDeserialize(using = CustomDayDeserializer.class)
    private Date date;

    private String name;

    /**
     * An offer stays editable unless setEditable(false) is called, which also holds after
     * deserialization when the JSON omits the field.
     */
    private boolean editable = true;

    /**
     * Starts empty so addLine needs no null check. getLines returns this same list, so changes
     * made by callers affect the offer.
     */
    private List<DailyOfferLine> lines = new ArrayList<>();

    public DailyOffer() {
    }

    public DailyOffer(Long id, Date date, String name) {
        this.id = id;
        this.date = date;
        this.name = name;
    }

    public void addLine(DailyOfferLine line) {
        lines.add(line);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public Long getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public List<DailyOfferLine> getLines() {
        return lines;
    }

    public String getName() {
        return name;
    }

}
