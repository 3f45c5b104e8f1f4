/*
 * Unchecked exception reporting that no product with the given code was found in the database.
 */
package si.quasara.blagajna.common.cashregister.wolt;

public class WoltProductNotFoundException extends RuntimeException {

    public WoltProductNotFoundException(String code) {
        super("Unknown Wolt product with code " + code + " not found in database.");
    }

}
