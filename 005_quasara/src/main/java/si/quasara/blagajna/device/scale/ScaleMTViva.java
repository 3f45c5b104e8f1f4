/*
 * Weighs an item on a Mettler-Toledo Viva scale over a serial port, using a binary record protocol
 * framed by control bytes. Each request packs unit price, tare and up to 13 characters of text
 * into record 05, sends it and reads one framed reply. handleResponse then drives the exchange by
 * recursion: ACK leads to a poll, NAK to a resend request, and a status record either throws a
 * UserException or repeats the weighing. A checksum record triggers the rotated CS/KW exchange,
 * and a weighing result record ends with a gross weight. init must configure the port and open the
 * streams first.
 */
package si.quasara.blagajna.device.scale;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.UserException;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.ByteUtils;
import si.quasara.common.util.StringUtils;

/**
 * Weight scale Mettler-Toledo Viva.
 * 
 */
public class ScaleMTViva extends SerialPortScale {

    private static final Logger LOG = Logger.getLogger(ScaleMTViva.class);
    
    /**
     * Control bytes for framing: EOT starts each outgoing packet, STX and ETX bracket a record,
     * and ESC separates its fields.
     */
    private static final byte STX = (byte) 0x02;
    private static final byte ETX = (byte) 0x03;
    private static final byte EOT = (byte) 0x04;
    private static final byte ENQ = (byte) 0x05;
    private static final byte ACK = (byte) 0x06;
    private static final byte NAK = (byte) 0x15;
    private static final byte ESC = (byte) 0x1B;
    
    /**
     * Receive timeout in milliseconds while waiting for a reply; the drain step in writeAndRead
     * uses 1 ms instead.
     */
    public static final int INITIAL_BYTE_TIMEOUT = 2000;
    
    /**
     * Seeds for the checksum exchange: sendChecksum rotates CS left and KW right, each as a 16-bit
     * value, by counts the scale sends.
     */
    public static final int CS = 0x4711;
    public static final int KW = 0xF336;

    // records
	public static final String RECORD_WEIGHING_RESULT = "02";
	/**
	 * Two-character record numbers, compared with bytes 1 and 2 of a reply that starts with STX
	 * and has ESC at byte 3.
	 */
	public static final String RECORD_STATUS_RESPONSE = "09";
	public static final String RECORD_CHECKSUMS = "11";

    private OutputStream out;
    private InputStream in;

    // checksum request d0 values
    private static final int CHECKSUMS_INVALID = 48;
    /**
     * These are the character codes of '0', '1' and '2', the d0 values of a record 11 request.
     */
    private static final int CHECKSUMS_VALID = 49;
    private static final int ANSWER_WITH_CHECKSUM = 50;

    // status codes
    private static final String NO_ERROR = "00";
    /**
     * Status codes come from bytes 4 and 5 of record 09; "00" and any code not listed make
     * handleStatusResponse send the weight request again.
     */
    private static final String GENERAL_ERROR = "01";
    private static final String PARITY_ERROR = "02";
    private static final String INVALID_RECORD_NUMBER = "10";
    private static final String INVALID_UNIT_PRICE = "11";
    private static final String INVALID_TARE_VALUE = "12";
    private static final String INVALID_TEXT = "13";
    private static final String SCALE_IS_STILL_IN_MOTION = "20";
    private static final String SCALE_WASNT_IN_MOTION_SINCE_LAST_OPERATION = "21";
    private static final String MEASUREMENT_IS_NOT_YET_FINISHED = "22";
    private static final String WEIGHT_IS_LESS_THAN_MINIMUM_WEIGHT = "30";
    private static final String SCALE_IS_LESS_THAN_ZERO = "31";
    private static final String SCALE_IS_OVERLOADED = "32";

	
	protected void init(SerialPort serialPort) throws TooManyListenersException, IOException {
		configureSerialPort();
		initStreams();
	}
	
	private void configureSerialPort() throws IOException {
		try {
			ComPortParameters comPortParameters = ComPortParameters.create(Configuration.getProperties(), "weightscale");
			comPortParameters.configureComPort(serialPort);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException("Could not set COM port parameters", e);
		}
	}

	private void initStreams() throws IOException {
		out = serialPort.getOutputStream();
		in = serialPort.getInputStream();
	}

	public Result getGrossWeightInGrams(String productName, Money grossUnitPrice, int tareWeightGrams) {
        try {
        	// Only IOException is caught here, so a UserException raised while handling replies
        	// reaches the caller unchanged.
        	return readWeightFromSerialPort(grossUnitPrice, tareWeightGrams, productName);
        } catch (IOException e) {
    		handleException(e);
    		throw new RuntimeException(e);
        }
	}

	private Result readWeightFromSerialPort(Money unitPrice, int tareWeightGrams, String text) throws IOException {
        byte[] weightRequest = createWeightRequestPacket(unitPrice, tareWeightGrams, text);
		byte[] response = writeAndRead(weightRequest);
		return handleResponse(unitPrice, tareWeightGrams, text, response);
    }

	private byte[] createWeightRequestPacket(Money unitPrice, int tareWeightGrams, String text) {
		// EOT STX 0 5 ESC p p p p p p ESC t t t t ESC T1 ... T13 ETX
		byte[] buf = new byte[] {EOT, STX, '0', '5',
				ESC, 0, 0, 0, 0, 0, 0, // unit price
				ESC, 0, 0, 0, 0,       // tare weight
				ESC, ' ', ' ', ' ', ' ', ' ', // text, 13 in total
				' ', ' ', ' ', ' ', ' ', ' ',
				' ', ' ', ETX};
		// Offsets follow the template: price at 5 to 10, tare at 12 to 15, text from 17. Each copy
		// overwrites template bytes, so text shorter than 13 characters keeps the trailing spaces.
		writeToArray(buf, 5, getBytes(unitPrice));
		writeToArray(buf, 12, getBytes(tareWeightGrams));
		writeToArray(buf, 17, getBytes(text));
		return buf;
	}

	private Result handleResponse(Money unitPrice, int tareWeightGrams, String text, byte[] response) throws IOException {
		
		// On ACK the result is polled with EOT ENQ and the reply goes back through this method, so
		// a series of ACKs recurses once per ACK.
		if (response.length > 0 && response[0] == ACK) {
			response = writeAndRead(new byte[] {EOT, ENQ});
			return handleResponse(unitPrice, tareWeightGrams, text, response);
		}
		else if (response.length > 0 && response[0] == NAK) {
			// After one NAK, record 08 is sent and its reply handled; a second NAK in a row ends
			// in a UserException.
			response = writeAndRead(new byte[] {EOT, STX, '0', '8', ETX});
			if (response.length > 0 && response[0] == NAK) {
				throw new UserException(I18n.i18n("ScaleMTViva.Nak2", "Error communicating with weight scale: Received NAK two times."));
			} else {
				return handleResponse(unitPrice, tareWeightGrams, text, response);
			}
		}
		else if (response.length == 0) {
			LOG.warn("Received no response from Mettler-Toledo VIVA");
			throw new UserException(I18n.i18n("ScaleMTViva.NoResponse", "Error communicating with weight scale: No response received."));
		} 
		else if (response.length >= 4 && response[0] == STX && response[3] == ESC) {
			String record = "" + (char) response[1] + (char) response[2];
			if (RECORD_WEIGHING_RESULT.equals(record)) {
				return handleWeighingResult(response, tareWeightGrams);
			}
			else if (RECORD_STATUS_RESPONSE.equals(record)) {
				return handleStatusResponse(unitPrice, tareWeightGrams, text, response);
			}
			else if (RECORD_CHECKSUMS.equals(record)) {
				return handleChecksumRequest(unitPrice, tareWeightGrams, text, response);
			}
			else {
				LOG.warn("Received unknown response from Mettler-Toledo VIVA: " + ByteUtils.toHex(response));
				throw new UserException(I18n.i18n("ScaleMTViva.UnknownResponse", "Error communicating with weight scale: Received unknown response: {0}", ByteUtils.toHex(response)));
			}
		}
		else {
			LOG.warn("Received unknown response from Mettler-Toledo VIVA: " + ByteUtils.toHex(response));
			throw new UserException(I18n.i18n("ScaleMTViva.UnknownResponse", "Error communicating with weight scale: Received unknown response: {0}", ByteUtils.toHex(response)));
		}
	}

	private Result handleStatusResponse(Money unitPrice, int tareWeightGrams, String text, byte[] response) throws IOException {
		// STX 0 9 ESC d0 d1 ESC d2 d3 ESC 2 0 ETX
		String status = "" + (char) response[4] + (char) response[5];
		LOG.info("Viva returned status: " + status);
		
		if (NO_ERROR.equals(status)) {
			// ok, do nothing
		} 
		else if (GENERAL_ERROR.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.GeneralError", "Error communicating with weight scale: General error"));
		}
		else if (PARITY_ERROR.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.ParityError", "Error communicating with weight scale: Parity error"));
		}
		else if (INVALID_RECORD_NUMBER.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidRecord", "Error communicating with weight scale: Invalid record number"));
		}
		else if (INVALID_UNIT_PRICE.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidUnitPrice", "Error communicating with weight scale: Invalid unit price"));
		}
		else if (INVALID_TARE_VALUE.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidTareValue", "Error communicating with weight scale: Invalid tare value"));
		}
		else if (INVALID_TEXT.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidText", "Error communicating with weight scale: Invalid text"));
		}
		else if (SCALE_IS_STILL_IN_MOTION.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.ScaleInMotion", "Scale is still in motion. Please try again."));
		}
		else if (SCALE_WASNT_IN_MOTION_SINCE_LAST_OPERATION.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.NoMotionSinceLastOperation", "Please pick up and lay down the weighed object and try again."));
		}
		else if (MEASUREMENT_IS_NOT_YET_FINISHED.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.MeasurementNotYetFinished", "Scale has not finished measuring. Please try again."));
		}
		else if (WEIGHT_IS_LESS_THAN_MINIMUM_WEIGHT.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.LessThanMinimum", "Scale shows weight is less than minimum weight. Reset the scale and try again."));
		}
		else if (SCALE_IS_LESS_THAN_ZERO.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.LessThanZero", "Scale shows weight is less than zero. Reset the scale and try again."));
		}
		else if (SCALE_IS_OVERLOADED.equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.Overloaded", "Scale is overloaded. Reset the scale and try again."));
		}

		// send weight request again
		return readWeightFromSerialPort(unitPrice, tareWeightGrams, text);
	}

	private Result handleChecksumRequest(Money unitPrice, int tareWeightGrams, String text, byte[] response) throws IOException {
		// STX 1 1 ESC d0 d1 d2 ETX
		int d0 = response[4];
		if (d0 == '0') { // checksums are invalid
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidChecksum", "Error communicating with weight scale: checksum is invalid!"));
		} 
		else if (d0 == '1') { // checksums are valid
			// send weight request again
			return readWeightFromSerialPort(unitPrice, tareWeightGrams, text);
		}
		else if (d0 == '2') { // send your checksums
			// Each rotation count is one hex digit, so 0 to 15; for example 'A' gives 10.
			int csLeft = Integer.parseInt("" + (char) response[5], 16);
			int kwRight = Integer.parseInt("" + (char) response[6], 16);
			response = sendChecksum(csLeft, kwRight);
			// The scale's reply to the checksums is dispatched like any other and may itself be a
			// record 11, whose d0 then decides between failing and repeating the weighing.
			return handleResponse(unitPrice, tareWeightGrams, text, response); // response from checksums
		}
		else {
			throw new UserException(I18n.i18n("ScaleMTViva.UnknownD0", "Error communicating with weight scale: unknown d0: " + ByteUtils.intToHex(d0)));
		}
	}

	private Result handleWeighingResult(byte[] response, int tareWeightGrams) {
		// STX 0 2 ESC 3 ESC w w w w w ESC t t t t t t ESC n n n n n n ETX
		int status = response[4];
		assert status == '3';
		// Fixed offsets from the layout: weight digits at 6 to 10, tare at 12 to 17, total at 19
		// to 24.
		String weightStr = new String(response, 6, 5);
		BigDecimal weight = new BigDecimal(weightStr);
		String tareStr = new String(response, 12, 6);
		BigDecimal tare = new BigDecimal(tareStr);
		String totalStr = new String(response, 19, 6);
		BigDecimal total = new BigDecimal(totalStr);
		
		// The tare passed in is added to the weight field to give the gross figure: weight "00430"
		// with a 150 g tare gives 580.
		int grossWeight = weight.intValue() + tareWeightGrams;
		return new Result(grossWeight);
	}

	private byte[] sendChecksum(int csLeft, int kwRight) throws IOException {
		LOG.info("Sending checksums. Left: " + csLeft + "; right: " + kwRight);
		// Example: rotateLeft(0x4711, 5) is 0xE228 and rotateRight(0xF336, 4) is 0x6F33, sent as
		// the ASCII characters "E228" and "6F33".
		int rotatedCS = rotateLeft(CS, csLeft);
		int rotatedKW = rotateRight(KW, kwRight);
		String csString = toHexString(rotatedCS);
		String kwString = toHexString(rotatedKW);
		// Record 10 carries both four-character hex strings back to back after a single ESC.
		byte[] checksumResponse = new byte[] {
				EOT, STX, '1', '0', ESC,
				(byte) csString.charAt(0),
				(byte) csString.charAt(1),
				(byte) csString.charAt(2),
				(byte) csString.charAt(3),
				(byte) kwString.charAt(0),
				(byte) kwString.charAt(1),
				(byte) kwString.charAt(2),
				(byte) kwString.charAt(3),
				ETX};
		byte[] response = writeAndRead(checksumResponse);
		if (response.length > 0 && response[0] == ACK) {
			LOG.info("Received ACK for checksums!");
		}
		return response;
	}


	// building byte[] to send to scale
	
	private void writeToArray(byte[] buf, int offset, byte[] bytes) {
		System.arraycopy(bytes, 0, buf, offset, bytes.length);
	}
	
	private byte[] getBytes(Money unitPrice) {
		// Price goes out in hundredths: 2.49 becomes 249 before padding to width 6, and intValue
		// drops smaller fractions. A null price sends zeros.
		String number = (unitPrice == null) ? "0" : String.valueOf(unitPrice.getAmount().multiply(new BigDecimal(100)).intValue());
		String price = StringUtils.leftPad(number, 6, '0');
		return price.getBytes();
	}

	private byte[] getBytes(int tareWeightGrams) {
		String number = String.valueOf(tareWeightGrams);
		// Tare in whole grams, padded to width 4; for example 150 is sent as "0150".
		String tare = StringUtils.leftPad(number.replaceAll("[.,]", ""), 4, '0');
		return tare.getBytes();
	}
	
	private byte[] getBytes(String text) {
		if (text == null) {
			text = "";
		}
		// cut text to 13 characters
		if (text.length() >= 13) {
			text = text.substring(0, 13);
		}
		try {
			// windows-1250 uses one byte per character, so at most 13 characters give at most 13
			// bytes, which fits the text field.
			return text.getBytes("windows-1250");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("Unsupported encoding windows-1250", ex);
		}
	}
    
    
    /**
     * Sends the buffer to the scale and reads the response.
     */
	private byte[] writeAndRead(byte[] buf) throws IOException {
		// The 1 ms timeout lets the drain loop end almost at once on a quiet port. Draining before
		// sending keeps leftover bytes from being read as the answer, and the long timeout is set
		// only afterwards so the real reply has time to arrive.
		enableReceiveTimeout(1);
		clearIncomingBuffer();
		enableReceiveTimeout(INITIAL_BYTE_TIMEOUT);
		send(buf);
		return readResponse();
	}

	private void clearIncomingBuffer() throws IOException {
		while (in.read() != -1); // reads until there are no more bytes with a very low timeout; removes trash from scale if any
	}

	private void enableReceiveTimeout(int readTimeout) throws IOException {
		try {
			serialPort.enableReceiveTimeout(readTimeout);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException("Could not enable receive timeout", e);
		}
	}
    
    private void send(byte[] buf) throws IOException {
		LOG.info("Sending to VIVA: " + ByteUtils.toHex(buf) + " (" + new String(buf) + ")");
		out.write(buf);
		out.flush();
	}

	private byte[] readResponse() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			baos.write(b);
			// ACK, NAK or ETX ends a message, and the scale is answered with EOT at once. If the
			// timeout comes first, the partial or empty buffer is returned, and an empty one leads
			// to the no-response error.
			if (b == ACK || b == NAK || b == ETX) {
				// end of message, answer with EOT
				send(new byte[] {EOT});
				break;
			}
		}
		byte[] bytes = baos.toByteArray();
		LOG.info("Received from VIVA: " + ByteUtils.toHex(bytes) + " (" + new String(bytes) + ")");
		return bytes;
	}

	// main method for testing
	public static void main(String[] args) {
		// Prints the binary forms of the seeds and some sample rotations, so the rotate helpers
		// can be checked by hand.
		System.out.println("0x4711: " + toBinaryString(CS));
		System.out.println("0xF336: " + toBinaryString(KW));
		System.out.println("0x4711 << D = 0x28E2: " + toBinaryString(0x28E2));
		System.out.println("0xF336 >> 9 = 0x9B79: " + toBinaryString(0x9B79));
		printBoth(rotateLeft(CS, 5));
		printBoth(rotateRight(KW, 4));
		
		int x = Integer.parseInt("0100011100010001", 2);
		System.out.println(Integer.toHexString(x));
		System.out.println(Integer.toHexString(rotateLeft(x, 9)));
	}
	

	private static void printBoth(int x) {
		System.out.println(toHexString(x) + ": " + toBinaryString(x));
	}

	private static String toBinaryString(int x) {
		return StringUtils.leftPad(Integer.toBinaryString(x), 16, '0');
	}

	private static String toHexString(int x) {
		// Gives four uppercase hex digits for values up to 0xFFFF, matching the fields of record
		// 10.
		return StringUtils.leftPad(Integer.toHexString(x), 4, '0').toUpperCase();
	}

	/**
	 * number = 0x4711 is 0100011100010001
	 * left = 5
	 */
	public static int rotateLeft(int number, int left) {
		// Rotates the 16-bit binary string by moving its first left bits to the end, e.g. 0x4711
		// by 5: "11100010001" + "01000" = 0xE228. left must be 0 to 16.
		String binary = StringUtils.leftPad(Integer.toBinaryString(number), 16, '0');
		String rotatedString = binary.substring(left) + binary.substring(0, left);
		return Integer.parseInt(rotatedString, 2);
	}
	
	public static int rotateRight(int number, int right) {
		String binary = StringUtils.leftPad(Integer.toBinaryString(number), 16, '0');
		// Moves the last right bits to the front, e.g. 0xF336 by 4: "0110" + "111100110011" =
		// 0x6F33. right must be 0 to 16.
		String rotatedString = binary.substring(16 - right) + binary.substring(0, 16 - right);
		return Integer.parseInt(rotatedString, 2);
	}

}
