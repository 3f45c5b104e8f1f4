/*
 * Builds the vending-machine settings from the current workstation's configuration. It pairs the
 * machine alias with COM-port parameters made from the configured port and the machine type's port
 * setting.
 */
package si.quasara.blagajna.device.vending.nektar.settings;

import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.data.ComPortParameters;

public class NektarSettingsProvider {


    public static List<NektarVendingSettings> getSettings() {
        List<NektarVendingSettings> settings = new ArrayList<NektarVendingSettings>();
        Workstation workstation = Workstation.currentWorkstation();

        // Each call returns a new list holding exactly one entry, for the current workstation's
        // single machine.
        settings.add(
                new NektarVendingSettings(
                        workstation.getVendingMachineAlias(),
                        new ComPortParameters(
                                workstation.getVendingMachinePort(),
                                workstation.getVendingMachineType().getComPortSetting())));

        return settings;
    }


}
