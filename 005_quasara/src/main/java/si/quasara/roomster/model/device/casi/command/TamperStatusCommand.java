/*
 * Short command 0x01 for an address, using the default zero data byte and the 100 ms timeout.
 */
package si.quasara.roomster.model.device.casi.command;

/**
 * Requests tamper monitor statuses.
 */
public class TamperStatusCommand extends ShortCommand {
	public TamperStatusCommand(int address) {
		super(address);
	}

	@Override
	protected byte getCommandByte() {
		return 0x01;
	}
}
