/*
 * Builds the ten-byte request frame used by every command: header bytes 26 and 9, the address in
 * bytes 2 to 5 with the most significant byte first, a command byte and a data byte supplied by
 * subclasses, an XOR check byte, and a closing 13. Equality and hashing here use only the runtime
 * class and the address.
 */
package si.quasara.roomster.model.device.casi.command;

import si.quasara.common.util.ByteUtils;

public abstract class ShortCommand {
	protected int address;

	public ShortCommand(int address) {
		this.address = address;
	}

	public int getAddress() {
		return address;
	}

	public byte[] getBytes() {
		return new byte[]{
				getByte0(),
				getByte1(),
				getByte2(),
				getByte3(),
				getByte4(),
				getByte5(),
				getCommandByte(),
				getDataByte(),
				getBCCByte(),
				getByte9(),
		};
	}

	/**
	 * Always 26.
	 *
	 * @return byte 0
	 */
	private byte getByte0() {
		return 26;
	}

	/**
	 * Always 9.
	 *
	 * @return byte 1
	 */
	private byte getByte1() {
		return 9;
	}

	protected abstract byte getCommandByte();

	/**
	 * 0 if not used.
	 *
	 * @return byte 7
	 */
	protected byte getDataByte() {
		return 0;
	}

	/**
	 * @return byte 5
	 */
	private byte getByte5() {
		return getByte(address, 0);
	}

	private byte getByte4() {
		return getByte(address, 1);
	}

	private byte getByte3() {
		return getByte(address, 2);
	}

	private byte getByte2() {
		return getByte(address, 3);
	}

	/**
	 * Takes one byte of the number, counting from the least significant: for address 0x0105, index
	 * 0 gives 0x05 and index 1 gives 0x01.
	 */
	private static byte getByte(long number, int index) {
		return (byte) ((number >> 8*index) & 0xFF);
	}

	private byte getBCCByte() {
		// For ResetCommand at address 1: 26 ^ 9 gives 0x13, XOR with address byte 0x01 gives 0x12,
		// and the zero command and data bytes leave 0x12.
		return (byte) (getByte0() ^ getByte1() ^ getByte2() ^ getByte3() ^
				getByte4() ^ getByte5() ^ getCommandByte() ^ getDataByte());
	}

	/**
	 * Always a carriage return byte.
	 *
	 * @return byte 9
	 */
	private byte getByte9() {
		return 13;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ShortCommand that = (ShortCommand) o;

		if (address != that.address) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return address;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + ByteUtils.toHex(getBytes()) + "]";
	}

	public long getReceiveTimeout() {
		return 100;
	}
}
