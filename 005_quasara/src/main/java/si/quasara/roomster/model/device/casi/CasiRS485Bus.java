/*
 * Adapts a raw RS485 byte exchange to CASI commands: it sends the command's bytes with the
 * command's own receive timeout and parses any reply bytes into a Response. A missing reply comes
 * back as null, which CasiDeviceController turns into DeviceNotRespondingException, while an
 * IOException is rethrown unchecked.
 */
package si.quasara.roomster.model.device.casi;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.roomster.model.device.casi.command.ShortCommand;
import si.quasara.roomster.model.device.casi.response.InputStreamResponseSource;
import si.quasara.roomster.model.device.casi.response.Response;

public class CasiRS485Bus implements CasiBus {

    private static final Logger LOG = Logger.getLogger(CasiRS485Bus.class);

    private RS485Bus rs485Bus;

    public CasiRS485Bus(RS485Bus rs485Bus) {
        this.rs485Bus = rs485Bus;
    }

    @Override
    public Response sendAndReceive(ShortCommand command) {
        try {
            byte[] response = rs485Bus.sendAndReceive(command.getBytes(), command.getReceiveTimeout());
            if (response == null){
                return null;
            }else{
                return new InputStreamResponseSource(new ByteArrayInputStream(response)).readResponse();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
