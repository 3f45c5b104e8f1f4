package si.quasara.blagajna.common.workstation;

import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.data.Entity;

/**
 * Called with null for the common editor and once per entity for the per-entity fields.
 */
public interface GuiFieldFactory
{

    /**
     * Creates GUI field for the given entity, which may be null.
     */
    GuiField createField(Entity entity);
}
