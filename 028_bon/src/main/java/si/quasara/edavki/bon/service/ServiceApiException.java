package si.quasara.edavki.bon.service;

/**
 * Error answered by the service (HTTP 400 or 500). Unchecked, so the response filters can throw it
 * through the client.
 */
public class ServiceApiException extends RuntimeException {

    private String errorCode;
    private Integer statusCode;

    public ServiceApiException() {
    }

    /**
     * The additional info is the message.
     */
    public ServiceApiException(String errorCode, Integer statusCode, String additionalInfo) {
        super(additionalInfo);
        this.errorCode = errorCode;
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
