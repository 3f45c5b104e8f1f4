/*
 * Two resource kinds whose display text is looked up under "ResourceType." plus the constant name.
 */
package si.quasara.blagajna.inventory.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum ResourceType
        implements Localized
{
    USER_RESOURCES, SERVICE_POINT_RESOURCES;

    public String toLocalizedString()
    {
        return I18n.i18n("ResourceType." + name());
    }
}
