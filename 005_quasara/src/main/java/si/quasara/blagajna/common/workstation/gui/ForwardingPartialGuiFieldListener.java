/*
 * Turns a sub-widget change into partialStateChanged calls, carrying that sub-widget's fixed
 * position, on the owning partial field's listeners.
 */
package si.quasara.blagajna.common.workstation.gui;

import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;

public class ForwardingPartialGuiFieldListener implements GuiFieldListener {
    private PartialGuiField guiField;
    private int position;

    public ForwardingPartialGuiFieldListener(PartialGuiField field, int position) {
        this.guiField = field;
        this.position = position;
    }

    @Override
    public void stateChanged(GuiField guiField) {
        EventListenerList listenerList = this.guiField.getGuiFieldListeners();
        // Only listeners registered under the PartialGuiFieldListener class key are reached; plain
        // GuiFieldListeners on the same list are skipped.
        for (PartialGuiFieldListener listener : listenerList.getListeners(PartialGuiFieldListener.class)) {
            listener.partialStateChanged(this.guiField, position);
        }
    }
}
