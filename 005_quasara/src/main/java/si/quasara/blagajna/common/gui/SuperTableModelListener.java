/*
 * Notifies listeners that a super table model changed, passing the model itself.
 */
package si.quasara.blagajna.common.gui;

import java.util.EventListener;

public interface SuperTableModelListener extends EventListener {

    void tableModelModified(SuperTableModel superTableModel);

}
