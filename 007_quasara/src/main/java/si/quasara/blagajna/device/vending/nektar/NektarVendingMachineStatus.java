/*
 * States of the Nektar polling service, each localized through the key
 * "NektarVendingMachineStatus." plus the constant name, e.g. "NektarVendingMachineStatus.RUNNING".
 */
package si.quasara.blagajna.device.vending.nektar;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum NektarVendingMachineStatus implements Localized {

    RUNNING,
    STOPPED,
    ERROR;

    @Override
    public String toLocalizedString() {
        return I18n.i18n("NektarVendingMachineStatus." + this.name());
    }

}
