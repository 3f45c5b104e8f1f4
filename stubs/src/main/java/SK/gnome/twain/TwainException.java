/*
 * Stand-in for the commercial TWAIN scanning library's TWAIN exception, which no registry serves.
 */
package SK.gnome.twain;

import SK.gnome.morena.MorenaException;

public class TwainException extends MorenaException {

    public TwainException(String message) {
        super(message);
    }
}
