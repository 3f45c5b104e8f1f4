/*
 * Unchecked exception that keeps a numeric error code next to the description used as its message.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

public class FidelityException extends RuntimeException {
    private int errorCode;

    public FidelityException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }
}
