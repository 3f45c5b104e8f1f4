/*
 * The code and text of one message in an Opal result, which Jackson reads through the setters.
 */
package si.quasara.opal.dto;

/**
 * A message of Opal about one sent entry.
 */
public class ResponseMessage {

    private String code;
    private String message;

    public ResponseMessage() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
