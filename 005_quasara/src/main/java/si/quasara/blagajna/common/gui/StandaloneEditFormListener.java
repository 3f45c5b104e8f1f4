/*
 * Notifies listeners that an edit form's data was modified or that editing was cancelled.
 */
package si.quasara.blagajna.common.gui;

import java.util.EventListener;

public interface StandaloneEditFormListener<DATA> extends EventListener {

    void formDataModified(DATA data);

    void formCancelled();
}
