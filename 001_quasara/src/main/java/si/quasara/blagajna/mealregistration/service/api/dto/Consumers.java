/*
 * Root object for the consumers XML import. Each repeated Delavec element maps into the workers
 * list directly, with no enclosing wrapper element, because useWrapping is false.
 */
package si.quasara.blagajna.mealregistration.service.api.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class Consumers {

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Delavec")
    private List<Worker> workers;

    public List<Worker> getWorkers() {
        return workers;
    }
}
