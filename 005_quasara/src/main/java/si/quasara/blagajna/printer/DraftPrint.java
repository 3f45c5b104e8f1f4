/*
 * Collects printer output as an ordered list of byte chunks, then sends, prints or decodes it when
 * asked. Text goes through print, which strips carons on models without them, writes the euro sign
 * as EUR, indents each new line by the model's left margin and encodes it in cp852. Raw control
 * bytes from the model, or built here for bar codes, QR codes and raster images, go in unchanged
 * through special. The padding and column helpers size text against width. After sending or
 * writing, the buffer is replaced with an empty list, so content printed since the last output
 * goes out once.
 */
package si.quasara.blagajna.printer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.draftprint.DraftPrintUtils;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.draftprint.DraftPrinterModel;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

public class DraftPrint implements PosPrinter{

	/**
	 * Characters per line, taken from the model's page width; every centering, padding and column
	 * helper below measures against it.
	 */
	public int width;

	/**
	 * Ordered chunks of output; text and raw commands are appended whole and only joined or
	 * decoded when an output method runs.
	 */
	List<byte[]> byteData = new ArrayList<byte[]>();

	/**
	 * Each line break is written as this newline followed by left-margin spaces, so every
	 * following line starts indented; with a margin of 2 it is a newline and two spaces.
	 */
	private String marginString;
	private DraftPrinterModel printerModel;

	private static Logger LOG = Logger.getLogger(DraftPrint.class);

	public DraftPrint(String posPrinter) {
		// The posPrinter string selects the model, and with it the width, margin, command bytes
		// and caron support.
		printerModel = DraftPrinterModel.getPrinterModel(posPrinter);
		width = printerModel.getPageWidth();

		// Sets the printer's code page to match the cp852 encoding that print and println use for
		// text.
		byteData.add(printerModel.getCommand(DraftPrinterCommand.SELECT_CP852));
		marginString = "\n" + StringUtils.spaces(printerModel.getLeftMargin());
	}

	public byte[] getPrinterCommand(DraftPrinterCommand printerCommand) {
		return printerModel.getCommand(printerCommand);
	}

	public void printToDraftPrinter(String printer) {
		// A null or empty name fails before anything is sent; the buffer is reset only after
		// DraftPrintUtils.print returns, so content stays buffered if sending throws.
		if (printer == null || printer.length() == 0) {
			throw new NoPrinterException(true);
		}
		DraftPrintUtils.print(getContents(), printer);
		resetBuffer();
	}

	private byte[] getContents() {
		// Sizes the array first, then copies the chunks in order; chunks of 3 and 5 bytes give one
		// 8-byte array.
		int length = getDataLength();
		byte[] contents = new byte[length];
		int index = 0;
		for (byte[] bytes : byteData) {
			for (byte b : bytes) {
				contents[index] = b;
				index++;
			}
		}
		return contents;
	}

	private int getDataLength() {
		int length = 0;
		for (byte[] bytes : byteData) {
			length += bytes.length;
		}
		return length;
	}

	public void printToDraftPrinterWithoutCuttoff(String printer) {
		// Unlike printToDraftPrinter, this does not check the printer name; the two extra false
		// flags go to DraftPrintUtils.print unchanged.
		DraftPrintUtils.print(getContents(), printer, false, false);
		resetBuffer();
	}

	public void printOnPosPrinter() {
		// The name comes from the current workstation, so a workstation without a POS printer gets
		// NoPrinterException.
		printToDraftPrinter(Workstation.currentWorkstation().getPosPrinter());
	}

	public void printOnStdOut() {
		System.out.println(getAsString());
		resetBuffer();
	}

	public void printTo(PrintWriter printWriter) {
		// Only the newlines get a carriage return added; margin spaces and any command bytes
		// decoded as cp852 characters pass through as they are.
		printWriter.println(getAsString().replaceAll("\n", "\r\n"));
		resetBuffer();
	}

	private void resetBuffer() {
		// The new list is empty, so later output no longer starts with the SELECT_CP852 chunk the
		// constructor added.
		byteData = new ArrayList<byte[]>();
	}

	public String getAsString() {
		// Decodes each chunk on its own as cp852 and leaves the buffer untouched; command chunks
		// come out as characters too.
		try {
			StringBuilder sb = new StringBuilder();
			for (byte[] bytes : byteData) {
				sb = sb.append(new String(bytes, "cp852"));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void print(String s) {
		try {
			// The steps run in this order: caron removal when the model lacks support, the euro
			// sign to EUR, each newline to the margin string, then cp852 encoding, where
			// String.getBytes puts its replacement byte for characters cp852 cannot map.
			if (!printerModel.supportCarons()) {
				s = StringUtils.removeCarons(s);
			}

			// marginString holds only a newline and spaces, so replaceAll uses it as a literal
			// replacement.
			byte[] bytes = eurToSymbol(s).replaceAll("\n", marginString)
					.getBytes("cp852");
			byteData.add(bytes);
		} catch (UnsupportedEncodingException e) {
			throw new PrintingException(e);
		}
	}

	/**
	 * The text and the margin line break go in as two separate chunks.
	 */
	@Override
	public void println(String text) {
		print(text);
		println();
	}

	@Override
	public void newLine() {
		println();
	}

	@Override
	public void cutFull() {
		special(DraftPrinterCommand.CUT_FULL);
	}

	public void printQrCode(QrCode qrCode) {
		// 75 is the size used when none is given; the two-argument form passes it only to the
		// ESC/POS variant.
		printQrCode(qrCode, 75);
	}

	/**
	 * Starline printers draw the code with a fixed cell size, so size counts on ESC/POS printers
	 * only.
	 */
	@Override
	public void printQrCode(QrCode qrCode, int size) {
		if (printerModel.isStarlinePrinter()) {
			// Only the Starline branch adds a line break after the code.
			special(qrCode.getStarlinePrint());
			println();
		} else {
			special(qrCode.getEscPosPrint(size));
		}
	}

	/**
	 * Centered CODE128 (code set B) with the text printed below it, 80 dots high.
	 */
	@Override
	public void printBarCode(String value) {
		byte[] data = ("{B" + value).getBytes(StandardCharsets.US_ASCII);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B);
		out.write('a');
		out.write(1);
		out.write(0x1D);
		out.write('H');
		out.write(2);
		out.write(0x1D);
		out.write('h');
		out.write(80);
		out.write(0x1D);
		out.write('k');
		out.write(73);
		// The length is a single byte that counts the two-character code set prefix, and out.write
		// keeps only its low eight bits, so the value plus two must fit in 255.
		out.write(data.length);
		out.write(data, 0, data.length);
		// The line feed prints the bar code; ESC a 0 afterwards returns to left alignment for
		// later text.
		out.write(0x0A);
		out.write(0x1B);
		out.write('a');
		out.write(0);
		special(out.toByteArray());
	}

	/**
	 * The image is printed at its own size, as the graphical printer does with NO_RESIZE; the
	 * second argument is the height the graphical printer reserves for it.
	 */
	@Override
	public void printImage(BufferedImage img, int type) {
		// The type argument is not used; the bytes come from getEscPosImage.
		special(getEscPosImage(img));
	}

	/**
	 * ESC/POS raster bit image (GS v 0), centered; pixels darker than middle grey are printed.
	 */
	public static byte[] getEscPosImage(BufferedImage img) {
		int width = img.getWidth();
		int height = img.getHeight();
		// Each raster row is rounded up to whole bytes: width 200 gives 25 bytes, width 201 gives
		// 26.
		int bytesPerRow = (width + 7) / 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1B);
		out.write('a');
		out.write(1);
		out.write(0x1D);
		out.write('v');
		out.write('0');
		// Mode 0 is normal density; the next four bytes give the row width in bytes and the height
		// in dots, each low byte first.
		out.write(0);
		out.write(bytesPerRow & 0xFF);
		out.write(bytesPerRow >> 8);
		out.write(height & 0xFF);
		out.write(height >> 8);
		for (int y = 0; y < height; y++) {
			for (int b = 0; b < bytesPerRow; b++) {
				int bits = 0;
				for (int i = 0; i < 8; i++) {
					int x = b * 8 + i;
					if (x < width && isDark(img.getRGB(x, y))) {
						// The leftmost pixel of each group is the high bit; bits past the image
						// width stay zero, so the padding prints as paper.
						bits |= 0x80 >> i;
					}
				}
				out.write(bits);
			}
		}
		// The line feed ends the image, and ESC a 0 puts alignment back to left.
		out.write(0x0A);
		out.write(0x1B);
		out.write('a');
		out.write(0);
		return out.toByteArray();
	}

	private static boolean isDark(int argb) {
		// Transparent pixels count as paper.
		if ((argb >>> 24) < 128) {
			return false;
		}
		int red = (argb >> 16) & 0xFF, green = (argb >> 8) & 0xFF, blue = argb & 0xFF;
		// Brightness weights red, green and blue by 299, 587 and 114 out of 1000; pure red gives
		// 76245 / 1000 = 76, below 128, so it prints dark, while white gives 255 and stays paper.
		return (red * 299 + green * 587 + blue * 114) / 1000 < 128;
	}

	public void println() {
		try {
			// This is the same line break that print makes from newlines, so the margin is the
			// same whichever method is used.
			byteData.add(marginString.getBytes("cp852"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void special(byte[] bytes) {
		byteData.add(bytes);
	}

	@Override
	public void printlnDoubleSize(String textForPrint) {
		printDoubleSizeIfNecessary(textForPrint, true);
		println();
	}

	public void printDoubleSizeIfNecessary(String textForPrint,
			boolean necessary) {
		// With necessary false this is a plain print; with true the text sits between SIZE_DOUBLE
		// and SIZE_SINGLE, so the printer is back at single size afterwards.
		if (necessary)
			special(DraftPrinterCommand.SIZE_DOUBLE);

		print(textForPrint);

		if (necessary)
			special(DraftPrinterCommand.SIZE_SINGLE);
	}

	@Override
	public void printCenterDoubleHeight(String textForPrint) {
		printWithDifferentSize(textForPrint, DraftPrinterCommand.DOUBLE_HEIGHT);
	}

	private void printWithDifferentSize(String textForPrint,
			DraftPrinterCommand sizeCommand) {
		special(sizeCommand);
		// Double-size characters take two columns, so centering uses half the width: with width 48
		// the text is padded to 24, while double height keeps the full 48. No line break is added.
		print(cpad(textForPrint,
				sizeCommand == DraftPrinterCommand.SIZE_DOUBLE ? width / 2 : width));
		special(DraftPrinterCommand.SIZE_SINGLE);
	}

	@Override
	public void printCenterDoubleSize(String textForPrint) {
		printWithDifferentSize(textForPrint, DraftPrinterCommand.SIZE_DOUBLE);
	}

	@Override
	public void printCenterCompact(String textForPrint) {
		printCenter(textForPrint);
	}

	public static String eurToSymbol(String text) {
		// EUR is three characters where the sign was one, so the padding helpers convert before
		// measuring.
		return text.replace("€", "EUR");
	}

	private static String emptyIfNull(String text) {
		return StringUtils.emptyIfNull(text);
	}

	public static String lpad(String text, int length) {
		// Null becomes an empty string before the euro replacement, which would otherwise throw on
		// null.
		return StringUtils.lpad(eurToSymbol(emptyIfNull(text)), length);
	}

	public static String rpad(String text, int length) {
		return StringUtils.rpad(eurToSymbol(emptyIfNull(text)), length);
	}

	public static String mcpad(String text, int length) {
		return StringUtils.mcpad(eurToSymbol(emptyIfNull(text)), length);
	}

	public static String cpad(String text, int length) {
		return StringUtils.cpad(eurToSymbol(emptyIfNull(text)), length);
	}

	@Override
	public void printSingleLine() {
		println(StringUtils.repeatChar('-', width));
	}

	public void printSingleLineWithText(String text) {
		// The dashes are split around the text with any odd one on the right: width 40 and a
		// 9-character text give 31 dashes, 15 on the left and 16 on the right.
		int remaining = width - text.length();
		int left = remaining / 2;
		int right = remaining - left;
		print(StringUtils.repeatChar('-', left));
		print(text);
		println(StringUtils.repeatChar('-', right));
	}

	public void printlnCenter(String centerString) {
		println(cpad(centerString, width));
	}

	@Override
	public void printlnLeftRight(String leftString, String rightString) {
		printlnLeftRight(leftString, rightString, true);
	}

	@Override
	public void printlnLeftRightDoubleSize(String leftString, String rightString) {
		printlnLeftRight(leftString, rightString, true, true);
	}

	@Override
	public void printlnLeftRightBottomBorder(String leftString, String rightString) {
		printlnLeftRight(leftString, rightString);
		printSingleLine();
	}

	public void printlnLeftRight(String leftString, String rightString,
			boolean addNewLineAtEnd) {
		printlnLeftRight(leftString, rightString, addNewLineAtEnd, false);
	}

	/**
	 * A double-size right part counts as twice its length. With width 40, left "Total" and a
	 * 5-character right part at double size, 5 + 10 < 40, so the left is padded to 30 and the
	 * right fills the last 10 columns. When the two reach the width, the left gets its own line
	 * and the right goes on the next.
	 */
	public void printlnLeftRight(String leftString, String rightString,
			boolean addNewLineAtEnd, boolean doubleSizeRight) {
		leftString = eurToSymbol(emptyIfNull(leftString));
		rightString = eurToSymbol(emptyIfNull(rightString));

		if (rightString == null) {
			print(leftString);
		} else {
			int rightLength = doubleSizeRight ? rightString.length() * 2
					: rightString.length();

			if (leftString.length() + rightLength >= width) {
				println(leftString);
				printDoubleSizeIfNecessary(lpad(rightString, width),
						doubleSizeRight);
			} else {
				int pad = width - rightLength;
				print(rpad(leftString, pad));
				printDoubleSizeIfNecessary(rightString, doubleSizeRight);
			}
		}

		if (addNewLineAtEnd) {
			println();
		}
	}

	public String getParameterAsString(Map<String, Object> parameters,
			String parameterName) {
		// A missing key and a null value both give an empty string.
		Object o = parameters.get(parameterName);
		return o == null ? "" : o.toString();
	}

	/**
	 * strings needs one more entry than fraction; each column is width divided by its fraction,
	 * and the last string gets what remains. Width 40 with fractions {4, 2} gives columns of 10
	 * and 20 and a last column of 10. Every column goes through lpad, the same as 'R' alignment
	 * below.
	 */
	public void println(int[] fraction, String... strings) {
		int rest = width;
		int i;
		for (i = 0; i < fraction.length; i++) {
			print(lpad(strings[i], width / fraction[i]));
			rest -= width / fraction[i];
		}
		println(lpad(strings[i], rest));
	}

	public void println(int[] fractions, char[] alignment, String... strings) {
		print(fractions, alignment, strings);
		println();
	}

	/**
	 * Column widths are width divided by each fraction, rounded down; width 42 with fractions {3,
	 * 3} gives 14 and 14, leaving 14 for the last string, which always goes through lpad. strings
	 * needs fractions.length + 1 entries.
	 */
	public void print(int[] fractions, char[] alignment, String... strings) {
		int rest = width;
		for (int i = 0; i < fractions.length; i++) {
			String string = strings[i];
			int tokenWidth = width / fractions[i];
			// An alignment other than C, L or R prints nothing for that column, but its width is
			// still subtracted.
			switch (alignment[i]) {
			case 'C':
				print(cpad(string, tokenWidth));
				break;
			case 'L':
				print(rpad(string, tokenWidth));
				break;
			case 'R':
				print(lpad(string, tokenWidth));
				break;
			}
			rest -= tokenWidth;
		}

		// A negative rest is only logged; the last string is still printed.
		if (rest < 0)
			LOG.error("Remaining width < 0");

		print(lpad(strings[fractions.length], rest));
	}

	public void soundBuzzer() {
		special(DraftPrinterCommand.SOUND_BUZZER);
	}

	public void special(DraftPrinterCommand cmd) {
		special(getPrinterCommand(cmd));
	}

	/**
	 * Printers without an underline command have an empty UNDERLINE_ON.
	 */
	public boolean isUnderlineCommandSet() {
		return getPrinterCommand(DraftPrinterCommand.UNDERLINE_ON).length > 0;
	}

	public void underline(boolean enabled) {
		special(enabled ? DraftPrinterCommand.UNDERLINE_ON : DraftPrinterCommand.UNDERLINE_OFF);
	}

	@Override
	public void printRight(String text) {
		println(lpad(text, width));
	}

	@Override
	public void printCenter(String text) {
		print(cpad(text, width));
	}

	@Override
	public void printMultilineCenter(String text) {
		print(mcpad(text, width));
	}

	@Override
	public void printColumns(int[] fractions, char[] alignments,
			String... strings) {
		// Columns end with a line break here, unlike the three-argument print.
		println(fractions, alignments, strings);
	}

	@Override
	public boolean isDraft() {
		return true;
	}

	public String chop(String text) {
		return StringUtils.chop(eurToSymbol(emptyIfNull(text)), width);
	}

	protected void redColorOnIfPossible() {
		// On models without red, the text between the on and off calls prints in the normal color.
		if (printerModel.canPrintRedColor()) {
			DraftPrint.this.special(DraftPrinterCommand.RED_COLOR_ON);
		}
	}

	protected void redColorOffIfPossible() {
		if (printerModel.canPrintRedColor()) {
			DraftPrint.this.special(DraftPrinterCommand.RED_COLOR_OFF);
		}
	}
}
