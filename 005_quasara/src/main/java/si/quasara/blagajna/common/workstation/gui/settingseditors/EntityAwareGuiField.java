package si.quasara.blagajna.common.workstation.gui.settingseditors;

import si.quasara.common.data.Entity;

/**
 * A gui field that uses an entity on which the field that implements this interface is located.
 */
public interface EntityAwareGuiField extends GuiField {

    /**
     * A setter method for setting entity
     */
    public void setEntity(Entity of);

}
