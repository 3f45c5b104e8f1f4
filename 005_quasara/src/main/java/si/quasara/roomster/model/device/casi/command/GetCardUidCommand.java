package si.quasara.roomster.model.device.casi.command;

/**
 * Asks the Mifare reader for the UID of the inserted card; the reply is a GetCardUidResponse. Data
 * byte 1 has the reader powered up for the read, 0 reads as it is.
 */
public class GetCardUidCommand extends ShortCommand {
	private boolean powerUp;

	public GetCardUidCommand(int address, boolean powerUp) {
		super(address);
		this.powerUp = powerUp;
	}

	@Override
	protected byte getCommandByte() {
		return 0x02;
	}

	@Override
	protected byte getDataByte() {
		return powerUp ? (byte) 0x01 : (byte) 0x00;
	}
}
