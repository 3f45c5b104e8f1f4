/*
 * Builds short command 0x05, which powers the addressed device's Mifare reader up (data 1) or down
 * (data 0).
 */
package si.quasara.roomster.model.device.casi.command;

public class MifarePowerOnOffCommand extends ShortCommand {
	private boolean powerUp;

	public MifarePowerOnOffCommand(int address, boolean powerUp) {
		super(address);
		this.powerUp = powerUp;
	}

	@Override
	protected byte getCommandByte() {
		return 0x05;
	}

	@Override
	protected byte getDataByte() {
		return powerUp ? (byte) 0x01 : (byte) 0x00;
	}
}
