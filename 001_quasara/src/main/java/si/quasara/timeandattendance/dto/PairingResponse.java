/*
 * XML response to pairing that returns an API key and a username together with the moment this
 * response object was created.
 */
package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

@JacksonXmlRootElement(localName = "pairing")
public class PairingResponse {

    @JacksonXmlProperty(localName = "apiKey")
    private String apiKey;

    @JacksonXmlProperty(localName = "username")
    private String username;

    /**
     * Written as a string in the pattern day.month.year hour:minute:second on a 24-hour clock,
     * rendered in the CET time zone regardless of the server's default zone.
     */
    @JacksonXmlProperty(localName = "createdTimestamp")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd.MM.yyyy HH:mm:ss", timezone = "CET")
    private Date createdTimestamp;

    public PairingResponse(String apiKey, String username) {
        this.apiKey = apiKey;
        this.username = username;
        // Taken from the system clock when the response is built.
        this.createdTimestamp = new Date();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUsername() {
        return username;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

}
