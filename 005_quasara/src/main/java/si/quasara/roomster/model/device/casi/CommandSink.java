/*
 * Accepts commands to send with no response expected.
 */
package si.quasara.roomster.model.device.casi;

import si.quasara.roomster.model.device.casi.command.ShortCommand;

public interface CommandSink {

    void sendCommand(ShortCommand shortCommand);
}
