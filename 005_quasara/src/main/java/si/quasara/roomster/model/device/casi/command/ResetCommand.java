/*
 * Short command 0x00 sent to the given address with data byte 0.
 */
package si.quasara.roomster.model.device.casi.command;

public class ResetCommand extends ShortCommand {
	public ResetCommand(int address) {
		super(address);
	}

	@Override
	protected byte getCommandByte() {
		return 0x00;
	}
}
