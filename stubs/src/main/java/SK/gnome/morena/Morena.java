/*
 * Stand-in for the commercial TWAIN scanning library's (Morena) entry class, which no registry
 * serves. This stand-in opens no native driver, so there is nothing to close.
 */
package SK.gnome.morena;

public class Morena {

    public static void close() throws MorenaException {
    }
}
