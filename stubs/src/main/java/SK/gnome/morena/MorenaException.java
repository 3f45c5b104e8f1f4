/*
 * Stand-in for the commercial TWAIN scanning library's (Morena) base exception, which no registry
 * serves. Only the members that the program calls.
 */
package SK.gnome.morena;

public class MorenaException extends Exception {

    public MorenaException(String message) {
        super(message);
    }
}
