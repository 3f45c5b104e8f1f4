/*
 * Builds one settings object per vending machine from the global configuration properties. The
 * count comes from Nektar.NumberOfVendingMachines and defaults to 0, so an absent key yields an
 * empty list, while a non-numeric value throws NumberFormatException. Machines are numbered from
 * 1, so a count of 2 reads keys under Nektar.1. and Nektar.2.
 */
package si.quasara.blagajna.device.vending.nektar.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.data.ComPortParameters;

public class NektarSettingsProvider {

    private static final String BASE_KEY = "Nektar.";
    private static final String MACHINES_COUNT_KEY = "NumberOfVendingMachines";
    private static final String SERIAL_PORT_KEY_PREFIX = "SerialPort";
    private static final String MACHINE_ALIAS_KEY = "Alias";

    public static List<NektarVendingSettings> getSettings() {
        Properties properties = Configuration.getProperties();
        List<NektarVendingSettings> settings = new ArrayList<>();
        int numberOfDevices = Integer.parseInt(properties.getProperty(BASE_KEY + MACHINES_COUNT_KEY, "0"));
        for (int i = 1; i <= numberOfDevices; i++) {
            NektarVendingSettings machineSettings = getSettingsForMachine(properties, i);
            settings.add(machineSettings);
        }
        return settings;
    }

    private static NektarVendingSettings getSettingsForMachine(Properties properties, int machineId) {
        // Port parameters are read under the prefix Nektar.<n>.SerialPort, and the alias comes
        // from Nektar.<n>.Alias, which is null if that key is absent.
        ComPortParameters comPortParameters = ComPortParameters.create(properties, BASE_KEY + machineId + "." + SERIAL_PORT_KEY_PREFIX);
        String alias = properties.getProperty(BASE_KEY + machineId + "." + MACHINE_ALIAS_KEY);
        return new NektarVendingSettings(alias, comPortParameters);
    }
}
