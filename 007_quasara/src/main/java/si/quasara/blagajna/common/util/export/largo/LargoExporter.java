/*
 * Turns a date interval's sales data into a Largo bookkeeping XML file. export creates one shared
 * LargoBookKeepingRecords and one now timestamp, then runs three passes in fixed order: invoices,
 * then representation sales orders, then stock values. Each pass queries its own data source and
 * appends debit or credit records, and only then is the whole set marshalled and written to
 * outputFile. The invoice and representation passes store the tax type mapper and id maps in
 * fields that the record builders read, so each builder works only after its pass has filled them.
 * Only the INVOICES data type is accepted.
 */
package si.quasara.blagajna.common.util.export.largo;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.XmlMarshaller;
import si.quasara.blagajna.common.util.export.AbstractExporter;
import si.quasara.blagajna.common.util.export.ExportAdvantikDocumentDataSource;
import si.quasara.blagajna.common.util.export.ExportAdvantikInvoiceDataSource;
import si.quasara.blagajna.common.util.export.ExportDataSourceMessageHandler;
import si.quasara.blagajna.common.util.export.ExportDataSourceRestriction;
import si.quasara.blagajna.common.util.export.ExportDataType;
import si.quasara.blagajna.common.util.export.ExportDocumentSummary;
import si.quasara.blagajna.common.util.export.ExportInvoiceDataSource;
import si.quasara.blagajna.common.util.export.ExportInvoiceSummary;
import si.quasara.blagajna.common.util.export.ExportPaymentSummary;
import si.quasara.blagajna.common.util.export.ExportPayments;
import si.quasara.blagajna.common.util.export.ExportProductTypeGroupSummary;
import si.quasara.blagajna.common.util.export.ExportSalesOrderDataSource;
import si.quasara.blagajna.common.util.export.ExportSalesOrderSummary;
import si.quasara.blagajna.common.util.export.ExportSetting;
import si.quasara.blagajna.common.util.export.ExportStockDataSource;
import si.quasara.blagajna.common.util.export.ExportStockSummary;
import si.quasara.blagajna.common.util.export.ExportTaxSummary;
import si.quasara.blagajna.common.util.export.LargoExportSettings;
import si.quasara.blagajna.common.util.export.MergedProductTypeGroups;
import si.quasara.blagajna.common.util.export.ProcessedDocumentsCallback;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.FileUtils;

public class LargoExporter extends AbstractExporter {

    /**
     * Format for the fallback document number used when a summary has no number: a four-digit
     * year, month and day joined by hyphens.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Encoding passed to FileUtils.writeToFile for the marshalled XML.
     */
    public static final String CHARSET = "UTF-8";
    /**
     * Set by handleInvoices and then replaced by handleRepresentation, so tax records always
     * resolve through the mapper of the pass that is running.
     */
    private TaxTypeMapper taxTypeMapper;
    /**
     * Filled only in handleInvoices and read by createPaymentRecords; it is null until that pass
     * has started.
     */
    private Map<Long, PaymentMethod> idToPaymentMethodMap;
    /**
     * Filled only in handleInvoices and read by createProductGroupRecords to turn group ids into
     * settings keys.
     */
    private Map<Long, ProductTypeGroup> idToProductTypeGroupMap;
    /**
     * Captured once per export and given to every record as both entry date and created timestamp.
     */
    private Date now;

    public LargoExporter(LargoExportSettings largoExportSettings,
                         Session session,
                         File outputFile,
                         ExportDataType dataType,
                         DateTimeInterval dateInterval,
                         Set<Party> orgUnits,
                         ProcessedDocumentsCallback processedInvoicesCallback) {
        // Only forwards to AbstractExporter; note that the superclass takes dataType before
        // session, unlike this constructor's parameter order.
        super(largoExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
    }

    /**
     * Nothing is written until all three passes finish, so an exception in any pass leaves the
     * output file untouched by this call; an IOException while writing is rethrown as
     * UserException.
     */
    public void export(ExportDataSourceMessageHandler messageHandler) {
        now = new Date();
        LargoBookKeepingRecords records = new LargoBookKeepingRecords();
        // Any other data type is rejected before any data source is queried.
        if (dataType.equals(ExportDataType.INVOICES)) {
            handleInvoices(messageHandler, records);
            // Must run after handleInvoices because it replaces taxTypeMapper; the invoice records
            // already built keep the konto values they were given.
            handleRepresentation(messageHandler, records);
            handleStockValues(messageHandler, records);
            try {
                FileUtils.writeToFile(outputFile, marshal(records), true, CHARSET);
            } catch (IOException e) {
                throw new UserException(e);
            }
        } else {
            throw new IllegalArgumentException("Export type " + dataType + " is not supported in Largo export.");
        }

    }

    private void handleStockValues(ExportDataSourceMessageHandler messageHandler, LargoBookKeepingRecords records) {
        ExportStockDataSource dataSource = getStockDataSource();
        List<ExportStockSummary> list = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);

        // Totals across all summaries. With no summaries both stay zero, and the two records below
        // are still written with zero amounts.
        Money initialValue = Money.ZERO ;
        Money finalValue =Money.ZERO ;
        for (ExportStockSummary stockSummary : list) {
            initialValue = initialValue.add(stockSummary.getInitialValue());
            finalValue = finalValue.add(stockSummary.getFinalValue());
        }
        // Initial minus final: for an initial 1000 and a final 800 the difference is 200. If stock
        // grew from 800 to 1000 it is -200, and both records carry the negative amount on the same
        // sides.
        Money stockDifference = initialValue.subtract(finalValue);

        // stock decrease is credited to the stock konto and debited to the purchase value of sold goods konto
        String stockKonto = exportSettings.getStringSettingValue(ExportSetting.STOCK_KONTO, dataType);
        // Stock records get only the common fields and a konto, with no document number, dates or
        // cost center.
        LargoBookKeepingRecord stockRecord = createCommonRecord();
        stockRecord.setKonto(stockKonto);
        stockRecord.setCreditAmount(stockDifference.getAmount());
        records.add(stockRecord);

        String purchaseValueOfSoldGoodsKonto = exportSettings.getStringSettingValue(ExportSetting.PURCHASE_VALUE_OF_SOLD_GOODS_KONTO, dataType);
        LargoBookKeepingRecord purchaseValueOfSoldGoodsRecord = createCommonRecord();
        purchaseValueOfSoldGoodsRecord.setKonto(purchaseValueOfSoldGoodsKonto);
        purchaseValueOfSoldGoodsRecord.setDebitAmount(stockDifference.getAmount());
        records.add(purchaseValueOfSoldGoodsRecord);
    }

    private void handleRepresentation(ExportDataSourceMessageHandler messageHandler, LargoBookKeepingRecords records) {
        ExportSalesOrderDataSource dataSource = getRepresentationDataSource();
        // Representation orders yield only tax records, with no payment or product group records.
        List<ExportSalesOrderSummary> representationSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);
        // Overwrites the mapper taken from the invoice data source, so the tax records below
        // resolve tax types through this data source's mapping.
        taxTypeMapper = dataSource.getTaxTypeMapper();
        for (ExportSalesOrderSummary summary : representationSummaries) {
            createTaxRecords(summary, records);
        }
    }

    private void handleInvoices(ExportDataSourceMessageHandler messageHandler, LargoBookKeepingRecords records) {
        ExportAdvantikInvoiceDataSource dataSource = getInvoiceDataSource();
        List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);
        taxTypeMapper = dataSource.getTaxTypeMapper();
        // Both maps must be set before the loop, because the record builders look up each payment
        // method and product type group by id.
        idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
        idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();
        // For each invoice, payment debits come first, then tax credits, then product group
        // credits, and the records keep that order in the file.
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
            createPaymentRecords(invoiceSummary, records);
            createTaxRecords(invoiceSummary, records);
            createProductGroupRecords(invoiceSummary, records);
        }
    }

    @NotNull
    private ExportAdvantikInvoiceDataSource getInvoiceDataSource() {
        ExportAdvantikInvoiceDataSource dataSource =
                new ExportAdvantikInvoiceDataSource(session);
        setDataSourceParameters(dataSource);
        return dataSource;
    }

    private ExportStockDataSource getStockDataSource() {
        return new ExportStockDataSource(session);
    }

    @NotNull
    private ExportSalesOrderDataSource getRepresentationDataSource() {
        ExportSalesOrderDataSource dataSource = new ExportSalesOrderDataSource(session, SalesOrderType.REPRESENTATION);
        // Turned off only for the representation source; the invoice source keeps whatever default
        // it has.
        dataSource.setIncludeVatInvoicesPaidWithCashInPosIncome(false);
        setDataSourceParameters(dataSource);
        return dataSource;
    }

    /**
     * Applies the same settings to invoice data sources as the overload below applies to document
     * data sources. The two bodies are identical, so a change to one must be copied to the other.
     */
    private void setDataSourceParameters(ExportInvoiceDataSource dataSource) {
        dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(exportSettings.getBooleanSettingValue(
                ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
        dataSource.setSeparateInvoicesWithKnownPurchaser(exportSettings.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
    }

    private void setDataSourceParameters(ExportAdvantikDocumentDataSource dataSource) {
        dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(exportSettings.getBooleanSettingValue(
                ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
        dataSource.setSeparateInvoicesWithKnownPurchaser(exportSettings.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
    }

    private void createProductGroupRecords(ExportInvoiceSummary invoiceSummary, LargoBookKeepingRecords records) {
        MergedProductTypeGroups merged = new MergedProductTypeGroups();
        String costCenter = getCostCenter(invoiceSummary);
        for (Map.Entry<Long, ExportProductTypeGroupSummary> productTypeGroupSummaryEntry : invoiceSummary.getProductTypeGroupsSummaries().entrySet()) {
            // Each product type group is itself the settings key for its konto, which requires the
            // mapped group to be a ComponentKey.
            String konto = exportSettings.getStringSettingValue((ComponentKey) idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()), dataType);
            // Groups with no konto of their own, whether null or empty, fall back to the domestic
            // products net amount konto.
            if (konto == null || konto.isEmpty()) {
                konto = getSetting(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
            }
            ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
            // Passes in net amounts in the invoice currency; the records below follow merged's
            // rows rather than the groups themselves.
            merged.add(konto, costCenter, summary.getNetAmountInInvoiceCurrency());
        }
        for (MergedProductTypeGroups.Row row : merged.getRows()) {
            LargoBookKeepingRecord record = createCommonRecord();
            record.setCreditAmount(row.getAmount());
            record.setKonto(row.getKonto());
            record.setDocumentNumber(getDocumentNumber(invoiceSummary));
            record.setDocumentTimestamp(invoiceSummary.getDocumentTimestamp());
            record.setBookKeepingPeriodDate(invoiceSummary.getBookKeepingDocumentTimestamp());
            // getCostCenter is called again with the same summary, so it gives the same value as
            // costCenter above.
            record.setCostCenter(getCostCenter(invoiceSummary));
            records.add(record);
        }
    }

    private void createTaxRecords(ExportInvoiceSummary summary, LargoBookKeepingRecords records) {
        for (ExportTaxSummary taxSummary : summary.getTaxesSummaries()) {
            // The konto comes from the setting keyed by whatever taxTypeMapper maps the tax type
            // id to, so it depends on the mapper left by the current pass.
            String konto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
            LargoBookKeepingRecord record = createCommonRecord();
            record.setCreditAmount(taxSummary.getTaxAmount());
            record.setKonto(konto);
            // The description is DDV plus the tax type code; the document-summary overload below
            // differs only in how it builds this text.
            record.setDescription("DDV " + taxSummary.getTaxTypeCode());
            record.setDocumentNumber(getDocumentNumber(summary));
            record.setDocumentTimestamp(summary.getDocumentTimestamp());
            record.setBookKeepingPeriodDate(summary.getBookKeepingDocumentTimestamp());
            records.add(record);
        }
    }

    /**
     * Same steps as the invoice overload, but for document summaries, whose description depends on
     * the summary's class.
     */
    private void createTaxRecords(ExportDocumentSummary summary, LargoBookKeepingRecords records) {
        Collection<ExportTaxSummary> taxSummaries = summary.getTaxesSummaries();
        for (ExportTaxSummary taxSummary : taxSummaries) {
            String konto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
            LargoBookKeepingRecord record = createCommonRecord();
            record.setCreditAmount(taxSummary.getTaxAmount());
            record.setKonto(konto);
            record.setDescription(getTaxRecordDescription(summary, taxSummary));
            record.setDocumentNumber(getDocumentNumber(summary));
            record.setDocumentTimestamp(summary.getDocumentTimestamp());
            record.setBookKeepingPeriodDate(summary.getBookKeepingDocumentTimestamp());
            records.add(record);
        }
    }

    @NotNull
    private String getTaxRecordDescription(ExportDocumentSummary summary, ExportTaxSummary taxSummary) {
        // Representation sales orders get one fixed text for all their tax lines instead of the
        // tax type code.
        if (summary instanceof ExportSalesOrderSummary) {
            return "reprezentanca";
        }
        return "DDV " + taxSummary.getTaxTypeCode();
    }

    /**
     * Each payment summary becomes one debit record for the paid amount, on the konto configured
     * for its payment method.
     */
    private void createPaymentRecords(ExportInvoiceSummary invoiceSummary, LargoBookKeepingRecords records) {
        ExportPayments payments = invoiceSummary.getPayments();
        for (ExportPaymentSummary paymentSummary : payments.getSummaries()) {
            String paymentKonto = exportSettings.getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
            LargoBookKeepingRecord record = createCommonRecord();
            record.setDebitAmount(paymentSummary.getPaidAmount());
            record.setKonto(paymentKonto);
            record.setDescription(paymentSummary.getPaymentMethodName());
            record.setDocumentNumber(getDocumentNumber(invoiceSummary));
            record.setDocumentTimestamp(invoiceSummary.getDocumentTimestamp());
            record.setBookKeepingPeriodDate(invoiceSummary.getBookKeepingDocumentTimestamp());
            records.add(record);
        }
    }

    @NotNull
    private LargoBookKeepingRecord createCommonRecord() {
        LargoBookKeepingRecord record = new LargoBookKeepingRecord();
        // The user name comes from the USER setting and is looked up again for every record.
        record.setUsername(exportSettings.getStringSettingValue(ExportSetting.USER, dataType));
        record.setEntryDate(now);
        record.setCreatedTimestamp(now);
        return record;
    }

    private String getCostCenter(ExportInvoiceSummary invoiceSummary) {
        String orgUnitCode = invoiceSummary.getVendorCode();
        // The vendor code is used only when the setting is on and the code is non-empty; otherwise
        // the inherited costCenter value is returned.
        if (useOrgUnitCodeAsCostCenter() && orgUnitCode != null && !orgUnitCode.isEmpty()) {
            return orgUnitCode;
        }
        return costCenter;
    }

    private Boolean useOrgUnitCodeAsCostCenter() {
        return exportSettings.getBooleanSettingValue(ExportSetting.USE_ORGANIZATION_UNIT_CODE_AS_COST_CENTER,
                dataType);
    }


    /**
     * Document summaries go through the two-argument form with their own timestamp; the invoice
     * form below computes the same result inline.
     */
    private String getDocumentNumber(ExportDocumentSummary summary) {
        return getDocumentNumber(summary, summary.getDocumentTimestamp());
    }

    private String getDocumentNumber(ExportInvoiceSummary summary) {
        // A numbered invoice yields its full number; an unnumbered one yields its document
        // timestamp in DATE_FORMAT.
        return summary.getNumber() != null ? summary.getNumber().getFullNumber() : DATE_FORMAT.format(summary.getDocumentTimestamp());
    }

    private String getDocumentNumber(ExportDocumentSummary summary, Date documentTimestamp) {
        if (summary.getNumber() != null) {
            return summary.getNumber().getFullNumber();
        }
        return DATE_FORMAT.format(documentTimestamp);
    }

    /**
     * Produces the XML text for the whole records tree, which export then writes with CHARSET.
     */
    private String marshal(LargoBookKeepingRecords records) {
        return new XmlMarshaller<LargoBookKeepingRecords>().marshal(records);
    }
}
