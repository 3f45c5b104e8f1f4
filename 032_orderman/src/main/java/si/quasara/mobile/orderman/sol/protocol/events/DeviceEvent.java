/*
 * Base for DEVICE service events, which are always at address 0. Subclasses supply only the
 * command.
 */
package si.quasara.mobile.orderman.sol.protocol.events;

import si.quasara.mobile.orderman.sol.protocol.types.HermesService;

public abstract class DeviceEvent extends HermesEvent {
    protected DeviceEvent(int command) {
        super(HermesService.DEVICE.sid, command, 0);
    }
}
