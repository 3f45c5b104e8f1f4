/*
 * Called on the Swing event thread after heap use changes.
 */
package si.quasara.blagajna.common.util;

import java.util.EventListener;

public interface VirtualMemoryCheckerListener extends EventListener {

    public void virtualMemoryHasChanged();

}
