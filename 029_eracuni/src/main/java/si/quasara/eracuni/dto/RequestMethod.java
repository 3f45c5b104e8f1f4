/*
 * Describes the called operation: the name is written as an attribute, followed by a flat run of
 * parameter elements.
 */
package si.quasara.eracuni.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

public class RequestMethod {

    @JacksonXmlProperty(isAttribute = true)
    private String name;

    /**
     * Unwrapped, so each entry is written as its own parameter element directly inside method.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "parameter")
    private List<RequestMethodParameter> parameters;

    /**
     * Starts with an empty, mutable list. Callers add parameters through getParameters(), since no
     * other method changes the list.
     */
    public RequestMethod(String name) {
        this.name = name;
        this.parameters = new ArrayList<>();
    }

    public List<RequestMethodParameter> getParameters() {
        return parameters;
    }

}
