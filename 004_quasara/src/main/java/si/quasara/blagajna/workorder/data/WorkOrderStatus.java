/*
 * Lists the lifecycle states of a work order; each constant localizes itself by looking up the key
 * WorkOrderStatus.<name> through I18n.
 */
package si.quasara.blagajna.workorder.data;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum WorkOrderStatus implements Localized
{
    PLANNED,
    OPEN,
    IN_PROGRESS,
    CLOSED,
    CANCELLED,
    ;

    @Override
    public String toLocalizedString()
    {
        return I18n.i18n("WorkOrderStatus." + name());
    }
}
