package si.quasara.blagajna.device.programmablekeyboard;

import java.util.EventListener;

/**
 * Listener za programabilne tipke.
 *
 */
public interface ProgrammableKeyboardReaderListener extends EventListener {
    /**
     * Metoda se kliče ob pritisku na programabilno tipko.
     * @param key kodo tipke kot niz
     */
    void keyPressed(String key);
}
