/*
 * Builds short command 0x07, which sets two relays on the addressed device at once by packing both
 * states into the data byte. Equality and hashing also cover both relay flags.
 */
package si.quasara.roomster.model.device.casi.command;

public class RelayOnOffCommand extends ShortCommand {
	private boolean relay1PowerOn;
	private boolean relay2PowerOn;

	public RelayOnOffCommand(int address, boolean relay1PowerOn, boolean relay2PowerOn) {
		super(address);
		this.relay1PowerOn = relay1PowerOn;
		this.relay2PowerOn = relay2PowerOn;
	}

	@Override
	protected byte getCommandByte() {
		return 0x07;
	}

	@Override
	protected byte getDataByte() {
		// Relay 1 goes to bit 4 and relay 2 to bit 0, so both on gives 0x11 and only relay 1 gives
		// 0x10.
		return (byte) ((relay1PowerOn ? 1 : 0) << 4 | (relay2PowerOn ? 1 : 0));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		RelayOnOffCommand that = (RelayOnOffCommand) o;

		if (relay1PowerOn != that.relay1PowerOn) return false;
		if (relay2PowerOn != that.relay2PowerOn) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (relay1PowerOn ? 1 : 0);
		result = 31 * result + (relay2PowerOn ? 1 : 0);
		return result;
	}

	@Override
	public long getReceiveTimeout() {
		return 100;
	}
}
