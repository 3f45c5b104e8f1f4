/*
 * Writes each command's bytes to the wrapped stream, first printing them as hex to standard
 * output; an IOException is rethrown unchecked.
 */
package si.quasara.roomster.model.device.casi;

import java.io.IOException;
import java.io.OutputStream;

import si.quasara.common.util.ByteUtils;
import si.quasara.roomster.model.device.casi.command.ShortCommand;

public class OutputStreamCommandSink implements CommandSink {

    private OutputStream outputStream;

    public OutputStreamCommandSink(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void sendCommand(ShortCommand command) {
        try {
            byte[] bytes = command.getBytes();
            System.out.println("Sending " + ByteUtils.toHex(bytes));
            outputStream.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
