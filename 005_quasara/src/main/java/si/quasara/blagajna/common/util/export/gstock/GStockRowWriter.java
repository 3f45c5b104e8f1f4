/*
 * Collects GStock rows in memory and writes them into a timestamped CSV-named file inside the
 * given folder. Callers add rows with addRows any number of times, then call write, which writes
 * one header line and then one line per collected row. Each line is built in a single shared
 * TextExporter that is cleared after every line. The restaurant id given at construction fills the
 * first column of every data row.
 */
package si.quasara.blagajna.common.util.export.gstock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

/**
 * Represents a class where rows for GStock are collected and where they are written out to a file 
 */
public class GStockRowWriter {
	
	private static final String FILE_NAME_PREFIX = "export_gstock_";
	private static final String FILE_NAME_EXTENSION = ".csv";
	/**
	 * Column titles in the same order as the sixteen exporter.add calls in writeRows; adding,
	 * removing or moving a column means changing both places.
	 */
	private static final String[] HEADERS = 
		new String[]{"REST_ID","TICKET_NUM","TICKET_DATE","TICKET_TIME","TICKET_PAYMENT", 
		"COVERS_NUM","PLU_ID","PLU_DESCR","PLU_QTY","PLU_CAT","PLU_PRICE_WO_TAX","PLU_IDTAX","AMOUNT_ROW","DEPT","TPV_ID","SALES_TYPE"};
	
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	
	private File outputFolder;
	private String restaurantId;
	/**
	 * Rows build up across addRows calls and are not cleared by write, so calling write again
	 * outputs them again.
	 */
	private List<GStockRow> rows = new ArrayList<>();
	
	public GStockRowWriter(File outputFolder, String restaurantId) {
		this.outputFolder = outputFolder;
		this.restaurantId = restaurantId;
	}
	
	public void addRows(Collection<GStockRow> rows) {
		this.rows.addAll(rows);
	}

	public File write() {
		File outputFile = new File(outputFolder, generateFileName());
		try {
			PrintWriter writer = new PrintWriter(outputFile);
			try {
				TextExporter exporter = new TextExporter();
				writeHeaders(writer, exporter);
				writeRows(writer, exporter);
			} finally {
				writer.close();
			}
		} catch (FileNotFoundException fnfe) {
			// ignored; the file reference is returned anyway
		}
		return outputFile;
	}
	
	private void writeRows(PrintWriter writer, TextExporter exporter) {
		for (GStockRow row : rows) {
			exporter.add(restaurantId); 
			exporter.add(String.valueOf(row.getOrderLineId())); 
			exporter.add(DATE_FORMAT.format(row.getDocumentTimestamp())); 
			exporter.add(TIME_FORMAT.format(row.getDocumentTimestamp())); 
			exporter.add(StringUtils.emptyIfNull(row.getPaymentMethods()).trim()); 
			exporter.add(StringUtils.emptyIfNull(row.getNumberOfGuests())); 
			exporter.add(StringUtils.emptyIfNull(row.getProductTypeCode())); 
			exporter.add(row.getProductTypeName()); 
			// stripTrailingZeros followed by toPlainString gives compact decimals without exponent
			// notation: 2.500 becomes "2.5" and 100.00 becomes "100" instead of "1E+2".
			exporter.add(row.getQuantity().getAmount().stripTrailingZeros().toPlainString()); 
			exporter.add(row.getProductTypeGroupPath()); 
			exporter.add(row.getProductNetPrice().stripTrailingZeros().toPlainString()); 
			exporter.add(row.getTaxPercentage().stripTrailingZeros().toPlainString()); 
			exporter.add(row.getGrossTotal().stripTrailingZeros().toPlainString());
			exporter.add(StringUtils.emptyIfNull(row.getServiceAreas()).trim());
			exporter.add(String.valueOf(row.getWorkstationId()));
			exporter.add(row.getSalesType().name());
			writer.print(exporter.getRowAsSemicolonDelimited() + "\n");
			// Clearing the shared exporter keeps this row's values out of the next line.
			exporter.clear();
		}
	}
	
	private void writeHeaders(PrintWriter writer, TextExporter exporter) {
		for (String header : HEADERS) {
			exporter.add(header);
		}
		writer.print(exporter.getRowAsSemicolonDelimited() + "\n");
		exporter.clear();
	}
	
	private String generateFileName() {
		// Every dot, colon and space in the formatted current date-time becomes an underscore, so
		// the name is the prefix, the underscored timestamp and .csv.
		return FILE_NAME_PREFIX + I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME_ZEROPAD).replace('.', '_').replace(':', '_').replace(' ', '_') + FILE_NAME_EXTENSION;
	}

}
