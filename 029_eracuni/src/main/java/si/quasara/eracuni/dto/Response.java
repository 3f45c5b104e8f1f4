/*
 * Base for the typed responses, holding the status attribute read from the response root element.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public abstract class Response {

    @JacksonXmlProperty( isAttribute = true )
    private String status;

    public String getStatus() {
        return status;
    }

}
