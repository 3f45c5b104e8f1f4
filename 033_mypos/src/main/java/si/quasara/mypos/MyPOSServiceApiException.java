/*
 * Unchecked error carrying a numeric code, a symbolic message and free-text detail. The detail is
 * what getMessage() returns, while the code and the name have their own getters.
 */
package si.quasara.mypos;

import si.quasara.mypos.data.ResultStatusMessage;

public class MyPOSServiceApiException extends RuntimeException {

    private int errorCode;
    private String errorMessage;

    public MyPOSServiceApiException() {
        this(ResultStatusMessage.UNDEFINED_ERROR, "Undefined api exception.");
    }

    public MyPOSServiceApiException(ResultStatusMessage resultStatusMessage, String additionalInfo) {
        // The symbolic message is the enum constant's name, so passing a ResultStatusMessage gives
        // a matching code and name pair.
        this(resultStatusMessage.getCode(), resultStatusMessage.name(), additionalInfo);
    }

    public MyPOSServiceApiException(int errorCode, String errorMessage, String additionalInfo) {
        super(additionalInfo);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
