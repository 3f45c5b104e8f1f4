/*
 * Holds one configured machine alias together with the serial port parameters used to reach it;
 * NektarSettingsProvider builds one per configured machine.
 */
package si.quasara.blagajna.device.vending.nektar.settings;

import si.quasara.common.data.ComPortParameters;

public class NektarVendingSettings {

    private String alias;
    private ComPortParameters portParameters;

    public NektarVendingSettings(String alias, ComPortParameters portParameters) {
        this.alias = alias;
        this.portParameters = portParameters;
    }

    public String getAlias() {
        return alias;
    }

    public ComPortParameters getPortParameters() {
        return portParameters;
    }
}
