/*
 * Lists the two kinds of work order, each localized by looking up the key WorkOrderType.<name>
 * through I18n.
 */
package si.quasara.blagajna.workorder.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkOrderType implements Localized
{
    PRODUCTION,
    SERVICE,
    ;

    @Override
    public String toLocalizedString()
    {
        return I18n.i18n("WorkOrderType." + name());
    }
}
