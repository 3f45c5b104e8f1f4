package si.quasara.roomster.model.device.casi.command;

/**
 * Sent to address 0xFF with command 0x0F, the byte BroadcastAddressResponse matches.
 */
public class BroadcastAddressCommand extends ShortCommand {
	public BroadcastAddressCommand() {
		super(0xFF);
	}

	@Override
	protected byte getCommandByte() {
		return 0x0F;
	}

	@Override
	public long getReceiveTimeout() {
		// receiving correct byte sequence may take a lot of time
		return 17000;
	}
}
