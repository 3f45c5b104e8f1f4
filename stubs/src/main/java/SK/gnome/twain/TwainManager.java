/*
 * Stand-in for the commercial TWAIN scanning library's source manager, which no registry serves.
 * A scanner device is not rebuilt: this manager reports no TWAIN sources, and selecting one gives
 * none.
 */
package SK.gnome.twain;

import java.awt.Component;

public class TwainManager {

    public static TwainSource[] listSources() throws TwainException {
        return new TwainSource[0];
    }

    public static TwainSource selectSource(Component parent) throws TwainException {
        return null;
    }

    public static void close() throws TwainException {
    }
}
