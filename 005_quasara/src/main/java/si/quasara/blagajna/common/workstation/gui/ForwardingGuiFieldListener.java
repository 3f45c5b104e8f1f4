/*
 * Listener that re-announces a state change from an inner field to every listener registered on
 * the wrapping field.
 */
package si.quasara.blagajna.common.workstation.gui;

import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;

public class ForwardingGuiFieldListener implements GuiFieldListener {
    private GuiField guiField;

    public ForwardingGuiFieldListener(GuiField field) {
        this.guiField = field;
    }

    @Override
    public void stateChanged(GuiField guiField) {
        EventListenerList listenerList = this.guiField.getGuiFieldListeners();
        for (GuiFieldListener listener : listenerList.getListeners(GuiFieldListener.class)) {
            // The incoming argument is ignored; each listener receives the wrapping field instead.
            listener.stateChanged(this.guiField);
        }
    }
}
