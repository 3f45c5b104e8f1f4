/*
 * XML request body naming one event type. Its type element must match an EventType constant name
 * to deserialise.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "eventRequest")
public class EventRequest {

    @JacksonXmlProperty(localName = "type")
    private EventType type;

    public void setType(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }

}
