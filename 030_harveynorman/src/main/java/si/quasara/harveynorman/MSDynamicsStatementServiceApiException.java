/*
 * Checked exception for the statement service; the SOAP client wraps each SOAP fault in it as
 * cause.
 */
package si.quasara.harveynorman;

/**
 * Error in MSDynamicsStatementServiceApi
 */

public class MSDynamicsStatementServiceApiException extends Exception {

    public MSDynamicsStatementServiceApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public MSDynamicsStatementServiceApiException(Throwable cause) {
        super(cause);
    }
}
