/*
 * Groups the messages of one Opal result by kind into three arrays.
 */
package si.quasara.opal.dto;

/**
 * The errors, warnings and notices of Opal about one sent entry.
 */
public class ResponseMessages {

    /**
     * Each array starts empty, so a kind the answer omits reads as an empty array and loops need
     * no null check. An explicit JSON null would still set null.
     */
    private ResponseMessage[] errors = new ResponseMessage[0];
    private ResponseMessage[] warnings = new ResponseMessage[0];
    private ResponseMessage[] infos = new ResponseMessage[0];

    public ResponseMessages() {
    }

    public ResponseMessage[] getErrors() {
        return errors;
    }

    public void setErrors(ResponseMessage[] errors) {
        this.errors = errors;
    }

    public ResponseMessage[] getWarnings() {
        return warnings;
    }

    public void setWarnings(ResponseMessage[] warnings) {
        this.warnings = warnings;
    }

    public ResponseMessage[] getInfos() {
        return infos;
    }

    public void setInfos(ResponseMessage[] infos) {
        this.infos = infos;
    }
}
