/*
 * Unchecked exception that WoltServicePointProvider throws when a service point code is missing
 * for the current organization unit.
 */
package si.quasara.blagajna.common.cashregister.wolt;

public class WoltServicePointNotFoundException extends RuntimeException {

    public WoltServicePointNotFoundException(String code) {
        super("Wolt service point with code " + code + " not found in database.");
    }

}
