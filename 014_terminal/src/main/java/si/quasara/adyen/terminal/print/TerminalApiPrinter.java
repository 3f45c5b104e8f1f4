package si.quasara.adyen.terminal.print;

import com.adyen.model.nexo.AlignmentType;
import com.adyen.model.nexo.BarcodeType;
import com.adyen.model.nexo.CharacterHeightType;
import com.adyen.model.nexo.CharacterWidthType;
import com.adyen.model.nexo.DocumentQualifierType;
import com.adyen.model.nexo.OutputBarcode;
import com.adyen.model.nexo.OutputContent;
import com.adyen.model.nexo.OutputFormatType;
import com.adyen.model.nexo.OutputText;
import com.adyen.model.nexo.PrintOutput;
import com.adyen.model.nexo.ResponseModeType;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import si.quasara.adyen.terminal.common.StringUtils;

/**
 * Lays out receipt text for the terminal's printer as nexo print outputs: consecutive lines form
 * one text output, and each bar code, QR code or cut starts a new output. Every output is sent as
 * its own print request.
 */
public class TerminalApiPrinter implements Printer {

	/**
	 * Characters on one line of normal width.
	 */
	public static final int PAPER_CHAR_WIDTH = 32;

	private final List<PrintOutput> outputs = new ArrayList<>();
	private final List<OutputText> lines = new ArrayList<>();

	/**
	 * The outputs printed so far. Reading them does not clear them, so the same outputs can be sent
	 * again.
	 */
	public List<PrintOutput> getOutputs() {
		flushText();
		return new ArrayList<>(outputs);
	}

	@Override
	public void println(String text) {
		for (String line : StringUtils.emptyIfNull(text).split("\n", -1)) {
			addLine(line, AlignmentType.LEFT, CharacterHeightType.SINGLE_HEIGHT, false);
		}
	}

	@Override
	public void printCenter(String text) {
		addLine(text, AlignmentType.CENTRED, CharacterHeightType.SINGLE_HEIGHT, false);
	}

	@Override
	public void newLine() {
		addLine("", AlignmentType.LEFT, CharacterHeightType.SINGLE_HEIGHT, false);
	}

	public void printCenterDoubleHeight(String text) {
		addLine(text, AlignmentType.CENTRED, CharacterHeightType.DOUBLE_HEIGHT, false);
	}

	@Override
	public void printCenterDoubleSize(String text) {
		addLine(text, AlignmentType.CENTRED, CharacterHeightType.DOUBLE_HEIGHT, true);
	}

	public void printlnDoubleSize(String text) {
		addLine(text, AlignmentType.LEFT, CharacterHeightType.DOUBLE_HEIGHT, true);
	}

	public void printCenterCompact(String text) {
		printCenter(text);
	}

	public void printRight(String text) {
		addLine(text, AlignmentType.RIGHT, CharacterHeightType.SINGLE_HEIGHT, false);
	}

	public void printMultilineCenter(String text) {
		for (String line : StringUtils.emptyIfNull(text).split("\n")) {
			printCenter(line);
		}
	}

	@Override
	public void printSingleLine() {
		println(StringUtils.repeatChar('-', PAPER_CHAR_WIDTH));
	}

	/**
	 * The right text is aligned to the line's end. When both do not fit on one line, the right
	 * text goes to the next line.
	 */
	public void printlnLeftRight(String leftText, String rightText) {
		println(leftRight(leftText, rightText, PAPER_CHAR_WIDTH));
	}

	public void printlnLeftRightDoubleSize(String leftText, String rightText) {
		addLine(leftRight(leftText, rightText, PAPER_CHAR_WIDTH / 2), AlignmentType.LEFT, CharacterHeightType.DOUBLE_HEIGHT, true);
	}

	public void printlnLeftRightBottomBorder(String leftText, String rightText) {
		printlnLeftRight(leftText, rightText);
		printSingleLine();
	}

	/**
	 * As on draft printers: each column takes the line width divided by its fraction and is aligned
	 * by 'L', 'R' or 'C'; one more string, right-aligned, fills the rest of the line.
	 */
	@Override
	public void printColumns(int[] fractions, char[] alignments, String... columns) {
		StringBuilder line = new StringBuilder();
		int rest = PAPER_CHAR_WIDTH;
		for (int i = 0; i < fractions.length; i++) {
			int columnWidth = PAPER_CHAR_WIDTH / fractions[i];
			String column = StringUtils.emptyIfNull(columns[i]);
			switch (alignments[i]) {
				case 'C':
					line.append(StringUtils.cpad(column, columnWidth));
					break;
				case 'R':
					line.append(StringUtils.lpad(column, columnWidth));
					break;
				default:
					line.append(StringUtils.rpad(column, columnWidth));
					break;
			}
			rest -= columnWidth;
		}
		line.append(StringUtils.lpad(StringUtils.emptyIfNull(columns[fractions.length]), rest));
		println(line.toString());
	}

	public void cutFull() {
		flushText();
	}

	public boolean isDraft() {
		return true;
	}

	@Override
	public void printQrCode(String value) {
		printBarcode(value, BarcodeType.QRCODE);
	}

	public void printBarCode(String value) {
		printBarcode(value, BarcodeType.CODE_128);
	}

	/**
	 * The terminal's printer takes text and bar codes only, so an image is left out.
	 */
	public void printImage(BufferedImage image, int type) {
	}

	public String lpad(String text, int length) {
		return StringUtils.lpad(StringUtils.emptyIfNull(text), length);
	}

	public String rpad(String text, int length) {
		return StringUtils.rpad(StringUtils.emptyIfNull(text), length);
	}

	private String leftRight(String leftText, String rightText, int width) {
		String left = StringUtils.emptyIfNull(leftText);
		String right = StringUtils.emptyIfNull(rightText);
		if (left.length() + right.length() < width) {
			return left + StringUtils.lpad(right, width - left.length());
		}
		return left + "\n" + StringUtils.lpad(right, width);
	}

	private void addLine(String text, AlignmentType alignment, CharacterHeightType height, boolean doubleWidth) {
		OutputText outputText = new OutputText();
		outputText.setText(StringUtils.emptyIfNull(text));
		outputText.setAlignment(alignment);
		outputText.setCharacterHeight(height);
		if (doubleWidth) {
			outputText.setCharacterWidth(CharacterWidthType.DOUBLE_WIDTH);
		}
		outputText.setEndOfLineFlag(true);
		lines.add(outputText);
	}

	private void printBarcode(String value, BarcodeType barcodeType) {
		flushText();
		OutputBarcode outputBarcode = new OutputBarcode();
		outputBarcode.setBarcodeType(barcodeType);
		outputBarcode.setBarcodeValue(value);
		OutputContent outputContent = new OutputContent();
		outputContent.setOutputFormat(OutputFormatType.BAR_CODE);
		outputContent.setOutputBarcode(outputBarcode);
		outputs.add(createPrintOutput(outputContent));
	}

	private void flushText() {
		if (lines.isEmpty()) {
			return;
		}
		OutputContent outputContent = new OutputContent();
		outputContent.setOutputFormat(OutputFormatType.TEXT);
		outputContent.getOutputText().addAll(lines);
		lines.clear();
		outputs.add(createPrintOutput(outputContent));
	}

	private PrintOutput createPrintOutput(OutputContent outputContent) {
		PrintOutput printOutput = new PrintOutput();
		printOutput.setDocumentQualifier(DocumentQualifierType.DOCUMENT);
		printOutput.setResponseMode(ResponseModeType.PRINT_END);
		printOutput.setOutputContent(outputContent);
		return printOutput;
	}
}
