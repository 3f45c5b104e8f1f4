/*
 * Builds device-service commands, each addressed to 0: starting a session with two dword
 * arguments, and enabling power and flip state events, which carry no payload.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

import si.quasara.mobile.orderman.sol.protocol.types.HermesService;

public class DeviceCommand extends HermesCommand {

    /**
     * The varargs pieces go through concat to form a single payload.
     */
    private DeviceCommand(int addr, HermesCommandByte command, String... data) {
        super(HermesService.DEVICE, addr, command, concat(data));
    }

    public static DeviceCommand startSession(int sessionId, int time) {
        return new DeviceCommand(0, HermesCommandByte.START_SESSION, encodeDword(sessionId), encodeDword(time));
    }

    public static DeviceCommand enablePowerStateEvents() {
        return new DeviceCommand(0, HermesCommandByte.ENABLE_POWER_STATE_EVENTS);
    }

    public static DeviceCommand enableFlipStateEvents() {
        return new DeviceCommand(0, HermesCommandByte.ENABLE_FLIP_STATE_EVENTS);
    }

}
