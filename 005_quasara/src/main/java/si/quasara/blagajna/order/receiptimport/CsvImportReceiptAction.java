/*
 * Lets the user pick a semicolon-separated CSV file, turns each data row into a
 * ReceiptDocumentImportLine and opens the receipt document form in add mode with a decorator
 * carrying those lines. performAction drives the flow: file chooser, parseLines, then
 * showEditFormForNewDocument from the base class. Any read or parse problem surfaces as a
 * UserException, which stops the import before the form opens.
 */
package si.quasara.blagajna.order.receiptimport;

import com.csvreader.CsvReader;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.gui.ReceiptDocumentsForm;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public class CsvImportReceiptAction extends ImportReceiptAction {

	public CsvImportReceiptAction(ReceiptDocumentsForm receiptDocumentsForm) {
		super(receiptDocumentsForm, I18n.actionI18n("PurchaseOrdersForm.Import", "Import"));
	}

	@Override
	public void performAction(ActionEvent e) {
		JFileChooser fileChooser = new JFileChooser();
		int dialogInt = fileChooser.showOpenDialog(receiptDocumentsForm);
		// Cancelling the dialog leaves everything untouched; nothing is parsed or shown.
		if (dialogInt == JFileChooser.APPROVE_OPTION) {
			List<ReceiptDocumentImportLine> lines = parseLines(fileChooser);
			showEditFormForNewDocument(new CsvImportReceiptDocumentFormDecorator(lines));
		}
	}

	private List<ReceiptDocumentImportLine> parseLines(JFileChooser fileChooser) {
		List<ReceiptDocumentImportLine> lines = new ArrayList<>();
		try {
			CsvReader reader = new CsvReader(fileChooser.getSelectedFile().getAbsolutePath(), ';', Charset.forName("Cp1250"));
			try {
				// Only checks that a header line exists; its column names are not compared, and
				// fields are read by position in the order listed in the message.
				if (!reader.readHeaders()) {
					throw new UserException(I18n.i18n("CsvImportReceiptAction.InvalidHeaderInCsvFile", "CSV file has invalid header. " +
							"Expected header:\n\n" +
							"EAN_code;code;name;quantity;metric;purchase_price_without_VAT;purchase_discount;purchase_VAT;selling_price_with_VAT;selling_VAT"));
				}
				Integer columnCount = null;
				while (reader.readRecord()) {
					// The column count comes from the first data record and is reused for every
					// later row.
					if (columnCount == null) {
						columnCount = reader.getColumnCount();
					}
					String[] row = new String[columnCount];
					for (int i = 0; i < columnCount; i++) {
						row[i] = reader.get(i).trim();
					}
					lines.add(getReceiptImportLine(row));
				}
			} finally {
				// Closes the file even when a row fails to parse and a UserException is thrown.
				reader.close();
			}
		} catch (IOException ex) {
			throw new UserException(ex);
		}
		return lines;
	}

	private ReceiptDocumentImportLine getReceiptImportLine(String[] row) {
		ReceiptDocumentImportLine line = new ReceiptDocumentImportLine();
		// A row with fewer than ten fields, or a non-numeric value such as an empty string at
		// index 3 or 5 to 9, throws here and is reported with the whole row joined by ';'.
		try {
			line.setEanCode(row[0]);
			line.setCode(row[1]);
			line.setProductName(row[2]);
			line.setAmount(new BigDecimal(row[3]));
			line.setMetric(row[4]);
			line.setNetPrice(new BigDecimal(row[5]));
			line.setDiscount(new BigDecimal(row[6]));
			line.setTax(new BigDecimal(row[7]));
			line.setSalesGrossPrice(new BigDecimal(row[8]));
			line.setSalesTax(new BigDecimal(row[9]));
		} catch (Exception e) {
			throw new UserException(I18n.i18n("CsvImportReceiptAction.ParseErrorInRow", "Error in row:\n{0}",
					new Object[]{StringUtils.build(Arrays.asList(row), ";")}));
		}
		return line;
	}

}
