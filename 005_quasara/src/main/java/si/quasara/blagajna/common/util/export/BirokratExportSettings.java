/*
 * Exports invoice summaries into Access MDB files inside a configured folder. export checks the
 * folder setting, then lists summaries from an ExportAdvantikInvoiceDataSource that is restricted
 * to the selected org units and groups daily POS income. For each summary it derives a target file
 * name, copies a bundled template MDB if that file is missing, and opens an ODBC connection. It
 * then inserts rows built by BirokratQueryProvider. Only summaries that are not unpaid VAT
 * invoices get rows, and these go into a Z file keyed by vendor initial and sales interval.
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

public class BirokratExportSettings extends BookKeepingExportSettings
{
	/**
	 * Written as the Artikel column of the header row that insertArtikelHeader adds to a newly
	 * created Z file.
	 */
	private static final String BIROKRAT_POS_VERSION = "600833";
	/**
	 * Pattern day.month.four-digit-year, used only in the header row description.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Copied when a target file does not exist yet: this template for unpaid VAT invoices (ZD
	 * files), the next one for everything else (Z files).
	 */
	private static final String ZD_TEMPLATE_RESOURCE_URL = "/si/quasara/blagajna/birokratExportTemplates/Invoices_template.MDB";
	private static final String Z_TEMPLATE_RESOURCE_URL = "/si/quasara/blagajna/birokratExportTemplates/Z_template.MDB";

	/**
	 * Invoices are the only supported data type, and the output database folder is the only basic
	 * setting shown.
	 */
	public BirokratExportSettings()
	{
		exportSupportedDataTypes.add(ExportDataType.INVOICES);

		exportBasicSettings.add(ExportSetting.OUTPUT_DATABASE_PATH);
	}

	public String getSettingsPrefix()
	{
		return "BirokratExport";
	}

	@Override
	public List<ExportDataType> getSupportedExportDataTypes()
	{
		return exportSupportedDataTypes;
	}

	@Override
	public boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType)
	{
		return true;
	}

	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType)
	{
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();

		settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);

		return settingsPages;
	}

	@Override
	public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits,
			ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ProcessedDocumentsCallback processedInvoicesCallback)
			throws FileNotFoundException, UnsupportedEncodingException
	{
		String databaseFolder = getStringSettingValue(ExportSetting.OUTPUT_DATABASE_PATH, dataType);

		// Fails with a UserException when the folder setting is null or points to a missing path,
		// before any data is read.
		validateSettings(databaseFolder);

		ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		// Sales intervals collected by the data source are later used by getSalesIntervalId when a
		// summary carries no interval id.
		dataSource.setAdaptTimestampsToSaleIntervals(true);
		dataSource.setGroupDailyPOSIncome(groupDailyPOSIncome());
		dataSource.setExcludeAlreadyExported(getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

		// The callback receives the ids of the documents the data source processed.
		List<ExportInvoiceSummary> summaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);

		Set<File> tempOutputFiles = new HashSet<File>();
		for (ExportInvoiceSummary summary : summaries)
		{
			// The outputFile parameter is overwritten here, so the target of each summary comes
			// only from the folder and the summary itself.
			outputFile = getOutputFile(databaseFolder, summary, dataSource);
			tempOutputFiles.add(outputFile);

			// Captured before the template copy, so that afterwards it still tells whether this
			// summary created the file.
			boolean exists = outputFile.exists();

			if (!exists)
			{
				try
				{
					FileUtils.writeStreamToFile(getClass().getResourceAsStream(isZdExport(summary) ? ZD_TEMPLATE_RESOURCE_URL : Z_TEMPLATE_RESOURCE_URL),
							outputFile);
				}
				catch (IOException e)
				{
					// A failed template copy is reported to the user with the absolute path of the
					// target file.
					throw new UserException(si.quasara.common.i18n.I18n.i18n("BirokratExportSettings.CanNotWriteToOutputFile",
							"Can not write to output file: {0}", new Object[] { outputFile.getAbsoluteFile() }));
				}
			}

			// A connection is opened and closed for every summary, so several summaries that share
			// one Z file reopen that file in turn.
			Connection connection = getMdbConnection(outputFile);

			try
			{
				Statement statement = connection.createStatement();

				if (!isZdExport(summary))
				{
					// The header row goes in only when this summary created the file, so later
					// summaries for the same interval do not repeat it.
					if (!exists)
						insertArtikelHeader(summary, statement, getSalesIntervalId(summary, dataSource));

					// Non-VAT summaries become plain ARTIKEL rows. Paid VAT invoices go to
					// ARTIKELDDV, Kupci and the specification tables.
					if (!summary.isVatInvoice())
					{
						insertArtikel(summary, statement);
					}
					else
						insertArtikelDdv(summary, statement);

				}

			}
			catch (SQLException e)
			{
				// SQL errors become unchecked; the finally block still closes the connection.
				throw new RuntimeException(e);
			}
			finally
			{
				try
				{
					connection.close();
				}
				catch (SQLException e)
				{
					throw new RuntimeException(e);
				}
			}
		}

	}

	@Override
	public boolean groupDailyPOSIncome()
	{
		return true;
	}

	/**
	 * No output file or directory is asked for, because file names are derived from the database
	 * folder and each summary.
	 */
	@Override
	public boolean isOutputFileFieldRequired()
	{
		return false;
	}

	@Override
	public String getOutputFileExtension()
	{
		return null;
	}

	@Override
	public boolean isOutputDirectoryRequired()
	{
		return false;
	}

	/**
	 * Only unpaid VAT invoices count as ZD; a paid VAT invoice is written to a Z file through
	 * insertArtikelDdv.
	 */
	private boolean isZdExport(ExportInvoiceSummary summary)
	{
		return summary.isVatInvoice() && !summary.isPayed();
	}

	/**
	 * Prefers the summary's own interval id. Otherwise it sorts the data source's intervals by
	 * begin time and compares calendar days. An interval starting on the document's day wins;
	 * otherwise the last interval starting before that day wins. Example: intervals begin on days
	 * 1, 3 and 7 and the document is on day 5, so day 7 is after day 5 and the day-3 interval is
	 * returned. A document before all intervals gets the first one, and one after all gets the
	 * last.
	 */
	private Long getSalesIntervalId(ExportInvoiceSummary summary, ExportAdvantikInvoiceDataSource dataSource)
	{
		if (summary.getSalesIntervalId() != null)
			return summary.getSalesIntervalId();

		// Sorted on a copy, so the data source's own collection keeps its order.
		List<SalesInterval> salesIntervals = new ArrayList<SalesInterval>(dataSource.getSalesIntervals());
		Collections.sort(salesIntervals, new Comparator<SalesInterval>()
		{
			@Override
			public int compare(SalesInterval o1, SalesInterval o2)
			{
				return o1.getBeginTimestamp().compareTo(o2.getBeginTimestamp());
			}
		});

		SalesInterval previousSalesInterval = null;
		for (SalesInterval salesInterval : salesIntervals)
		{
			if (DateUtils.truncToDate(salesInterval.getBeginTimestamp()).equals(DateUtils.truncToDate(summary.getDocumentTimestamp())))
				return salesInterval.getId();

			if (previousSalesInterval != null
					&& DateUtils.truncToDate(salesInterval.getBeginTimestamp()).after(DateUtils.truncToDate(summary.getDocumentTimestamp())))
			{
				return previousSalesInterval.getId();
			}

			previousSalesInterval = salesInterval;
		}

		// Reached only when the data source has no sales intervals at all.
		if (previousSalesInterval == null)
			throw new UserException(si.quasara.common.i18n.I18n.i18n("BirokratExportSetting.AtLeastOneSalesIntervalShouldBeIncludedIntoExportCriteria",
					"You should select date interval that includes at least one sales interval."));

		return previousSalesInterval.getId();
	}

	/**
	 * A Z name is "Z", the first character of the vendor code (or "0"), the four-digit interval
	 * part and ".MDB". Example: vendor "K12" and interval id 12345678 give 12345 then 2345, so the
	 * name is "ZK2345.MDB". A ZD name is "ZD" plus the padded document number, e.g. 42 gives
	 * "ZD0042".
	 */
	private File getOutputFile(String databaseFolder, ExportInvoiceSummary summary, ExportAdvantikInvoiceDataSource dataSource)
	{
		String fileName;

		if (!isZdExport(summary))
		{
			String vendorCode = summary.getVendorCode();
			Long formatedSalesIntervalId = formatSalesIntervalId(getSalesIntervalId(summary, dataSource));

			fileName = "Z" + (vendorCode == null ? "0" : vendorCode.substring(0, 1)) + formatLongForDbFileName(formatedSalesIntervalId) + ".MDB";
		}
		else
			fileName = "ZD" + formatLongForDbFileName(Long.valueOf(summary.getNumber().getNumber()));

		return new File(databaseFolder, fileName);
	}

	private void insertZdInvoice(ExportInvoiceSummary summary, Statement statement)
	{

	}

	private void insertArtikelDdv(ExportInvoiceSummary summary, Statement statement) throws SQLException
	{
		// Writes one invoice header row, one purchaser row, one row per tax group and one row per
		// payment.
		statement.execute(BirokratQueryProvider.insertArtikelDdvQuery(summary.getPurchaserVATId(), summary.getNumber()));

		statement.execute(BirokratQueryProvider.insertKupciQuery(summary.getPurchaserVATId(), summary.getPurchaserName(), summary.getPurchaserAddressLine(),
				summary.getPurchaserZipCode(), summary.getPurchaserCity(), null, null, summary.getPurchaserVatLiableType(), summary.isPurchaserOrganization()));

		for (ExportTaxSummary exportTaxSummary : summary.getTaxesSummaries())
		{
			// Each tax group becomes one line with quantity 1 and a gross value of net plus tax,
			// e.g. net 100 and tax 22 give 122. Its description is the tax type id followed by the
			// percentage in brackets.
			statement.execute(BirokratQueryProvider.insertArtikelDdvSpecifikacijaQuery(summary.getNumber(), exportTaxSummary.getTaxTypeId().toString(),
					exportTaxSummary.getTaxTypeId().toString() + " (" + exportTaxSummary.getPercentage() + ")", BigDecimal.ONE,
					exportTaxSummary.getNetAmount().add(exportTaxSummary.getTaxAmount()), null));

		}

		for (ExportPaymentSummary exportPaymentSummary : summary.getPayments().getSummaries())
		{
			try
			{
				// A null or empty payment method code is written as NULL; any other code must
				// parse as an int.
				statement.execute(BirokratQueryProvider.insertArtikelDdvSpecifikacijaPlacilaQuery(summary.getNumber(),
						exportPaymentSummary.getPaymentMethodCode() != null && !exportPaymentSummary.getPaymentMethodCode().isEmpty()
								? Integer.valueOf(Integer.parseInt(exportPaymentSummary.getPaymentMethodCode())) : null,
						exportPaymentSummary.getPaidAmount()));
			}
			catch (NumberFormatException e)
			{
				// Any non-numeric code aborts the whole export with a BusinessException.
				throw new BusinessException(si.quasara.common.i18n.I18n.i18n("BirokratExportSetting.PaymentMethodCodesMustBeNumbers",
						"Payment method codes must be number. Please correct them in list of their values."));

			}
		}
	}

	/**
	 * Tax groups are written as gross lines with quantity 1. Each payment is then written as an
	 * article "#PL#:" plus its method code, carrying the paid amount as its value.
	 */
	private void insertArtikel(ExportInvoiceSummary summary, Statement statement) throws SQLException
	{
		for (ExportTaxSummary exportTaxSummary : summary.getTaxesSummaries())
		{
			statement.execute(
					BirokratQueryProvider.insertArtikelQuery(exportTaxSummary.getTaxTypeId().toString(),
							exportTaxSummary.getTaxTypeId().toString() + " (" + exportTaxSummary.getPercentage() + ")", null, BigDecimal.ONE,
							exportTaxSummary.getNetAmount().add(exportTaxSummary.getTaxAmount()), null, null));
		}

		for (ExportPaymentSummary exportPaymentSummary : summary.getPayments().getSummaries())
			statement.execute(BirokratQueryProvider.insertArtikelQuery("#PL#:" + exportPaymentSummary.getPaymentMethodCode(),
					exportPaymentSummary.getPaymentMethodCode(), null, null, exportPaymentSummary.getPaidAmount(), null, null));
	}

	/**
	 * The value column holds the reduced interval number, the same one used in the file name.
	 */
	private void insertArtikelHeader(ExportInvoiceSummary summary, Statement statement, Long salesIntervalId) throws SQLException
	{
		statement.execute(BirokratQueryProvider.insertArtikelQuery(BIROKRAT_POS_VERSION, "Datum : " + DATE_FORMAT.format(summary.getDocumentTimestamp()),
				formatSalesIntervalId(salesIntervalId)));
	}

	/**
	 * Left-pads with zeros to at least four characters; longer values are kept whole, e.g. 7 gives
	 * "0007" and 12345 stays "12345".
	 */
	private String formatLongForDbFileName(Long value)
	{
		String returnValue = value.toString();
		StringBuilder sb = new StringBuilder();
		for (int i = returnValue.length(); i < 4; i++)
			sb.append("0");
		sb.append(returnValue);

		return sb.toString();
	}

	/**
	 * Drops the last three digits and keeps the next four, e.g. 12345678 gives 12345 and then
	 * 2345.
	 */
	private Long formatSalesIntervalId(Long salesIntervalId)
	{
		return salesIntervalId / 1000L % 10000L;
	}

	private void validateSettings(String databaseFolder)
	{
		if (databaseFolder == null || !new File(databaseFolder).exists())
			throw new UserException(si.quasara.common.i18n.I18n.i18n("BirokratExportSettings.OutputDatabaseFolderNotValid",
					"You should define valid output database folder"));

	}

	/**
	 * Loads the JDBC-ODBC bridge driver and opens the file read-write through the Access ODBC
	 * driver with an empty user and password. Both driver and connection failures are rethrown
	 * unchecked.
	 */
	private Connection getMdbConnection(File mdbFile)
	{
		try
		{
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			String databaseUrl = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=" + mdbFile.getPath() + ";DriverID=22;READONLY=false}";

			return DriverManager.getConnection(databaseUrl, "", "");
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getProgressDescription()
	{
		return null;
	}
}
