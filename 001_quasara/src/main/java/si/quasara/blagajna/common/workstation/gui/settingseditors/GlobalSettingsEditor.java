package si.quasara.blagajna.common.workstation.gui.settingseditors;

import javax.swing.JComponent;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;

/**
 * Edits a group of global settings on one panel of a settings form.
 */
public interface GlobalSettingsEditor {

    JComponent getSettingsPanel();

    void setData(GlobalSettings globalSettings);

    void updateData(GlobalSettings globalSettings);

    boolean isModified(GlobalSettings globalSettings);
}
