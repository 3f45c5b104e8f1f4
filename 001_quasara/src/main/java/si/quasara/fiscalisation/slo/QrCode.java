package si.quasara.fiscalisation.slo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import si.quasara.blagajna.printer.DraftPrint;

/**
 * A QR code with its value, drawn as an image or as printer commands (ESC/POS raster or Star line mode).
 */
public class QrCode {
	/** Values longer than the 60 digits of a Slovenian tax QR code need a larger print. */
	private static final int SMALL_VALUE_LENGTH = 60;

	private final String value;

	public QrCode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean isLarge() {
		return value.length() > SMALL_VALUE_LENGTH;
	}

	/**
	 * The value cut into count consecutive parts of equal length (the last may be shorter), each
	 * printed as its own Code 128 bar code where a printer has no QR codes.
	 */
	public String[] splitToCodes128(int count) {
		String[] codes = new String[count];
		int length = (value.length() + count - 1) / count;
		for (int i = 0; i < count; i++) {
			codes[i] = value.substring(Math.min(i * length, value.length()), Math.min((i + 1) * length, value.length()));
		}
		return codes;
	}

	public BufferedImage getImage(int size) {
		return MatrixToImageWriter.toBufferedImage(encode(size));
	}

	private BitMatrix encode(int size) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
		hints.put(EncodeHintType.MARGIN, 1);
		try {
			return new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			throw new IllegalStateException("Can not encode QR code " + value, e);
		}
	}

	/**
	 * ESC/POS raster bit image (GS v 0) of the code drawn at the given size in dots.
	 */
	public byte[] getEscPosPrint(int size) {
		return DraftPrint.getEscPosImage(getImage(size));
	}

	/**
	 * Star line mode commands: model 2, error correction M, cell size 4, then the data and print.
	 */
	public byte[] getStarlinePrint() {
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B);
		out.write('a');
		out.write(1);
		writeStar(out, 'S', 0, 2);
		writeStar(out, 'S', 1, 1);
		writeStar(out, 'S', 2, 4);
		out.write(0x1B);
		out.write(0x1D);
		out.write('y');
		out.write('D');
		out.write(1);
		out.write(0);
		out.write(data.length & 0xFF);
		out.write(data.length >> 8);
		out.write(data, 0, data.length);
		out.write(0x1B);
		out.write(0x1D);
		out.write('y');
		out.write('P');
		out.write(0x1B);
		out.write('a');
		out.write(0);
		return out.toByteArray();
	}

	private static void writeStar(ByteArrayOutputStream out, char function, int n1, int n2) {
		out.write(0x1B);
		out.write(0x1D);
		out.write('y');
		out.write(function);
		out.write(n1);
		out.write(n2);
	}
}
