/*
 * Wraps one validation message, which is set only by the constructor and returned unchanged by
 * getMessage.
 */
package si.quasara.edavki.bon.service;

public class DocumentValidationError {

    private String message;

    public DocumentValidationError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

}
