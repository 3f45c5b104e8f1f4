/*
 * Builds Bluetooth-service commands: a request for the service list, and a wrapper that forwards a
 * printer command to a device address, prefixed with that printer command's byte length.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.common.util.ByteUtils;
import si.quasara.mobile.orderman.sol.protocol.types.HermesService;

public class BluetoothCommand extends HermesCommand {

    protected BluetoothCommand(int addr, HermesCommandByte command, String data) {
        super(HermesService.BLUETOOTH, addr, command, data);
    }

    public static BluetoothCommand getBTServiceList() {
        return new BluetoothCommand(0, HermesCommandByte.GET_BT_SERVICE_LIST, "");
    }

    public static BluetoothCommand send(int addr, BluetoothPrinterCommand command) {
        String hexPrinterCommand = command.toHexString();
        // The length prefix counts bytes, which is half the printer command's hex string length.
        return new BluetoothCommand(addr, HermesCommandByte.SEND,
                ByteUtils.intToHex(hexPrinterCommand.length() / 2) + hexPrinterCommand);
    }

}
