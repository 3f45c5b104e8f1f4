/*
 * Exports invoice summaries into .MDB database files inside a configured folder. export validates
 * the folder setting, loads summaries from a data source and derives a target file name for each
 * summary. A missing file is first created by copying a bundled template, then an ODBC connection
 * is opened on it, rows are inserted through BirokratQueryProvider, and the connection is closed.
 * VAT invoices that are not yet paid ("ZD") get their own file from a separate template, and no
 * rows are inserted for them here. Every other summary is appended to a "Z" file shared per vendor
 * initial and sales interval, and a header row is written only when that file is new.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.BusinessException;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.FileUtils;

public class BirokratExportSettings extends BookKeepingExportSettings {
	
	/**
	 * Written as the Artikel value of the header row that starts each new Z file.
	 */
	private static final String BIROKRAT_POS_VERSION = "600833";
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Classpath templates copied byte for byte to create missing ZD and Z files.
	 */
	private static final String ZD_TEMPLATE_RESOURCE_URL = "/si/quasara/blagajna/birokratExportTemplates/Invoices_template.MDB";
	private static final String Z_TEMPLATE_RESOURCE_URL = "/si/quasara/blagajna/birokratExportTemplates/Z_template.MDB";
	
	/**
	 * Makes invoices the only supported data type and the output database folder the only basic
	 * setting shown.
	 */
	public BirokratExportSettings() {
		exportSupportedDataTypes.add(ExportDataType.INVOICES);
		exportBasicSettings.add(ExportSetting.OUTPUT_DATABASE_PATH);
	}
	
	public String getSettingsPrefix() {
		return "BirokratExport";
	}

	@Override
	public List<ExportDataType> getSupportedExportDataTypes() {
		return exportSupportedDataTypes;
	}

	@Override
	public boolean showDateIntervalAndOrgUnitFilter(ExportDataType exportDataType) {
		return true;
	}

	/**
	 * Returns one settings page, keyed by its localized title, that holds the basic settings list.
	 */
	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType exportDataType) {
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();
		settingsPages.put(
				I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"),
				exportBasicSettings);
		return settingsPages;
	}

	@Override
	public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval,
					   Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, 
					   ExportProcessedInvoicesCallback processedInvoicesCallback)
			throws FileNotFoundException, UnsupportedEncodingException {
		// The target folder comes from this setting; the outputFile argument is replaced for each
		// summary below.
		String databaseFolder = getStringSettingValue(ExportSetting.OUTPUT_DATABASE_PATH, dataType);
		validateSettings(databaseFolder);
		ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
			dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
			dataSource.setAdaptTimestampsToSaleIntervals(true);
			// groupDailyPOSIncome() is always true here, so the data source groups daily POS
			// income.
			dataSource.setGroupDailyPOSIncome(groupDailyPOSIncome());
			dataSource.setExcludeAlreadyExported(getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
		List<ExportInvoiceSummary> summaries = dataSource.list(
				dateInterval, messageHandler, processedInvoicesCallback);
		Set<File> tempOutputFiles = new HashSet<File>();
		for (ExportInvoiceSummary summary : summaries) {
			outputFile = getOutputFile(databaseFolder, summary, dataSource);
			tempOutputFiles.add(outputFile);
			// Existence is recorded before the template copy, so the header row goes only into a
			// file created in this pass. Later summaries that map to the same file append to it.
			boolean exists = outputFile.exists();
			if (!exists) {
				try {
					FileUtils.writeStreamToFile(getClass().getResourceAsStream(
							isZdExport(summary) ? ZD_TEMPLATE_RESOURCE_URL : Z_TEMPLATE_RESOURCE_URL),
							outputFile);
				} catch (IOException e) {
					throw new UserException(si.quasara.common.i18n.I18n.i18n(
							"BirokratExportSettings.CanNotWriteToOutputFile",
							"Can not write to output file: {0}", new Object[] { outputFile.getAbsoluteFile() }));
				}
			}
			// Each summary opens its own connection, which the finally block closes even when an
			// insert fails.
			Connection connection = getMdbConnection(outputFile);
			Statement statement;
			try {
				statement = connection.createStatement();
				if (!isZdExport(summary)) {
					if (!exists) {
						insertArtikelHeader(summary, statement, getSalesIntervalId(summary, dataSource));
					}
					// Non-VAT summaries go to ARTIKEL rows, while paid VAT invoices go to the
					// ARTIKELDDV tables plus a Kupci row.
					if (!summary.isVatInvoice()) {
						insertArtikel(summary, statement);
					} else {
						insertArtikelDdv(summary, statement);
					}
				}
			} catch (SQLException e1) {
				// SQL failures are rethrown unchecked, which ends the export at this summary.
				throw new RuntimeException(e1);
			} finally {
				try {
					connection.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	private boolean isZdExport(ExportInvoiceSummary summary) {
		return summary.isVatInvoice() && !summary.isPayed();
	}
	
	/**
	 * Prefers the summary's own sales interval id. Otherwise it sorts the data source's intervals
	 * by begin time and compares calendar days only. It returns the first interval starting on the
	 * document's day, or else the latest one starting before it. For example, with intervals
	 * beginning on days 1, 3 and 7 and a document on day 5, it returns interval 3. A document
	 * earlier than all intervals maps to the first interval, and an empty list throws
	 * UserException.
	 */
	private Long getSalesIntervalId(ExportInvoiceSummary summary, ExportAdvantikDocumentDataSource dataSource) {
		if (summary.getSalesIntervalId() != null) {
			return summary.getSalesIntervalId();
		}
		List<SalesInterval> salesIntervals = new ArrayList<SalesInterval>(dataSource.getSalesIntervals());
		Collections.sort(salesIntervals, new Comparator<SalesInterval>() {
			@Override
			public int compare(SalesInterval o1, SalesInterval o2) {
				return o1.getBeginTimestamp().compareTo(o2.getBeginTimestamp());
			}
		});
		SalesInterval previousSalesInterval = null;
		for (SalesInterval salesInterval : salesIntervals) {
			if (DateUtils.truncToDate(salesInterval.getBeginTimestamp()).equals(
					DateUtils.truncToDate(summary.getDocumentTimestamp()))) {
				return salesInterval.getId();
			}
			if (previousSalesInterval != null && 
					DateUtils.truncToDate(salesInterval.getBeginTimestamp()).after(
							DateUtils.truncToDate(summary.getDocumentTimestamp()))) {
				return previousSalesInterval.getId();
			}
			previousSalesInterval = salesInterval;
		}
		if (previousSalesInterval == null) {
			throw new UserException(si.quasara.common.i18n.I18n.i18n(
					"BirokratExportSetting.AtLeastOneSalesIntervalShouldBeIncludedIntoExportCriteria", 
					"You should select date interval that includes at least one sales interval."));
		} else {
			return previousSalesInterval.getId();
		}
	}

	/**
	 * A Z name is "Z", the vendor code's first character (or "0" when the code is null), the
	 * padded interval number and ".MDB". For example, vendor "K" with interval id 12345678 gives
	 * "ZK2345.MDB". A non-null vendor code must be non-empty. A ZD name is "ZD" plus the padded
	 * invoice number, with no extension.
	 */
	private File getOutputFile(String databaseFolder, ExportInvoiceSummary summary, ExportAdvantikDocumentDataSource dataSource) {
		String fileName;
		if (!isZdExport(summary)) {
			String vendorCode = summary.getVendorCode();
			Long formatedSalesIntervalId = 
					formatSalesIntervalId(getSalesIntervalId(summary, dataSource));
			fileName = "Z" + 
				(vendorCode == null ? "0" : vendorCode.substring(0,1)) +
				formatLongForDbFileName(formatedSalesIntervalId) +
				".MDB";
		} else  {
			fileName = "ZD" + formatLongForDbFileName(Long.valueOf(summary.getNumber().getNumber()));
		}
		return new File(databaseFolder, fileName);
	}
	
	/**
	 * Inserts one ARTIKELDDV row and one Kupci row; null phone and fax become empty strings. It
	 * then adds one specification row per tax, with quantity 1, value equal to net plus tax, and a
	 * description such as "taxTypeId (percentage)". Last comes one payment row per payment.
	 */
	private void insertArtikelDdv(ExportInvoiceSummary summary, Statement statement) throws SQLException {
		statement.execute(BirokratQueryProvider.insertArtikelDdvQuery(
				summary.getPurchaserVATId(), summary.getNumber()));
		statement.execute(BirokratQueryProvider.insertKupciQuery(
				summary.getPurchaserVATId(), summary.getPurchaserName(),
				summary.getPurchaserAddressLine(), summary.getPurchaserZipCode(), summary.getPurchaserCity(),
				null, null, summary.getPurchaserVatLiableType(), summary.isPurchaserOrganization()));
		for (ExportTaxSummary exportTaxSummary : summary.getTaxesSummaries()) {
			statement.execute(BirokratQueryProvider.insertArtikelDdvSpecifikacijaQuery(
					summary.getNumber(), exportTaxSummary.getTaxTypeId().toString(), 
					exportTaxSummary.getTaxTypeId().toString() + " (" + exportTaxSummary.getPercentage() + ")", BigDecimal.ONE,
					exportTaxSummary.getNetAmount().add(exportTaxSummary.getTaxAmount()), null));
		}
		for (ExportPaymentSummary exportPaymentSummary : summary.getPayments().getSummaries()) {
			try {
				// A null or empty payment code is stored as null. Any other code must parse as an
				// int, otherwise a BusinessException asks the user to correct the codes.
				statement.execute(BirokratQueryProvider.insertArtikelDdvSpecifikacijaPlacilaQuery(
						summary.getNumber(),
						exportPaymentSummary.getPaymentMethodCode() == null || exportPaymentSummary.getPaymentMethodCode().isEmpty() ? 
								null : Integer.valueOf(Integer.parseInt(
										exportPaymentSummary.getPaymentMethodCode())), 
						exportPaymentSummary.getPaidAmount()));
			} catch (NumberFormatException nfe) {
				throw new BusinessException(si.quasara.common.i18n.I18n.i18n("BirokratExportSetting.PaymentMethodCodesMustBeNumbers", 
						"Payment method codes must be number. Please correct them in list of their values."));
			}
		}
	}
	
	private void insertZdInvoice(ExportInvoiceSummary summary, Statement statement) {
		// TODO: FINISH CODE
	}
	
	/**
	 * Writes tax rows in the same shape as the VAT specification rows. Each payment becomes a row
	 * whose Artikel is "#PL#:" plus the method code and whose Vrednost is the paid amount.
	 */
	private void insertArtikel(ExportInvoiceSummary summary, Statement statement) throws SQLException {
		for (ExportTaxSummary exportTaxSummary : summary.getTaxesSummaries()) {
			statement.execute(BirokratQueryProvider.insertArtikelQuery(
					exportTaxSummary.getTaxTypeId().toString(), exportTaxSummary.getTaxTypeId().toString() + " (" + exportTaxSummary.getPercentage() + ")", null, 
					BigDecimal.ONE, exportTaxSummary.getNetAmount().add(exportTaxSummary.getTaxAmount()), null, null));
		}
		for (ExportPaymentSummary exportPaymentSummary : summary.getPayments().getSummaries()) {
			statement.execute(BirokratQueryProvider.insertArtikelQuery(
					"#PL#:" + exportPaymentSummary.getPaymentMethodCode(), exportPaymentSummary.getPaymentMethodCode(), null, 
					null, exportPaymentSummary.getPaidAmount(), null, null));
		}
	}

	/**
	 * Uses the three-argument overload: the version constant, "Datum : " with the document date,
	 * and the formatted interval number as the total value.
	 */
	private void insertArtikelHeader(ExportInvoiceSummary summary, Statement statement, Long salesIntervalId) throws SQLException {
		statement.execute(BirokratQueryProvider.insertArtikelQuery(
				BIROKRAT_POS_VERSION, "Datum : " + DATE_FORMAT.format(summary.getDocumentTimestamp()), 
						formatSalesIntervalId(salesIntervalId)));
	}
	
	/**
	 * Left-pads with zeros to at least four characters, so 7 becomes "0007"; longer values such as
	 * 12345 stay unchanged.
	 */
	private String formatLongForDbFileName(Long value) {
		String returnValue = value.toString();
		StringBuilder sb = new StringBuilder();
		for (int i = returnValue.length(); i < 4; i++) {
			sb.append("0");
		}
		sb.append(returnValue);
		return sb.toString();
	}
	
	/**
	 * Keeps the thousands through ten-millions digits, so 12345678 gives 12345 % 10000 = 2345. The
	 * argument must not be null, since it is unboxed.
	 */
	private Long formatSalesIntervalId(Long salesIntervalId) {
		return (salesIntervalId / 1000) % 10000;
	}

	private void validateSettings(String databaseFolder) {
		// Checks only that the path is set and exists.
		if (databaseFolder == null || !new File(databaseFolder).exists()) {
			throw new UserException(si.quasara.common.i18n.I18n.i18n("BirokratExportSettings.OutputDatabaseFolderNotValid", 
					"You should define valid output database folder"));
		}
	}
	
	/**
	 * Loads the JDBC-ODBC bridge driver class and connects to the given .MDB path with an empty
	 * user and password. Either failure is wrapped in a RuntimeException.
	 */
	private Connection getMdbConnection(File mdbFile) {
		try {
		  Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		  String databaseUrl = 
				  "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=" + mdbFile.getPath() + ";DriverID=22;READONLY=false}";	
		  return DriverManager.getConnection(databaseUrl, "", "");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean groupDailyPOSIncome() {
		return true;
	}

	@Override
	public boolean isOutputFileFieldRequired() {
		return false;
	}
	
	@Override
	public boolean isOutputDirectoryRequired() {
		return false;
	}

	@Override
	public String getProgressDescription() {
		return null;
	}

}
