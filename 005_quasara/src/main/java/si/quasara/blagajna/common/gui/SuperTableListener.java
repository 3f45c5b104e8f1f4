/*
 * Notifies listeners that a super table was modified, passing that table.
 */
package si.quasara.blagajna.common.gui;

import java.util.EventListener;

public interface SuperTableListener extends EventListener {

    void tableModified(JSuperTable table);
}
