/*
 * Parses reply frames from a byte stream. It skips input until the pair 0x1A 0x09, then reads a
 * four-byte big-endian address, a command byte, a data byte, as many extra bytes as the chosen
 * Response asks for, an XOR checksum and a 0x0D terminator. The command byte selects the Response
 * type, and the data byte is set before the extra-byte count is asked for, since that count can
 * depend on it. A wrong terminator or checksum, or a stream ending mid-frame, yields null; an
 * unknown command byte raises IllegalArgumentException instead.
 */
package si.quasara.roomster.model.device.casi.response;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import si.quasara.common.util.ByteUtils;
import si.quasara.roomster.model.device.casi.ResponseSource;

public class InputStreamResponseSource implements ResponseSource {
	private static final Logger LOG = Logger.getLogger(InputStreamResponseSource.class);

	/**
	 * Always 1A (26 decimal).
	 *
	 * @return byte 0
	 */
	private static final byte MAGIC_BYTE_0 = 0x1A;

	/**
	 * Always 09 (9 decimal)
	 *
	 * @return byte 1
	 */
	private static final byte MAGIC_BYTE_1 = 0x09;

	private InputStream inputStream;
	/**
	 * Terminator that must directly follow the checksum byte.
	 */
	private static final byte EOF_BYTE = 0x0D;

	public InputStreamResponseSource(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public Response readResponse() throws IOException {
		try {
			readUntilMagic();
			byte[] addressBytes = readAddressBytes();
			byte commandByte = readByte();
			Response response = Response.createResponse(commandByte);
			if (response == null) {
				return null;
			}
			response.setAddress(toInt(addressBytes));
			byte dataByte = readByte();
			response.setDataByte(dataByte);
			byte[] additionalBytes = readBytes(response.getAdditionalByteCount());
			response.processAdditionalBytes(additionalBytes);
			byte checksum = readByte();
			byte eof = readByte();
			if (eof != EOF_BYTE) {
				LOG.warn("Expected EOF byte, but received " + ByteUtils.toHex(eof));
				return null;
			}
			byte calculatedChecksum = calculateChecksum(MAGIC_BYTE_0, MAGIC_BYTE_1, addressBytes, commandByte, dataByte,
					additionalBytes);
			if (calculatedChecksum == checksum) {
				return response;
			} else {
				LOG.warn("Calculated checksum " + calculatedChecksum + " did not match received checksum " + checksum);
				return null;
			}
		} catch (EOFException e) {
			return null;
		}
	}

	private byte calculateChecksum(byte magicByte1, byte magicByte2, byte[] addressBytes, byte
			commandByte, byte dataByte, byte[] additionalBytes) {
		// checksum is bitwise XOR of all bytes before the checksum byte.
		int checksum = 0;
		checksum ^= magicByte1;
		checksum ^= magicByte2;
		for (byte b : addressBytes) {
			checksum ^= b;
		}
		checksum ^= commandByte;
		checksum ^= dataByte;
		for (byte b : additionalBytes) {
			checksum ^= b;
		}
		// The bytes are sign-extended into the int, but XOR works bit by bit, so the low 8 bits
		// equal the XOR of the raw bytes.
		return (byte) (checksum & 0xFF);
	}

	/**
	 * @return byte 2-5
	 */
	private byte[] readAddressBytes() throws IOException {
		return new byte[] {
			readByte(),
			readByte(),
			readByte(),
			readByte(),
		};
	}

	private int toInt(byte[] bytes) {
		// Big-endian, matching how ShortCommand writes the address: 00 00 01 05 becomes 261. The
		// 0xFF masks stop a byte such as 0x80 from sign-extending.
		return	(bytes[0] & 0xFF) << 24 |
				(bytes[1] & 0xFF) << 16 |
				(bytes[2] & 0xFF) << 8 |
				(bytes[3] & 0xFF) << 0;
	}

	private void readUntilMagic() throws IOException {
		// detect MAGIC sequence
		byte previousByte = 0;
		while (true) {
			byte currentByte = readByte();
			// For input 05 1A 1A 09 the loop stops after the 09, so the next read is the first
			// address byte.
			if (previousByte == MAGIC_BYTE_0 && currentByte == MAGIC_BYTE_1) {
				break;
			}
			previousByte = currentByte;
		}
	}

	private byte[] readBytes(int count) throws IOException {
		byte[] bytes = new byte[count];
		for (int i=0; i<count; i++) {
			bytes[i] = readByte();
		}
		return bytes;
	}

	private byte readByte() throws IOException {
		int i = inputStream.read();
		if (i == -1) {
			throw new EOFException();
		}
		return (byte) i;
	}

}
