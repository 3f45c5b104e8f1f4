/*
 * Lists the billing frequencies a maintenance contract can have, which MaintenanceContract
 * requires to be non-null. Each constant's display text comes from the I18n key
 * "MaintenanceContractFrequency." plus its name, so renaming a constant changes its key.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum MaintenanceContractFrequency implements Localized
{
    YEARLY,
    MONTHLY,
    GRATIS,
    MONTHLY_OTHER_COMPANY,
    MONTHLY_COMPANY_WITH_MANY_ORG_UNITS,
    MONTHLY_AND_YEARLY,
    YEARLY_OTHER_COMPANY,
    YEARLY_COMPANY_WITH_MANY_ORG_UNITS,
    MONTHLY_VIA_T2;

    public String toLocalizedString()
    {
        return I18n.i18n("MaintenanceContractFrequency." + name());
    }
}
