package si.quasara.eracuni.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * A named value of a request method, written as the attributes of a parameter element.
 */
public class RequestMethodParameter {

    @JacksonXmlProperty(isAttribute = true)
    private String name;

    @JacksonXmlProperty(isAttribute = true)
    private String value;

    public RequestMethodParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

}
