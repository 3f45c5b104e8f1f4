/*
 * Builds an XML bookkeeping journal from invoices, representation sales orders and stock values,
 * and writes it to the output file; only the INVOICES data type is supported. export stamps one
 * time, then runs three handlers in turn, each reading summaries for the date interval from a data
 * source and appending debit or credit records to one shared record list. Invoice handling caches
 * a tax type mapper, a payment method map and a product type group map in fields, and the record
 * builders read them. Every record starts from createCommonRecord, which sets the configured user
 * and the export time.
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
     * Formats a document date as four-digit year, month and day; used only as the document number
     * when a summary has no number.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final String CHARSET = "UTF-8";

    /**
     * Lookup state copied from the current data source by each handler before it builds records;
     * all of it is null until export runs.
     */
    private TaxTypeMapper taxTypeMapper;
    private Map<Long, PaymentMethod> idToPaymentMethodMap;
    private Map<Long, ProductTypeGroup> idToProductTypeGroupMap;
    /**
     * One timestamp for the whole run, so every record in a file gets the same entry and created
     * time.
     */
    private Date now;

    /**
     * Only hands its arguments to the superclass; the lookup fields and now stay unset until
     * export.
     */
    public LargoExporter(LargoExportSettings largoExportSettings, Session session, File outputFile,
                         ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits,
                         ProcessedDocumentsCallback processedInvoicesCallback) {
        super(largoExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
    }

    @Override
    public void export(ExportDataSourceMessageHandler messageHandler) {
        // Must be set before any handler runs, because createCommonRecord copies this value into
        // each record.
        now = new Date();
        LargoBookKeepingRecords records = new LargoBookKeepingRecords();
        // The three handlers append to the same list, so their order fixes the order of records in
        // the output: invoice records first, then representation taxes, then the two stock
        // records.
        if (dataType.equals(ExportDataType.INVOICES)) {
            handleInvoices(messageHandler, records);
            handleRepresentation(messageHandler, records);
            handleStockValues(messageHandler, records);
            try {
                FileUtils.writeToFile(outputFile, marshal(records), true, CHARSET);
            } catch (IOException e) {
                // An IOException from writing is rethrown as UserException.
                throw new UserException(e);
            }
        } else {
            // Any other data type is rejected before any data source is queried or any file is
            // written.
            throw new IllegalArgumentException("Export type " + dataType + " is not supported in Largo export.");
        }
    }

    private void handleStockValues(ExportDataSourceMessageHandler messageHandler, LargoBookKeepingRecords records) {
        ExportStockDataSource export = getStockDataSource();
        // The stock source is built without setDataSourceParameters, so the organization unit
        // restriction and boolean settings applied to the other sources are not set on it here.
        List<ExportStockSummary> list = export.list(dateInterval, messageHandler, processedInvoicesCallback);

        Money initialValue = Money.ZERO;
        Money finalValue = Money.ZERO;
        for (ExportStockSummary stockSummary : list) {
            initialValue = initialValue.add(stockSummary.getInitialValue());
            finalValue = finalValue.add(stockSummary.getFinalValue());
        }
        // Decrease in stock value over the interval, booked as a credit to the stock konto and a
        // matching debit to the cost of goods sold. Example: initial sum 1000, final sum 700 gives
        // 300 on both records; if stock grew, the amount is negative. With no summaries both sums
        // stay zero and the two records are still added.
        Money stockDifference = initialValue.subtract(finalValue);

        String stockKonto = exportSettings.getStringSettingValue(ExportSetting.STOCK_KONTO, dataType);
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
        List<ExportSalesOrderSummary> representationSummaries = dataSource.list(dateInterval, messageHandler,
                processedInvoicesCallback);
        // Replaces the mapper taken from the invoice source, so tax records built below resolve
        // tax type ids through the sales order source.
        this.taxTypeMapper = dataSource.getTaxTypeMapper();
        for (ExportSalesOrderSummary summary : representationSummaries) {
            createTaxRecords(summary, records);
        }
    }

    private void handleInvoices(ExportDataSourceMessageHandler messageHandler, LargoBookKeepingRecords records) {
        ExportAdvantikInvoiceDataSource dataSource = getInvoiceDataSource();
        List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler,
                processedInvoicesCallback);
        // These three fields must be set before the loop, because the create methods called in it
        // look up konto keys through them.
        this.taxTypeMapper = dataSource.getTaxTypeMapper();
        this.idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
        this.idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();

        // Each invoice yields debit records for its payments and credit records for its taxes and
        // product groups.
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
            createPaymentRecords(invoiceSummary, records);
            createTaxRecords(invoiceSummary, records);
            createProductGroupRecords(invoiceSummary, records);
        }
    }

    @NotNull
    private ExportAdvantikInvoiceDataSource getInvoiceDataSource() {
        ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
        setDataSourceParameters(dataSource);
        return dataSource;
    }

    private ExportStockDataSource getStockDataSource() {
        return new ExportStockDataSource(session);
    }

    @NotNull
    private ExportSalesOrderDataSource getRepresentationDataSource() {
        // Reads only sales orders of type REPRESENTATION; their taxes become the records described
        // as representation.
        ExportSalesOrderDataSource dataSource = new ExportSalesOrderDataSource(session, SalesOrderType.REPRESENTATION);
        dataSource.setIncludeVatInvoicesPaidWithCashInPosIncome(false);
        setDataSourceParameters(dataSource);
        return dataSource;
    }

    /**
     * Configuration shared by the invoice and representation sources; each boolean is read from
     * the export settings for the current data type.
     */
    private void setDataSourceParameters(ExportAdvantikDocumentDataSource dataSource) {
        dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(exportSettings.getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
        dataSource.setSeparateInvoicesWithKnownPurchaser(exportSettings.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
    }

    private void createProductGroupRecords(ExportInvoiceSummary invoiceSummary, LargoBookKeepingRecords records) {
        MergedProductTypeGroups merged = new MergedProductTypeGroups();
        // Computed once per invoice and passed to every add call, so all groups of one invoice
        // share one cost center.
        String costCenter = getCostCenter(invoiceSummary);

        for (Map.Entry<Long, ExportProductTypeGroupSummary>
                productTypeGroupSummaryEntry : invoiceSummary.getProductTypeGroupsSummaries().entrySet()) {
            // The product type group object is cast to ComponentKey and used as the settings key
            // for its own konto.
            String konto = exportSettings.getStringSettingValue((ComponentKey) idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()), dataType);
            // A group with no konto, or an empty one, is booked under the domestic products net
            // amount konto.
            if (konto == null || konto.isEmpty()) {
                konto = getSetting(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
            }
            ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
            // Net amounts are collected by konto and cost center; one credit record is then
            // written for each row that MergedProductTypeGroups returns.
            merged.add(konto, costCenter, summary.getNetAmountInInvoiceCurrency());
        }
        for (MergedProductTypeGroups.Row row : merged.getRows()) {
            LargoBookKeepingRecord record = createCommonRecord();
            record.setCreditAmount(row.getAmount());
            record.setKonto(row.getKonto());
            record.setDocumentNumber(getDocumentNumber(invoiceSummary));
            record.setDocumentTimestamp(invoiceSummary.getDocumentTimestamp());
            record.setBookKeepingPeriodDate(invoiceSummary.getBookKeepingDocumentTimestamp());
            // Calls getCostCenter again with the same invoice, giving the same value already held
            // in costCenter.
            record.setCostCenter(getCostCenter(invoiceSummary));
            records.add(record);
        }
    }

    private void createTaxRecords(ExportDocumentSummary summary, LargoBookKeepingRecords records) {
        Collection<ExportTaxSummary> taxSummaries = summary.getTaxesSummaries();
        for (ExportTaxSummary taxSummary : taxSummaries) {
            // The tax type id is mapped to a settings key through whichever mapper the calling
            // handler last stored.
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
        // Representation orders get a fixed description; invoice taxes get the VAT prefix followed
        // by the tax type code.
        if (summary instanceof ExportSalesOrderSummary)
            return "reprezentanca";
        return "DDV " + taxSummary.getTaxTypeCode();
    }

    private void createPaymentRecords(ExportInvoiceSummary invoiceSummary, LargoBookKeepingRecords records) {
        ExportPayments payments = invoiceSummary.getPayments();
        for (ExportPaymentSummary paymentSummary : payments.getSummaries()) {
            // The payment method id is mapped to its PaymentMethod, cast to ComponentKey and used
            // as the settings key for the konto.
            String paymentKonto = exportSettings.getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
            LargoBookKeepingRecord record = createCommonRecord();
            // Payments are debits, balancing the tax and product group credits written for the
            // same invoice.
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
        record.setUsername(exportSettings.getStringSettingValue(ExportSetting.USER, dataType));
        record.setEntryDate(now);
        record.setCreatedTimestamp(now);
        return record;
    }

    /**
     * Uses the invoice vendor code when the setting is on and the code is neither null nor empty;
     * otherwise falls back to the inherited costCenter field.
     */
    private String getCostCenter(ExportInvoiceSummary invoiceSummary) {
        String orgUnitCode = invoiceSummary.getVendorCode();
        if (useOrgUnitCodeAsCostCenter() && orgUnitCode != null && !orgUnitCode.isEmpty())
            return orgUnitCode;
        else
            return costCenter;
    }

    /**
     * Returns the boxed setting value, which is unboxed in the condition inside getCostCenter.
     */
    private Boolean useOrgUnitCodeAsCostCenter() {
        return exportSettings.getBooleanSettingValue(ExportSetting.USE_ORGANIZATION_UNIT_CODE_AS_COST_CENTER, dataType);
    }

    private String getDocumentNumber(ExportDocumentSummary summary) {
        return getDocumentNumber(summary, summary.getDocumentTimestamp());
    }

    // Falls back to the document date when the summary has no number
    private String getDocumentNumber(ExportDocumentSummary summary, Date documentTimestamp) {
        // A present number gives its full number; otherwise the date is formatted with
        // DATE_FORMAT.
        if (summary.getNumber() != null)
            return summary.getNumber().getFullNumber();
        else
            return DATE_FORMAT.format(documentTimestamp);
    }

    /**
     * Serializes the whole record list in one XmlMarshaller call; the result is written with the
     * UTF-8 charset in export.
     */
    private String marshal(LargoBookKeepingRecords records) {
        return new XmlMarshaller<LargoBookKeepingRecords>().marshal(records);
    }
}
