package si.quasara.bizbox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error body the server sends with a failed call; only its message is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BizBoxError {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
