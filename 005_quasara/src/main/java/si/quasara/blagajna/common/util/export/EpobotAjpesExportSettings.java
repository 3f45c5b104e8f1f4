/*
 * Builds the AJPES e-pobot XML for the debts export. The constructor registers debts as the only
 * supported data type, plus three basic settings: sequence, year and previous date. export loads
 * every debt summary, keeps Slovenian debts whose due date is before today, and adds one Obveznost
 * element per debt under the root. It sums their amounts and counts them into the Ident header.
 * The finished document is then written to the output file in UTF-8. The settings values are read
 * through getStringSettingValue inside export, so they must be set before it runs.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class EpobotAjpesExportSettings extends ExportSettings {
	
	private ArrayList<ExportDataType> exportSupportedDataTypes = new ArrayList<ExportDataType>();
	private ArrayList<ExportSettingKey> exportBasicSettings = new ArrayList<ExportSettingKey>();
	
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final String OUTPUT_FILE_ENCODING = "UTF-8";
	
	public EpobotAjpesExportSettings(){
		exportSupportedDataTypes.add(ExportDataType.DEBTS);
		
		exportBasicSettings.add(ExportSetting.EPOBOT_SEQUENCE);
		exportBasicSettings.add(ExportSetting.EPOBOT_YEAR);
		exportBasicSettings.add(ExportSetting.EPOBOT_PREVIOUS_DATE);
	}
	
	/**
	 * Returns one tab, keyed by the localized title, holding the three basic settings for every
	 * data type.
	 */
	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();
		settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
		return settingsPages;
	}
	
	public String getSettingsPrefix() {
		return "AjpesEpobotExport";
	}

	@Override
	public List<ExportDataType> getSupportedExportDataTypes() {
		return exportSupportedDataTypes;
	}
	
	@Override
	public boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType) {
		return false;
	}
	
	@Override
	public boolean groupDailyPOSIncome() {
		return false;
	}
	
	@Override
	public boolean isOutputFileFieldRequired() {
		return true;
	}
	
	/**
	 * Returns null, so no extension is imposed on the output file the user picks.
	 */
	@Override
	public String getOutputFileExtension() {
		return null;
	}

	@Override
	public boolean isOutputDirectoryRequired() {
		return false;
	}
	
	@Override
	public String getProgressDescription() {
		return null;
	}
	
	@Override
	public void export(
		Session session, 
		File outputFile, 
		ExportDataType dataType, 
		DateTimeInterval dateInterval, 
		Set<Party> orgUnits, 
		ProgressCallBack progressCallBack,
            ExportDataSourceMessageHandler messageHandler,
            ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException, 
		UnsupportedEncodingException {
		// Taken once, so every debt is compared against the same overdue cut-off.
		Date today = new Date();
		
		ExportDebtsDataSource dataSource = new ExportDebtsDataSource(session);
		// The data source returns a raw list that is cast to debt summaries. No date or org-unit
		// filter is applied, matching showDateIntervalAndOrgUnitFilter returning false.
		Iterator<ExportDebtSummary> iterator = ((List<ExportDebtSummary>) dataSource.list()).iterator();
		
		// The setting is expected as yyyy-MM-dd: characters 0-3 are the year, 5-6 the month and
		// 8-9 the day. The separators at 4 and 7 are skipped, and a shorter or non-numeric value
		// throws at parse time.
		String previousDateString = getStringSettingValue(ExportSetting.EPOBOT_PREVIOUS_DATE, dataType);
		Date previousDate = DateUtils.createDate(
			Integer.parseInt(previousDateString.substring(0, 4)),
			Integer.parseInt(previousDateString.substring(5, 7)),
			Integer.parseInt(previousDateString.substring(8, 10))
		);
		
		// Ident is created before any Obveznost, so it stays the first child of the root. Its
		// totals are appended only after the loop.
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("PobotAjpes");
		Element ident = root.addElement("Ident");
		ident.addElement("DatumUra").addText(DateUtils.toXsdString(new Date()));
		ident.addElement("KrogPobota").addText(getStringSettingValue(ExportSetting.EPOBOT_SEQUENCE, dataType));
		ident.addElement("LetoPobota").addText(getStringSettingValue(ExportSetting.EPOBOT_YEAR, dataType));
		// Only the digits of the own company's VAT number are written, dropping any country prefix
		// or spaces.
		ident.addElement("DavcnaDolznika").addText(StringUtils.extractDigits(Party.defaultParty().getVatNumber()));
		
		BigDecimal totalAmount = BigDecimal.ZERO;
		int counter = 0;
		while(iterator.hasNext()){
			ExportDebtSummary debtSummary = iterator.next();
			if(!debtSummary.getVendorCountry().equals(Country.SLOVENIA)
				|| debtSummary.getInvoicePaymentDueDate() == null
				|| !debtSummary.getInvoicePaymentDueDate().before(today)){
				// Export only domestic debts that are already overdue:
				continue;
			}
			
			Element obveznost = root.addElement("Obveznost");
			obveznost.addElement("OznakaRacuna").addText(debtSummary.getReceivedInvoiceNumber());
			// A vendor without a VAT number aborts the whole export with a user message. Because
			// the file is opened only after the loop, nothing is written in that case.
			if(debtSummary.getVendorVat() == null){
				throw new UserException(
					I18n.i18n("EpobotAjpesExportSettings.VendorWithoutVATException", "Missing vendors VAT number ({0})", new Object[]{debtSummary.getVendorName()})
				);
			}
			obveznost.addAttribute("davcnaUpnika", StringUtils.extractDigits(debtSummary.getVendorVat()));
			obveznost.addAttribute("znesekObveznosti", formatDecimal(debtSummary.getDebt().getAmount(), 2));
			// A debt due on or before the previous date is marked "3", and a debt due after it is
			// marked "1".
			obveznost.addAttribute("tip", 
				(debtSummary.getInvoicePaymentDueDate() != null
				&& !debtSummary.getInvoicePaymentDueDate().after(previousDate))
				? "3"
				: "1"
				);
			obveznost.addAttribute("datumRacuna", DATE_FORMAT.format(debtSummary.getInvoiceDate()));
			if(debtSummary.getInvoicePaymentDueDate() != null){
				// Delay starts the day after the due date, so a debt due on day N gets day N+1
				// here.
				obveznost.addAttribute("datumNastankaZamude",
					DATE_FORMAT.format(DateUtils.addDays(debtSummary.getInvoicePaymentDueDate(), 1)));
			}
			obveznost.addAttribute("datumZapadlosti", DATE_FORMAT.format(debtSummary.getInvoicePaymentDueDate()));
			
			totalAmount = totalAmount.add(debtSummary.getDebt().getAmount());
			counter++;
		}
		
		// Totals cover only the debts that passed the filter, summed as BigDecimal before
		// formatting.
		ident.addElement("SkupniZnesekObveznosti").addText(formatDecimal(totalAmount, 2));
		ident.addElement("SteviloObveznosti").addText(counter+"");
		
		// Opening the writer creates or truncates the file, and may throw the declared
		// FileNotFoundException or UnsupportedEncodingException.
		PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
		try{
			XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
			xmlWriter.write(document);
			xmlWriter.close();
		}
		catch(UnsupportedEncodingException ex){
			writer.print(document.asXML());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		} 
		finally{
			writer.close();
		}
	}
	
	/**
	 * String.format uses the default locale, so a decimal comma is turned into a dot. For example,
	 * 1234.5 formatted as "1234,50" becomes "1234.50". A null value is written as 0.00.
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces){
		return String.format("%"+numberOfPlaces+".2f", (value == null) ? BigDecimal.ZERO : value).replace(',', '.');
	}
	
}
