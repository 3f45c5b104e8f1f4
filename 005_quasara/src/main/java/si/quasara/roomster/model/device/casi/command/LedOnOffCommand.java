/*
 * Builds short command 0x06, which switches the addressed device's LED on (data 1) or off (data 0)
 * and waits 100 ms for a reply.
 */
package si.quasara.roomster.model.device.casi.command;

public class LedOnOffCommand extends ShortCommand {
	private boolean powerUp;

	public LedOnOffCommand(int address, boolean powerUp) {
		super(address);
		this.powerUp = powerUp;
	}

	@Override
	protected byte getCommandByte() {
		return 0x06;
	}

	@Override
	protected byte getDataByte() {
		return powerUp ? (byte) 0x01 : (byte) 0x00;
	}

	@Override
	public long getReceiveTimeout() {
		return 100;
	}
}
