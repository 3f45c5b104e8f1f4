/*
 * A checked exception for a Hermes event that is malformed or not supported, which EventHandler
 * logs instead of rethrowing.
 */
package si.quasara.mobile.orderman.sol.protocol;

public class EventParseException extends Exception {
    public EventParseException(String message) {
        super(message);
    }
}
