/*
 * Writes invoice summaries for a date interval and a set of organisation units as
 * semicolon-separated bookkeeping lines in windows-1250. exportInvoices configures the data source
 * from the export settings and loads the summaries. It then keeps the data source's tax,
 * payment-method and product-group lookups in fields and writes each invoice through
 * addInvoiceSummary. An invoice can become an open receivable debit, a net credit, one credit per
 * tax, one debit per payment and one credit per product group, each written by addBookKeepingLine,
 * which drops zero amounts and lines without an account. Accounts come from settings keyed by tax
 * type, payment method and product group, with per-purchaser overrides when the default party
 * reports isKomunika.
 */
package si.quasara.blagajna.common.util.export;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

/**
 * The lookup fields are set only inside exportInvoices, so the private add methods work only
 * during that call; settings, session, interval, org units, callback, party coding type and cost
 * center are used as handed down from AbstractExporter.
 */
public class OrkiExporter extends AbstractExporter {
	
	/**
	 * Day.month.year pattern used for every date column and for document numbers that fall back to
	 * a date.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
		
	/**
	 * Encoding passed to the CsvWriter, so the output file is written in windows-1250 rather than
	 * the platform default.
	 */
	public static final Charset CHARSET = Charset.forName("windows-1250");
	
	/**
	 * These three lookups stay null until exportInvoices copies them from the data source after
	 * listing; addTaxes, addPayments and addProductTypeGroups read them.
	 */
	private TaxTypeMapper taxTypeMapper;
	private Map<Long, PaymentMethod> idToPaymentMethodMap;
	private Map<Long, ProductTypeGroup> idToProductTypeGroupMap;
	/**
	 * Read once from the COST_HOLDER setting and written unchanged into every bookkeeping line.
	 */
	private final String costHolder;

	public OrkiExporter(Session session, ExportDataType dataType, OrkiExportSettings orkiExportSettings, File outputFile, 
			DateTimeInterval dateInterval, Set<Party> orgUnits, 
			ProcessedDocumentsCallback processedInvoicesCallback) {
		super(orkiExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
		this.costHolder = getSetting(ExportSetting.COST_HOLDER);
	}
	
	/**
	 * Configures the data source from the settings before listing, and passes a callback that
	 * hands processed document ids to processedInvoicesCallback; the lookups are read from the
	 * data source only after list returns.
	 */
	public void exportInvoices(ExportAdvantikInvoiceDataSource dataSource, ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		dataSource.setAdaptTimestampsToSaleIntervals(getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS));
		dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
		dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
		List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);
		this.taxTypeMapper = dataSource.getTaxTypeMapper();
		this.idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
		this.idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();

		// The FileOutputStream is created before the try, so a missing file or directory throws
		// FileNotFoundException to the caller; later IOExceptions are rethrown unchecked and the
		// writer is closed in every case.
		CsvWriter writer = new CsvWriter(new FileOutputStream(outputFile), ';', CHARSET);
		try {
			for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
				addInvoiceSummary(writer, invoiceSummary);
			}
			writer.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Writes one invoice's lines in a fixed order: open receivable, net, taxes, payments, then
	 * product groups. The document number is built with separateInvoicesWithKnownPurchaser false,
	 * so only VAT invoices keep their own number and the rest get the daily income label.
	 */
	private void addInvoiceSummary(CsvWriter writer, ExportInvoiceSummary invoiceSummary) throws IOException {
		String documentNumber = getDocumentNumber(invoiceSummary, false);
		String purchaserIdent = getPurchaserIdent(invoiceSummary);
		addGrossTotal(writer, invoiceSummary, documentNumber, purchaserIdent);
		addNetTotal(writer, invoiceSummary, documentNumber, purchaserIdent);
		addTaxes(writer, invoiceSummary, documentNumber, purchaserIdent);
		addPayments(writer, invoiceSummary, documentNumber, purchaserIdent);
		// Product group lines are skipped only when the default party reports isKomunika and the
		// purchaser code has a custom mapping; every other invoice gets them.
		if (!Party.defaultParty().isKomunika() || !KomunikaCustomKontoMapping.hasCustomMapping(invoiceSummary.getPurchaserCode())) {
			addProductTypeGroups(writer, invoiceSummary, documentNumber, purchaserIdent);
		}
	}

	/**
	 * One credit line per product group summary at its net amount in invoice currency, with the
	 * group's account read from the settings using the group object itself as the setting key.
	 */
	private void addProductTypeGroups(CsvWriter writer, ExportInvoiceSummary invoiceSummary, String documentNumber,
			String purchaserIdent) throws IOException {
		for (ExportProductTypeGroupSummary productTypeGroupSummary : invoiceSummary.getProductTypeGroupsSummaries().values()) {
			String productGroupKonto = exportSettings.getStringSettingValue(
					(ComponentKey) idToProductTypeGroupMap.get(productTypeGroupSummary.getProductTypeGroupId()), dataType);
			// Groups without a configured account, null or empty, produce no line.
			if (productGroupKonto != null && !productGroupKonto.isEmpty()) {
				addBookKeepingLine(writer, invoiceSummary, documentNumber, purchaserIdent, 
						BookKeepingAccountSide.CREDIT, productTypeGroupSummary.getNetAmountInInvoiceCurrency(), 
						productGroupKonto, BookKeepingType.GK, null, null);
			}
		}
	}

	/**
	 * One debit line per payment summary at its paid amount, with the account set for its payment
	 * method; payments whose method has no account set are left out.
	 */
	private void addPayments(CsvWriter writer, ExportInvoiceSummary invoiceSummary, String documentNumber,
			String purchaserIdent) throws IOException {
		for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
			String paymentTypeKonto = exportSettings.getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
			if (paymentTypeKonto != null && !paymentTypeKonto.isEmpty()) {
				addBookKeepingLine(writer, invoiceSummary, documentNumber, purchaserIdent, 
						BookKeepingAccountSide.DEBIT, paymentSummary.getPaidAmount(), 
						paymentTypeKonto, BookKeepingType.GK, null, null);
			}
		}
	}

	/**
	 * One DDV credit line per tax summary, carrying the tax amount plus the percentage and net
	 * base in their own columns; no account check is made in this loop, so addBookKeepingLine
	 * alone drops taxes without an account.
	 */
	private void addTaxes(CsvWriter writer, ExportInvoiceSummary invoiceSummary, String documentNumber,
			String purchaserIdent) throws IOException {
		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
			String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
			addBookKeepingLine(writer, invoiceSummary, documentNumber, purchaserIdent, 
					BookKeepingAccountSide.CREDIT, taxSummary.getTaxAmount(), taxKonto, BookKeepingType.DDV, 
					taxSummary.getPercentage(), taxSummary.getNetAmount());
		}
	}

	/**
	 * Only unpaid invoices with a purchaser get this line: the gross amount minus all payments is
	 * debited to the total account. For example, gross 122.00 with payments of 50.00 and 22.00
	 * leaves 50.00; if the payments cover the gross amount the result is zero and no line is
	 * written.
	 */
	private void addGrossTotal(CsvWriter writer, ExportInvoiceSummary invoiceSummary, String documentNumber,
			String purchaserIdent) throws IOException {
		if (!invoiceSummary.isPayed() && invoiceSummary.hasPurchaser()) {
			BigDecimal paid = BigDecimal.ZERO;
			for (ExportPaymentSummary payment : invoiceSummary.getPayments().getSummaries()) {
				paid = paid.add(payment.getPaidAmount());
			}
			BigDecimal notPaid = invoiceSummary.getGrossAmount().subtract(paid);
			addBookKeepingLine(writer, invoiceSummary, documentNumber, purchaserIdent, 
					BookKeepingAccountSide.DEBIT, notPaid, getKontoForTotal(invoiceSummary), BookKeepingType.GK, null, null);
		}
	}

	/**
	 * The net amount is always offered as a credit to the base account; the line still disappears
	 * when the net amount is zero or no account resolves.
	 */
	private void addNetTotal(CsvWriter writer, ExportInvoiceSummary invoiceSummary, String documentNumber,
			String purchaserIdent) throws IOException {
		addBookKeepingLine(writer, invoiceSummary, documentNumber, purchaserIdent, 
				BookKeepingAccountSide.CREDIT, invoiceSummary.getNetAmount(), getBaseKonto(invoiceSummary), BookKeepingType.GK, null, null);
	}

	/**
	 * Purchasers are identified by the inherited party coding type, with the
	 * NULL_PURCHASER_CODE_VALUE setting passed along; invoices without a purchaser all share the
	 * Z_PURCHASER_CODE_VALUE setting.
	 */
	private String getPurchaserIdent(ExportInvoiceSummary invoiceSummary) {
		if (invoiceSummary.hasPurchaser()) {
			return invoiceSummary.getPurchaserSummary().getIdentByType(partyCodingType, getSetting(ExportSetting.NULL_PURCHASER_CODE_VALUE));
		} else {
			return getSetting(ExportSetting.Z_PURCHASER_CODE_VALUE);
		}
	}

	/**
	 * Writes one 14-column record: type, document number, purchaser, bookkeeping date, document
	 * date, due date, cost center, cost holder, account, tax percentage, tax base, debit, credit
	 * and an empty last field. The amount lands in exactly one of the debit or credit columns,
	 * chosen by side.
	 */
	private void addBookKeepingLine(CsvWriter writer, ExportInvoiceSummary invoiceSummary, String documentNumber, 
			String purchaserIdent, BookKeepingAccountSide side, BigDecimal amount, 
			String konto, BookKeepingType bookKeepingType, BigDecimal taxPercentage, BigDecimal baseAmount) throws IOException {
		// compareTo treats 0 and 0.00 alike, so any zero amount is dropped, as is a null or empty
		// account; nothing is written then.
		if (amount.compareTo(BigDecimal.ZERO) != 0 && konto != null && !konto.isEmpty()) {
			writer.write(bookKeepingType.name());
			writer.write(StringUtils.emptyIfNull(documentNumber));
			writer.write(StringUtils.emptyIfNull(purchaserIdent));
			// The bookkeeping timestamp is formatted without a null check, so it must be set; the
			// document and due dates may be null and become empty fields.
			writer.write(DATE_FORMAT.format(invoiceSummary.getBookKeepingDocumentTimestamp()));
			writer.write(invoiceSummary.getDocumentTimestamp() != null ? DATE_FORMAT.format(invoiceSummary.getDocumentTimestamp()) : "");
			writer.write(invoiceSummary.getPaymentDueDate() != null ? DATE_FORMAT.format(invoiceSummary.getPaymentDueDate()) : "");
			writer.write(costCenter);
			writer.write(costHolder);
			writer.write(konto);
			writer.write(taxPercentage != null ? formatDecimal(taxPercentage, 2) : "");
			writer.write(baseAmount != null ? formatDecimal(baseAmount, 2) : "");
			writer.write(side == BookKeepingAccountSide.DEBIT ? formatDecimal(amount, 2) : "");
			writer.write(side == BookKeepingAccountSide.CREDIT ? formatDecimal(amount, 2) : "");
			writer.write("");
			writer.endRecord();
		}
	}

	private String getDocumentNumber(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		Date documentTimestamp = invoiceSummary.getDocumentTimestamp() != null
				? invoiceSummary.getDocumentTimestamp() : invoiceSummary.getBookKeepingDocumentTimestamp();
		// These invoices keep their own number. INVOICES uses the full number and other types the
		// plain number. Without a number, the document date (or the bookkeeping date) is used.
		if (invoiceSummary.isVatInvoice() || (separateInvoicesWithKnownPurchaser && invoiceSummary.hasPurchaser())) {
			if (invoiceSummary.getNumber() == null) {
				return DATE_FORMAT.format(documentTimestamp);
			} else {
				return String.valueOf(dataType.equals(ExportDataType.INVOICES) ? 
						invoiceSummary.getNumber().getFullNumber() : invoiceSummary.getNumber().getNumber());
			}
		} else {
			// The label joins the word Izkupiček, the date and the localised range of invoice
			// numbers in the sales interval, so invoices with the same date and range get the same
			// document number.
			return "Izkupiček " + DATE_FORMAT.format(documentTimestamp) + " (" + invoiceSummary.getSalesIntervalInvoiceNumbersRange().toLocalizedString() + ")";
		}
	}
	
	/**
	 * numberOfPlaces only sets the minimum field width; the decimals are always two, rounded half
	 * up by String.format, and a point is replaced by a comma. For example 12.345 becomes 12,35,
	 * and null formats as 0,00.
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
		return String.format("%" + numberOfPlaces + ".2f", value == null ? BigDecimal.ZERO : value).replace('.', ',');
	}
	
	/**
	 * Its name is written as the first column: GK for ledger lines from totals, payments and
	 * product groups, DDV for tax lines, the only lines with percentage and base filled.
	 */
	private static enum BookKeepingType {
		GK,
		DDV
	}
	
	/**
	 * The open receivable account comes from the custom mapping only when the default party
	 * reports isKomunika, the invoice has a purchaser and that purchaser code has a gross mapping;
	 * otherwise the inherited rule applies.
	 */
	@Override
	protected String getKontoForTotal(ExportInvoiceSummary invoiceSummary) {
		if (Party.defaultParty().isKomunika() && invoiceSummary.hasPurchaser()) {
			String purchaserCode = invoiceSummary.getPurchaserCode();
			if (KomunikaCustomKontoMapping.hasGrossMapping(purchaserCode)) {
				return KomunikaCustomKontoMapping.getGrossKonto(purchaserCode);
			}
		}
		return super.getKontoForTotal(invoiceSummary);
	}
	
	/**
	 * Same rule as getKontoForTotal but for the net account, using the net mapping of the
	 * purchaser code.
	 */
	@Override
	protected String getBaseKonto(ExportInvoiceSummary invoiceSummary) {
		if (Party.defaultParty().isKomunika() && invoiceSummary.hasPurchaser()) {
			String purchaserCode = invoiceSummary.getPurchaserCode();
			if (KomunikaCustomKontoMapping.hasNetMapping(purchaserCode)) {
				return KomunikaCustomKontoMapping.getNetKonto(purchaserCode);
			}
		}
		return super.getBaseKonto(invoiceSummary);
	}
	

}
