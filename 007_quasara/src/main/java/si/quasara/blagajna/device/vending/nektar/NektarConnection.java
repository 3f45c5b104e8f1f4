/*
 * Serial link to one Nektar vending machine, built on the shared vending connection base from the
 * port parameters in its settings. It either sends a command and wraps the raw reply text in a
 * response, or sends without reading a reply. It also carries the dispensed-event handler that the
 * polling service calls for this machine.
 */
package si.quasara.blagajna.device.vending.nektar;

import java.io.IOException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.device.vending.AbstractVendingConnection;
import si.quasara.blagajna.device.vending.DispensedEventHandler;
import si.quasara.blagajna.device.vending.nektar.data.NektarCommand;
import si.quasara.blagajna.device.vending.nektar.data.NektarResponse;
import si.quasara.blagajna.device.vending.nektar.settings.NektarVendingSettings;

public class NektarConnection extends AbstractVendingConnection {

    private static final Logger LOG = Logger.getLogger(NektarConnection.class);
    
    private NektarVendingSettings settings;
    private DispensedEventHandler handler;
    
    public NektarConnection(NektarVendingSettings settings, DispensedEventHandler handler) {
        super(settings.getPortParameters());
        this.settings = settings;
        this.handler = handler;
    }
    
    /**
     * Copies the command into a 1024-byte buffer that the base call also fills with the reply. The
     * response text is then built from the first responseLength bytes of that same array, decoded
     * with the platform default charset. A command longer than 1024 bytes makes arraycopy throw.
     */
    protected NektarResponse sendAndReceive(NektarCommand command) throws IOException {
        LOG.info("Sending command to Nektar Vending machine: " + command);
        byte[] buf = new byte[1024];
        byte[] commandBytes = command.getCommandBytes();
        int commandLength = commandBytes.length;
        System.arraycopy(command.getCommandBytes(), 0, buf, 0, commandLength);
        
        // nastavi se v istem byte arrayu
        int responseLength = sendAndReceive(buf, commandLength, buf);
        String response = new String(buf, 0, responseLength);
        LOG.info("Raw reponse from Nektar: " + response);
        return new NektarResponse(response);
    }

    /**
     * Writes the command without waiting for a reply; the service uses it for the OK confirmation
     * after each check.
     */
    protected void send(NektarCommand command) throws IOException {
        writeOutput(command.getCommandBytes(), command.getCommandBytes().length);
    }


    public DispensedEventHandler getHandler() {
        return handler;
    }

}
