/*
 * Writes export rows as fixed-width lines to one cp1250-encoded file with CRLF line endings. Each
 * call to write fills the shared TextExporter field by field, emits the line and clears it, so
 * rows go out one at a time. close must be called to flush the file.
 */
package si.quasara.blagajna.common.util.export.bonitete;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

public class BoniteteRowWritter {
	/**
	 * A dd.MM.yyyy date takes ten characters, which fit its eleven-character field.
	 */
	final static DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	private File outputFile;
	private final TextExporter textExporter;
	private final PrintWriter writer;

	public BoniteteRowWritter(File outputFile) throws FileNotFoundException, UnsupportedEncodingException {
		this.outputFile = outputFile;
		textExporter = new TextExporter();
		writer = new PrintWriter(outputFile, "cp1250");
	}

	/**
	 * Credit notes produce no line. The fields, with their widths, go out in this order:
	 * registration 8, tax number 9, invoice number 15, two dates of 11 each, and gross total 13.
	 * Paid rows then add the paid date (11) and paid total (13), so their lines are longer than
	 * those of open rows. A one-character label ends every line.
	 */
	public void write(BoniteteRow row) {
		if (row.isCreditNote()) {
			return;
		}
		textExporter.add(StringUtils.emptyIfNull(row.getRegistrationNumber()), 8);
		textExporter.add(row.getTaxNumber(), 9);
		textExporter.add(row.getInvoiceNumber().getFullNumber(), 15);
		textExporter.add(DATE_FORMAT.format(row.getInvoiceDate()), 11);
		textExporter.add(DATE_FORMAT.format(row.getPaymentDueDate()), 11);
		// Every dot is removed from the localized amount string, so a value shown as 1.234,56 is
		// written as 1234,56.
		textExporter.add(row.getGrossTotal().toLocalizedAmountString().replaceAll("\\.", ""), 13);

		if (row.isPaid()) {
			textExporter.add(DATE_FORMAT.format(row.getPaidDate()), 11);
			textExporter.add(row.getPaidTotal().toLocalizedAmountString().replaceAll("\\.", ""), 13);
		}

		textExporter.add(StringUtils.emptyIfNull(row.getLabel()), 1);
		writer.write(textExporter.getRowAsFixedLength() + "\r\n");
		// Clearing after each line keeps fields from carrying over into the next row.
		textExporter.clear();
	}

	public void close() {
		writer.flush();
		writer.close();
	}
}
