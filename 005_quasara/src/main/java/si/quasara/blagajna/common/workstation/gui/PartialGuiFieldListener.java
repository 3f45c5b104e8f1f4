/*
 * Declares an EventListener callback that receives a PartialGuiField and an int access mode when
 * that field's partial state changes.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.util.EventListener;

import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;

public interface PartialGuiFieldListener extends EventListener {
	
	void partialStateChanged(PartialGuiField guiField, int accessMode);

}
