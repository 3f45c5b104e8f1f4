/*
 * XML response body holding a list of event types, filled one at a time through addType.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

@JacksonXmlRootElement(localName = "availableEvents")
public class AvailableEventTypesResponse {

    /**
     * With wrapping turned off, each type is a repeated eventType element directly under
     * availableEvents; two added types give two sibling eventType elements holding the enum names.
     */
    @JacksonXmlProperty(localName = "eventType")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<EventType> types = new ArrayList<>();

    public void addType(EventType type) {
        types.add(type);
    }

    public List<EventType> getTypes() {
        return types;
    }

}
