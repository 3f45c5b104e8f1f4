/*
 * Lists the kinds of maintenance contract. The constants NAJEM_PROGRAMA and
 * NAJEM_PROGRAMA_IN_OPREME are the two that MaintenanceContract treats as rental. Labels are
 * looked up under "MaintenanceContractType." plus the constant name.
 */
package si.quasara.blagajna.party.data.common;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum MaintenanceContractType implements Localized
{
    ADVANTIK_IN_VNOS_ARTIKLOV,
    QUASARA_BLAGAJNA,
    NEAKTUALEN_TIP_POGODBE,
    NAJEM_PROGRAMA_IN_VZDRZEVANJE_STROJNE,
    SAMO_HOTELSKI_PROGRAM,
    QUASARA_BLAGAJNA_AND_HOTEL_SW,
    NAJEM_PROGRAMA,
    NAJEM_PROGRAMA_IN_OPREME,
    DRUGO;

    @Override
    public String toLocalizedString()
    {
        return I18n.i18n("MaintenanceContractType." + name());
    }
}
