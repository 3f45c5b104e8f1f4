/*
 * Checked exception for a failed API call, built from a cause and optionally a message or an
 * integer status that callers can read back.
 */
package si.quasara.ordering.wolt.exception;

public class WoltApiException extends Exception {

    /**
     * Stays null unless the cause-and-status constructor was used.
     */
    private Integer status;

    public WoltApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public WoltApiException(Throwable cause) {
        super(cause);
    }

    public WoltApiException(Throwable cause, Integer status) {
        this(cause);
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }

}
