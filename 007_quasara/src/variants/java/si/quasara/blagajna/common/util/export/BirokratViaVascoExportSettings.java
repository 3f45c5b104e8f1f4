/*
 * Turns invoice summaries into an XML bookkeeping-entry document and writes it to one output file.
 * The constructor fills the settings lists that getSettingsPages shows as tabs. Export then builds
 * an invoice data source from those settings, and exportInvoices walks each invoice summary and
 * adds one Knjizba element per posting through createXmlExportElements. exportTaxes fills the tax
 * block of the header posting. Only the INVOICES data type is handled, and the cost center,
 * account kontos and tax kontos are all read back from the stored settings during the walk.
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.export.vasco.data.VascoTaxType;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class BirokratViaVascoExportSettings extends BookKeepingExportSettings {

	/**
	 * Konto settings for invoice totals and net amounts, shown as their own tab; which net-amount
	 * keys it holds depends on what the organization unit sells.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<ExportSettingKey>();

	/**
	 * Shared formatter for every date written to the output, as year, month and day separated by
	 * hyphens.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private static final String OUTPUT_FILE_ENCODING = "UTF-8";

	/**
	 * Maps a posting side to the name of the XML element that carries the amount, so each row's
	 * amount lands under Debet or Kredit.
	 */
	private static Map<BookKeepingAccountSide, String> bookKeepingAccountSideXmlFieldMap = new HashMap<BookKeepingAccountSide, String>();

	static {
		bookKeepingAccountSideXmlFieldMap.put(BookKeepingAccountSide.CREDIT, "Kredit");
		bookKeepingAccountSideXmlFieldMap.put(BookKeepingAccountSide.DEBIT, "Debet");
	}

	public BirokratViaVascoExportSettings() {
		super();

		exportSupportedDataTypes.add(ExportDataType.INVOICES);

		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		exportBasicSettings.add(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER);

		// Total kontos are always offered, while net-amount kontos are offered only for what the
		// unit sells: PRODUCT adds the product keys, SERVICE adds the service keys and BOTH adds
		// both, first for domestic and then for foreign invoices.
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT)
			|| (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH))) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
		}
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE)
			|| (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH))) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
		}
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT)
			|| (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH))) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		}
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE)
			|| (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH))) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
		}
	}

	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		// Pages go into a TreeMap keyed by the translated tab title, so tabs come out sorted by
		// that title rather than in insertion order; two equal titles would leave only the later
		// list.
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();
		settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
		// The konto pages apply only to invoices; any other data type gets just the basic page.
		if (dataType.equals(ExportDataType.INVOICES)) {
			settingsPages.put(I18n.i18n("OpalExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
			settingsPages.put(I18n.i18n("OpalExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
			settingsPages.put(I18n.i18n("OpalExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
		}
		return settingsPages;
	}

	public String getSettingsPrefix() {
		return "BirokratViaVascoExport";
	}

	@Override
	public List<ExportDataType> getSupportedExportDataTypes() {
		return exportSupportedDataTypes;
	}

	@Override
	public boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType) {
		return true;
	}

	/**
	 * Always true, so the data source in export is always told to group daily POS income.
	 */
	@Override
	public boolean groupDailyPOSIncome() {
		return true;
	}

	/**
	 * The export writes a single file, so a file is required and a directory is not.
	 */
	@Override
	public boolean isOutputFileFieldRequired() {
		return true;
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
	public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ExportProcessedInvoicesCallback processedInvoicesCallback) throws FileNotFoundException, UnsupportedEncodingException {
		// Any data type other than INVOICES ends in UnsupportedOperationException before a data
		// source is created.
		if (dataType.equals(ExportDataType.INVOICES)) {
			ExportDocumentDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
			// The data source is restricted to the chosen organization units and configured from
			// the stored settings for this data type before list is called.
			dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
			dataSource.setAdaptTimestampsToSaleIntervals(this.getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
			dataSource.setSeparateInvoicesWithKnownPurchaser(this.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
			dataSource.setGroupDailyPOSIncome(this.groupDailyPOSIncome());
			dataSource.setExcludeAlreadyExported(this.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
			Map<Long, PaymentMethod> idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
			List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback);
			if (dataType.equals(ExportDataType.INVOICES)) {

				// The whole document is built before the output file is opened, so a UserException
				// for a missing cost center or an unsupported tax leaves the output file
				// untouched.
				Document document = exportInvoices(dataType, idToPaymentMethodMap, invoiceSummaries, dataSource.getTaxTypeMapper());

				PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
				try {
					// XMLWriter pretty-prints the document onto the PrintWriter, which encodes the
					// output as UTF-8.
					XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
					xmlWriter.write(document);
					xmlWriter.close();
				} catch (UnsupportedEncodingException ex) {
					writer.print(document.asXML());
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					// The writer is closed in every case, including after xmlWriter.close has
					// already run.
					writer.close();
				}
			} else {
				throw new IllegalArgumentException("Export type " + dataType + " is not supported in Birokrat via Vasco export.");
			}
		} else {
			throw new UnsupportedOperationException("Unsupported dataType for this export.");
		}
	}

	/**
	 * Builds the root Prenos element and, for each invoice summary, a fixed sequence of postings.
	 * The gross amount is written twice on the total konto: first as a debit header row, the only
	 * row carrying tax details, and then as a credit row. A credit row follows for the service and
	 * for the product net amount when present, then a debit row per payment and a credit row per
	 * tax whose konto is set. Kontos are picked per invoice from either the domestic or the
	 * foreign settings.
	 */
	private Document exportInvoices(ExportDataType dataType, Map<Long, PaymentMethod> idToPaymentMethodMap, List<ExportInvoiceSummary> invoiceSummaries, TaxTypeMapper idToTaxTypeMap) {

		String costCenter = this.getStringSettingValue(ExportSetting.COST_CENTER, dataType);
		// Only null is rejected here; an empty cost center passes this check and is replaced row
		// by row with the vendor code in createXmlExportElements.
		if (costCenter == null) {
			throw new UserException(I18n.i18n("BirokratViaVascoExportSettings.CostCenterNullException", "Please enter cost center."));
		}

		Document document = DocumentHelper.createDocument();

		Element invoicesExport = document.addElement("Prenos"); // root element
		invoicesExport.addAttribute("xsi:noNamespaceSchemaLocation", "http://www.vasco.si/xml/vasco-kn-21.xsd");
		invoicesExport.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

		// export of invoices
		for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {

			// An invoice counts as domestic when the purchaser has no country or the same country
			// as the default party's default address, so a summary without a purchaser country
			// always uses the domestic kontos.
			boolean isDomestic = (invoiceSummary.getPurchaserCountry() == null || invoiceSummary.getPurchaserCountry().equals(Party.defaultParty().getDefaultAddress().getCountry()));

			String kontoForTotal = isDomestic ? this.getStringSettingValue(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL, dataType) : this.getStringSettingValue(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL, dataType);
			String kontoForServices = isDomestic ? this.getStringSettingValue(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT, dataType) : this.getStringSettingValue(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT, dataType);
			String kontoForProducts = isDomestic ? this.getStringSettingValue(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT, dataType) : this.getStringSettingValue(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT, dataType);

			// doc itself (total amount)
			invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForTotal, true, bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.DEBIT), invoiceSummary.getGrossAmount()));

			// doc itself (total on other side)
			invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForTotal, false, bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), invoiceSummary.getGrossAmount()));

			///  services 

			ExportProductTypeTypeSummary exportServicesSummary = (ExportProductTypeTypeSummary) invoiceSummary.getProductTypeTypeSummaries().get(ProductTypeType.SERVICE);

			// Net amounts come from the per-product-type summaries in invoice currency; a type
			// missing from that map adds no row.
			if (exportServicesSummary != null) {

				invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForServices, false,
					bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), exportServicesSummary.getNetAmountInInvoiceCurrency()));

			}

			/// products

			ExportProductTypeTypeSummary exportProductsSummary = (ExportProductTypeTypeSummary) invoiceSummary.getProductTypeTypeSummaries().get(ProductTypeType.PRODUCT);

			if (exportProductsSummary != null) {

				invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForProducts, false, 
					bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), exportProductsSummary.getNetAmountInInvoiceCurrency()));

			}

			//// payments

			// TODO check debit/credit side
			for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
				// Each payment works out its own konto from these settings and the payment-method
				// map; a null or empty konto skips that payment's row.
				String paymentKonto = paymentSummary.getKonto(this, dataType, idToPaymentMethodMap, paymentSummary);
				if (paymentKonto != null && !paymentKonto.isEmpty())
					invoicesExport.add(createXmlExportElements(
						invoiceSummary, costCenter, paymentKonto, false,
						bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.DEBIT), paymentSummary.getPaidAmount()));

			}

			//// taxes

			for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
				// TODO: how to set debit/credit?
				String taxKonto = getStringSettingValue(idToTaxTypeMap.get(taxSummary.getTaxTypeId()), dataType);
				// Taxes whose konto is null or empty get no row.
				if (taxKonto != null && !taxKonto.isEmpty())
					invoicesExport.add(createXmlExportElements(
						invoiceSummary, costCenter, taxKonto, false,
						bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), taxSummary.getTaxAmount()));
			}

		}

		return document;
	}

	/**
	 * Builds one Knjizba posting for an invoice summary. Konto, side and amount vary per call,
	 * while document number, dates, description, partner data and cost center come from the
	 * summary; header rows also get the counter-konto, the due date and the tax block.
	 */
	private Element createXmlExportElements(ExportInvoiceSummary summary, String costCenter, String konto, boolean header, String accountSideXmlElement, BigDecimal moneyAmount) {

		Date documentTimestamp = summary.getDocumentTimestamp();

		// A null or empty cost center falls back to the summary's vendor code for this row only.
		if (costCenter == null || costCenter.isEmpty()) {
			costCenter = summary.getVendorCode();
		}

		Element element = DocumentHelper.createElement("Knjizba");
		element.addElement("Simbol").addText("1");
		// Uses the full invoice number, or the formatted document date when the summary has no
		// number.
		element.addElement("Dokument").addText(summary.getNumber() == null ? DATE_FORMAT.format(documentTimestamp) : summary.getNumber().getFullNumber());
		// The booking date is the moment of export, so rerunning the export changes this field.
		element.addElement("Datum_knjizenja").addText(DATE_FORMAT.format(new Date()));
		Element invoiceIntervalElement = element.addElement("Obracunsko_obdobje");
		invoiceIntervalElement.addElement("Mesec").addText("" + (DateUtils.getMonth(documentTimestamp) + 1));
		invoiceIntervalElement.addElement("Leto").addText(DateUtils.getYear(documentTimestamp) + "");
		element.addElement("Datum_dokumenta").addText(DATE_FORMAT.format(documentTimestamp));
		// VAT invoices are described by their number; other summaries by their date and the range
		// of invoice numbers in their sales interval.
		if (summary.isVatInvoice()) {
			element.addElement("Opis_dokumenta").addText("Izdan račun " + summary.getNumber().getFullNumber());
		} else {
			element.addElement("Opis_dokumenta").addText("Izkupiček " + DATE_FORMAT.format(documentTimestamp) + " (" + summary.getSalesIntervalInvoiceNumbersRange().toLocalizedString() + ")");
		}

		element.addElement("Konto").addText(konto);

		// A purchaser VAT id that is null or only spaces counts as absent and gives the partner
		// code 0000; a present id is written unchanged, spaces included.
		boolean isVatDefined = !(summary.getPurchaserVATId() == null || StringUtils.removeSpaces(summary.getPurchaserVATId()).isEmpty());
		String partyCode = isVatDefined ? summary.getPurchaserVATId() : "0000";

		Element partnerElement = element.addElement("Partner");
		partnerElement.addElement("Sifra").addText(partyCode);
		// Partner details are added only for a purchaser that has both a VAT id and a purchaser
		// id.
		if (isVatDefined && summary.getPurchaserId() != null) {

			String partyName = summary.getPurchaserName();
			// The name is split on newlines and its first line fills Naziv1 up to 40 characters. A
			// 50-character first line puts characters 0–39 in Naziv1, and characters 40–49 plus a
			// space plus the second line in Naziv2. When the first line fits in 40 characters,
			// Naziv2 is omitted and later lines are not written.
			String[] partyNames = partyName.split("\n");

			String partyName1 = partyNames.length > 0 ? partyNames[0] : "";
			partnerElement.addElement("Naziv1").addText(partyName1.length() > 40 ? partyName1.substring(0, 40) : partyName1);
			if (partyName1.length() > 40) {
				if (partyNames.length > 1)
					partnerElement.addElement("Naziv2").addText(partyName1.substring(40) + " " + partyNames[1]);
				else
					partnerElement.addElement("Naziv2").addText(partyName1.substring(40));
			}

			if (summary.getPurchaserAddressLine() != null) {
				partnerElement.addElement("Naslov").addText(summary.getPurchaserAddressLine());
			}

			// Posta joins zip code and city with a space, using empty text for a missing part, so
			// a city without a zip code gets a leading space.
			if (summary.getPurchaserZipCode() != null || summary.getPurchaserCity() != null) {
				partnerElement.addElement("Posta").addText(StringUtils.emptyIfNull(summary.getPurchaserZipCode()) + " " + StringUtils.emptyIfNull(summary.getPurchaserCity()));
			}
			if (summary.getPurchaserCountry() != null) {
				partnerElement.addElement("Drzava").addText(summary.getPurchaserCountry().toLocalizedString());
			}
			partnerElement.addElement("Davcna_stevilka").addText(summary.getPurchaserVATId());

			if (summary.getPurchaserEMSO() != null && !summary.getPurchaserEMSO().isEmpty()) {
				partnerElement.addElement("Maticna_stevilka").addText(summary.getPurchaserEMSO());
			}
		}

		element.addElement("Sm").addText(costCenter);

		// The amount is padded to 18 characters with two decimals under the Debet or Kredit
		// element passed in.
		element.addElement(accountSideXmlElement).addText(formatDecimal(moneyAmount, 18)); // 18 field width for credit/debit field

		element.addElement("Otvoritev").addText("0");

		// Only header rows get an empty Proti_konto, the due date when known and, when the invoice
		// has taxes, the Ir block with each tax and the VAT date.
		if (header) {
			element.addElement("Proti_konto");
			if (summary.getPaymentDueDate() != null) {
				element.addElement("Rok_placila").addText(DATE_FORMAT.format(summary.getPaymentDueDate()));
			}
			if (!summary.getTaxesSummaries().isEmpty()) {
				Element invoiceExportElement = element.addElement("Ir");

				exportTaxes(summary.getTaxesSummaries(), invoiceExportElement, false);

				invoiceExportElement.addElement("Datum_za_ddv").addText(DATE_FORMAT.format(documentTimestamp));
			}
		}

		// Veza links the row to the invoice number and is left out for summaries that have none.
		if (summary.getNumber() != null) {
			element.addElement("Veza").addText(summary.getNumber().getFullNumber());
		}


		return element;
	}

	/**
	 * Adds one Ddv element per tax summary, holding the tax code looked up from its percentage and
	 * purchase flag, its net base and its tax amount. A percentage with no code throws
	 * UserException, which stops the whole export.
	 */
	private void exportTaxes(Collection<ExportTaxSummary> taxSummaries, Element exportElement, boolean isPurchase) {
		for (ExportTaxSummary taxSummary : taxSummaries) {
			String vascoTaxTag = VascoTaxType.getVascoTaxType(taxSummary.getPercentage(), isPurchase);
			if (vascoTaxTag == null) {
				throw new UserException(I18n.i18n("ExportToVasco.UnsupportedTaxType", "Unsupported tax {0}%! Order lines with this tax type will not be exported.", taxSummary.getPercentage()));
			}
			Element invoiceVatElement = exportElement.addElement("Ddv");
			invoiceVatElement.addElement("Vrsta_ddv").addText(vascoTaxTag);
			invoiceVatElement.addElement("Osnova").addText(formatDecimal(taxSummary.getNetAmount(), 10));
			invoiceVatElement.addElement("Znesek").addText(formatDecimal(taxSummary.getTaxAmount(), 10));
		}
	}

	/**
	 * Formats an amount right-aligned to the given width with two decimals, with null treated as
	 * zero. For example, 12.5 at width 10 gives five spaces then 12.50, and 12.345 rounds half up
	 * to 12.35. String.format uses the default locale, so a comma decimal separator is turned into
	 * a point.
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
		return (String.format("%" + numberOfPlaces + ".2f", value == null ? BigDecimal.ZERO : value)).replace(',', '.');
	}
}
