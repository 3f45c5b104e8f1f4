/*
 * Decodes a card-reader reply whose data byte names the card type and so decides how many
 * serial-number bytes follow it. The frame parser sets the data byte, asks getAdditionalByteCount,
 * reads that many bytes and passes them to processAdditionalBytes, which stores them as a hex
 * string in uid. The is-queries then classify the same data byte.
 */
package si.quasara.roomster.model.device.casi.response;

import si.quasara.common.util.ByteUtils;

/**
 * Invoke {@link si.quasara.roomster.model.device.casi.command.MifarePowerOnOffCommand} first to activate the Mifare
 * RFID reader.
 */
public class GetCardUidResponse extends Response {
	public static final byte COMMAND_BYTE = 0x02;
	private static final int ULTRALIGHT_SERIAL_NUMBER_LENGTH = 7;
	private static final int CLASSIC_SERIAL_NUMBER_LENGTH = 4;

	private static final byte DATA_BYTE_MIFARE_ULTRALIGHT_CARD = 0x00;
	private static final byte DATA_BYTE_MIFARE_1K_CARD = 0x01;
	private static final byte DATA_BYTE_MIFARE_4K_CARD = 0x02;
	private static final byte DATA_BYTE_MIFARE_MINI_CARD = 0x03;
	private static final byte DATA_BYTE_NON_MIFARE_CARD_INSERTED = (byte) 0x88;
	private static final byte DATA_BYTE_NO_CARD_INSERTED = (byte) 0xFF;

	private String uid;

	public String getUid() {
		return uid;
	}

	@Override
	public int getAdditionalByteCount() {
		// 0xFF and 0x88 carry no UID, Ultralight sends 7 bytes, and the 1K, 4K and Mini types send
		// 4. Any other value throws IllegalStateException, which readResponse does not catch.
		switch (getDataByte()) {
			case DATA_BYTE_NO_CARD_INSERTED:
			case DATA_BYTE_NON_MIFARE_CARD_INSERTED:
				return 0;
			case DATA_BYTE_MIFARE_ULTRALIGHT_CARD:
				return ULTRALIGHT_SERIAL_NUMBER_LENGTH;
			case DATA_BYTE_MIFARE_1K_CARD:
			case DATA_BYTE_MIFARE_4K_CARD:
			case DATA_BYTE_MIFARE_MINI_CARD:
				return CLASSIC_SERIAL_NUMBER_LENGTH;
			default:
				throw new IllegalStateException("Unknown data byte " + ByteUtils.toHex(getDataByte()));
		}
	}

	@Override
	public void processAdditionalBytes(byte[] additionalBytes) {
		setUid(ByteUtils.toHex(additionalBytes));
	}

	private void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * A non-Mifare card counts as inserted here, because only 0xFF means no card;
	 * isMifareCardInserted excludes both cases.
	 */
	public boolean isCardInserted() {
		return getDataByte() != DATA_BYTE_NO_CARD_INSERTED;
	}

	public boolean isNonMifareCard() {
		return getDataByte() == DATA_BYTE_NON_MIFARE_CARD_INSERTED;
	}

	public boolean isMifareCardInserted() {
		return isCardInserted() && !isNonMifareCard();
	}
}
