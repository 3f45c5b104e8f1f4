/*
 * Unchecked exception signalling that the weight-scale library failed its checksum check.
 */
package si.quasara.blagajna.device.scale;

public class InvalidLibraryException extends RuntimeException {
    public InvalidLibraryException(String message) {
        super(message);
    }
}
