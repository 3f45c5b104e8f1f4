/*
 * Talks to one Nektar vending machine over a port set up by AbstractVendingConnection from the
 * settings' port parameters, and keeps the dispensed handler it was given. sendAndReceive copies a
 * command's bytes into a buffer, exchanges them through the inherited call, decodes the reply and
 * wraps it in a NektarResponse; send writes a command without reading a reply.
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

	public NektarConnection(final NektarVendingSettings settings, final DispensedEventHandler handler) {
		super(settings.getPortParameters());
		this.settings = settings;
		this.handler = handler;
	}

	protected NektarResponse sendAndReceive(final NektarCommand command) throws IOException {
		LOG.info("Sending command to Nektar Vending machine: " + command);
		// One 1024-byte buffer holds the outgoing command and then the reply; a command longer
		// than 1024 bytes makes arraycopy throw.
		byte[] buffer = new byte[1024];
		byte[] commandBytes = command.getCommandBytes();
		int commandSize = commandBytes.length;
		System.arraycopy(command.getCommandBytes(), 0, buffer, 0, commandSize);
		// The reply overwrites the command in the same buffer, and responseSize bytes from its
		// start are decoded.
		int responseSize = sendAndReceive(buffer, commandSize, buffer);
		// Decoded with the platform default charset; a negative size or one past 1024 makes the
		// String constructor throw.
		String rawResponse = new String(buffer, 0, responseSize);
		LOG.info("Raw reponse from Nektar: " + rawResponse);
		return new NektarResponse(rawResponse);
	}

	protected void send(NektarCommand command) throws IOException {
		LOG.info("Sending command to Nektar Vending machine: " + command);
		writeOutput(command.getCommandBytes(), command.getCommandBytes().length);
	}

	public DispensedEventHandler getHandler() {
		return handler;
	}

}
