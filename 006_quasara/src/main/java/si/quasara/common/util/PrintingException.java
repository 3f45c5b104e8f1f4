package si.quasara.common.util;

import si.quasara.common.UserException;

/**
 * Printing failed; the message is shown to the user.
 */
public class PrintingException extends UserException {

    public PrintingException(String message) {
        super(message, message);
    }

    public PrintingException(Throwable cause) {
        super(cause);
    }
}
