package si.quasara.mobile.orderman.preloader;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.input.InputCommandType;

/**
 * Decodes a device status string in which every byte is two hex letters. Byte 0 is the major
 * version, byte 1 the minor version, byte 2 the feature and type flags, bytes 3-4 the file checksum,
 * byte 5 the file count, bytes 6-7 the macro checksum and byte 8 the macro count.
 */
public class StatusInfo {
	private static final Logger LOG = Logger.getLogger(StatusInfo.class);
	
	public static enum Type {LEO, DON, MAX, UNKNOWN}
	
	public BigDecimal version;
	public boolean card_reader;
	public boolean barcode_scanner;
	public boolean bluetooth;
	public Type deviceType;
	public int files_checksum;
	public int files_number;
	public int macro_checksum;
	public int macro_number;
	
	/**
	 * The counters and checksums start at -1, which no parsed value (0..65535) can equal, so
	 * staticDataChanged against this instance always returns true.
	 */
	public StatusInfo() {
		this.version = BigDecimal.ZERO;
		this.card_reader = false;
		this.barcode_scanner = false;
		this.bluetooth = false;
		this.deviceType = Type.MAX;
		this.files_checksum = -1;
		this.files_number = -1;
		this.macro_checksum = -1;
		this.macro_number = -1;
	}
	
	public StatusInfo(InputCommand input) {
		String data;
		
		if(input.inputCommandType == InputCommandType.ORDERMAN_POWER_ON_INSTR) {
			data = input.getArg();
		} else if(input.inputCommandType == InputCommandType.OM_STATUS_INSTR) {
			// skip the leading status byte:
			data = input.getArg().substring(2);
		} else {
			// Other command types leave every field at its Java default: version and deviceType
			// null, flags false, counters 0.
			return;
		}
		
		// Scale 2 puts the minor byte after the decimal point. For example, bytes 0x01 and 0x17
		// give 100 + 23 = 123, which becomes 1.23.
		this.version = BigDecimal.valueOf(100 * fromHex(data, 0) + fromHex(data, 1), 2);
		
		// Bit 0 is the card reader, bit 1 the barcode scanner and bit 3 bluetooth, all in byte 2.
		this.card_reader = (fromHex(data, 2) & 1) == 1;
		this.barcode_scanner = (fromHex(data, 2) & 2) == 2;
		this.bluetooth = (fromHex(data, 2) & 8) == 8;
		
		// The top two bits of byte 2 give 0..3. For example, 0x41 & 0xC0 = 0x40, and 0x40 / 64 =
		// 1, which is MAX. Only 3 reaches the default branch.
		int type = (fromHex(data, 2) & 0xC0) / 64;
		switch(type) {
			case 0: this.deviceType = Type.LEO; break;
			case 1: this.deviceType = Type.MAX; break;
			case 2: this.deviceType = Type.DON; break;
			default: this.deviceType = Type.UNKNOWN; break;
		}
        if (this.deviceType != Type.MAX) {
            LOG.warn("ERROR: Orderman device type is NOT MAX! It should ALWAYS be MAX!\n StatusInfo: " + this);
        }
		
		// Bytes 3 and 4, with byte 4 as the high byte.
		this.files_checksum = fromHexReverse(data, 3);
        LOG.info("file check: " + Integer.toHexString(this.files_checksum));
		this.files_number = fromHex(data, 5, 1);
        LOG.info("file number: " + this.files_number);
		this.macro_checksum = fromHexReverse(data, 6);
        LOG.info("macro check: " + this.macro_checksum);
		this.macro_number = fromHex(data, 8, 1);
        LOG.info("macro number: " + this.macro_number);
	}
	
	/**
	 * Read data from hex string 
	 * 
	 * @param length number of bytes. 1 byte == 2 letters
	 */
	protected int fromHex(String input, int index, int length) {
		// Byte index i covers letters 2*i up to 2*i+2*length. Input that is too short or not hex
		// is rethrown as IllegalArgumentException, with the index and the whole input in the
		// message.
		try {
			String data = input.substring(2*index, 2*index+2*length);
			return Integer.decode("0x"+data);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Cannot read StatusInfo from hex: " +
					"index: " + index +
					"; input: " + input, e);
		}
	}

	/**
	 * Read two bytes from hex string in reverse order, the second byte being the high byte
	 * 
	 * @param index position of the first byte.
	 */
	protected int fromHexReverse(String input, int index) {
		try {
			String data = input.substring(2*index+2, 2*index+4) + input.substring(2*index, 2*index+2); 
			return Integer.decode("0x"+data);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Cannot read StatusInfo from hex reverse: " +
					"index: " + index +
					"; input: " + input, e);
		}
	}
	
	/**
	 * Read single byte of data from hex string
	 * 
	 * @param index starting position in string. 
	 */
	protected int fromHex(String input, int index) {
		return fromHex(input, index, 1);
	}
	
	/**
	 * Only the file and macro counts and checksums are compared. Version, flags and device type
	 * are ignored.
	 */
	public boolean staticDataChanged(StatusInfo other) {
		return (this.files_number != other.files_number
				|| this.files_checksum != other.files_checksum
				|| this.macro_number != other.macro_number
				|| this.macro_checksum != other.macro_checksum);
	}
	
} // class StatusInfo
