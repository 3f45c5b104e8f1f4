/*
 * Holds the result code and text of an AddAdditionalService call; only the code "0" counts as
 * success, and a null code counts as failure.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

public class AddAdditionalServiceResponse {

    private static final String RESULT_OK = "0";

    private final String resultCode;
    private final String resultText;

    public AddAdditionalServiceResponse(String resultCode, String resultText) {
        this.resultCode = resultCode;
        this.resultText = resultText;
    }

    public boolean isSuccess() {
        return RESULT_OK.equals(resultCode);
    }

    public String getResultText() {
        return resultText;
    }
}
