package si.quasara.common;

import java.awt.event.KeyEvent;

/**
 * Plugin to process keyboard wedge data.
 */
public interface KeyboardWedgePlugin {

    /**
     * Process keyboard wedge input.
     *
     * @param text scanned input
     */
    public void process(String text);

    /**
     * Process special key commands.
     *
     * @param event key event
     */
    public boolean processSpecial(KeyEvent event);
}
