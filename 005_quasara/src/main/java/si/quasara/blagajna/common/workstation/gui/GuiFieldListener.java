/*
 * Callback for a changed GuiField; it extends EventListener so it can be held in an
 * EventListenerList.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.EventListener;

import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;

public interface GuiFieldListener extends EventListener {
    void stateChanged(GuiField guiField);
}
