/*
 * Header part of an Envelope, filled through setters and serialized by Jackson from its private
 * fields under the keys subject, from, to and params. Both from and to use ELocation.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Envelope header: subject, sender and recipient e-locations and the header params.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Header {
    @JsonProperty("subject")
    private String subject;

    @JsonProperty("from")
    private ELocation from;

    @JsonProperty("to")
    private ELocation to;

    /**
     * If left unset, this key is written as null under Jackson defaults rather than as an empty
     * param list.
     */
    @JsonProperty("params")
    private HeaderParams params;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(ELocation from) {
        this.from = from;
    }

    public void setTo(ELocation to) {
        this.to = to;
    }

    public void setParams(HeaderParams params) {
        this.params = params;
    }
}
