package si.quasara.timeandattendance.dto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Body of the pairing request: the pairing code shown to the user.
 */
@JacksonXmlRootElement(localName = "pairing")
public class PairingRequest {

    @JacksonXmlProperty(localName = "code")
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
