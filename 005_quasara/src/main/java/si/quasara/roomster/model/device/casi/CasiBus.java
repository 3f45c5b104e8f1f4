package si.quasara.roomster.model.device.casi;

import si.quasara.roomster.model.device.casi.command.ShortCommand;
import si.quasara.roomster.model.device.casi.response.Response;

/**
 * One physical bus shared by several device addresses.
 */
public interface CasiBus {

    /**
     * Sends the command and returns the device's response, or null if none was received.
     */
    Response sendAndReceive(ShortCommand command);
}
