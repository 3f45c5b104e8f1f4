/*
 * Turns invoice summaries into a Minimax transfer XML of bookkeeping records and writes it to the
 * output file. export checks the data type. exportInvoices validates two konto settings, picks and
 * configures a data source, lists the summaries and caches the tax mapper, lookup maps and cost
 * center in fields, which the add methods read later. For each summary a temeljnica header is
 * added, followed by a debit of the gross amount, credits of service and product net amounts,
 * optional payment records and credits of the taxes.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.common.util.gastrodat.ExportGastrodatInvoiceDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class MinimaxExporter extends AbstractExporter {

    /**
     * Builds the header description from a dash-joined four-digit year, month and day when an
     * invoice has no number.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * These fields are filled by exportInvoices on each run and must be set before any add method
     * runs.
     */
    private TaxTypeMapper taxTypeMapper;
    private Map<Long, PaymentMethod> idToPaymentMethodMap;
    private Map<Long, ProductTypeGroup> idToProductTypeGroupMap;
    private String costCenter;
    private MinimaxPrenosXmlBuilder xmlBuilder;
    /**
     * Set once in the constructor; when false, addInvoiceSummary writes no payment records.
     */
    private boolean includePayments;


    public MinimaxExporter(MinimaxExportSettings minimaxExportSettings, Session session, File outputFile,
            ExportDataType dataType, DateTimeInterval dateInterval,
            Set<Party> orgUnits, ExportProcessedInvoicesCallback processedInvoicesCallback) {
        super(minimaxExportSettings, dataType, session, outputFile, dateInterval, orgUnits,
                processedInvoicesCallback);
        // The inverse of the SKIP_PAYMENTS setting, looked up with the string form of the data
        // type.
        this.includePayments=!minimaxExportSettings.getBooleanSettingValue( ExportSetting.SKIP_PAYMENTS, dataType.toString() );
    }

    @Override
    public void export(ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {
        // Only plain and Gastrodat invoices pass this check; any other type fails before a query
        // runs or the file is touched.
        if (!dataType.equals(ExportDataType.INVOICES) &&
            !dataType.equals(ExportDataType.GASTRODAT_INVOICES)) {
            throw new IllegalArgumentException("Export type " + dataType + "is not supported in Minimax export.");
        }
        // The whole document is built in memory first, so an exception while building means
        // writeXml is never reached.
        Document document = exportInvoices(messageHandler);
        XmlUtils.writeXml(document, outputFile);
    }

    private Document exportInvoices(ExportDataSourceMessageHandler messageHandler) {
        // Both non-VAT total kontos are required up front; an empty value stops the export with a
        // user-facing message before any data is read.
        if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
            throw new UserException("Prosim nastavitev konto za račune izdane v Sloveniji (nezavezanci).");
        }
        if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
            throw new UserException("Prosim nastavitev konto za račune izdane v tujini (nezavezanci).");
        }
        ExportInvoiceDataSource dataSource;
        // The same data-type test later decides the casts for the payment-method and product-group
        // maps, so both choices must stay in step.
        if (dataType.equals(ExportDataType.GASTRODAT_INVOICES)) {
            dataSource = new ExportGastrodatInvoiceDataSource(session);
        } else {
            dataSource = new ExportAdvantikInvoiceDataSource(session);
        }
        // All options are applied before list is called, so the listing runs with them.
        dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(
                exportSettings.getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
        dataSource.setSeparateInvoicesWithKnownPurchaser(
                exportSettings.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(
                exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
        List<ExportInvoiceSummary> invoiceSummaries =
                dataSource.list(dateInterval, messageHandler, processedInvoicesCallback);
        // The tax mapper and maps are taken from the same data source that produced the summaries,
        // and are used when kontos are resolved for taxes and payments.
        taxTypeMapper = dataSource.getTaxTypeMapper();
        // The Gastrodat source builds its payment-method map from the export settings and data
        // type, while the other source takes no arguments.
        idToPaymentMethodMap = dataType.equals(ExportDataType.GASTRODAT_INVOICES) ?
            ((ExportGastrodatInvoiceDataSource)dataSource).getIdToPaymentMethodMap(exportSettings,dataType) :
            ((ExportAdvantikInvoiceDataSource)dataSource).getIdToPaymentMethodMap();
        idToProductTypeGroupMap = dataType.equals(ExportDataType.GASTRODAT_INVOICES) ?
                ((ExportGastrodatInvoiceDataSource)dataSource).getIdToProductTypeGroupMap(exportSettings,dataType) :
                ((ExportAdvantikInvoiceDataSource)dataSource).getIdToProductTypeGroupMap();
        costCenter = getSetting(ExportSetting.COST_CENTER);
        // A new builder per call keeps repeated exports from sharing records.
        xmlBuilder = new MinimaxPrenosXmlBuilder(dataType);
        // An empty summary list adds no partners and yields a document without records, because
        // the default party code is taken from the first summary. Partners are added once, ahead
        // of the temeljnice container and every record.
        if (!invoiceSummaries.isEmpty()) {
            xmlBuilder.addPartners(invoiceSummaries, getDefaultPartyCodeFor(invoiceSummaries.get(0)));
        }
        // The temeljnice container is added even for an empty list, so the document still has its
        // structure.
        xmlBuilder.addTemeljniceElement();
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
            // The separation flag is read back from the data source, so the header type matches
            // what the listing was configured with.
            addInvoiceSummary(invoiceSummary, dataSource.isSeparateInvoicesWithKnownPurchaser());
        }
        return xmlBuilder.build();
    }

    private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
        Date vatTimestamp = invoiceSummary.getBookKeepingDocumentTimestamp();
        // A numbered invoice gives its number, a slash and the year of its document timestamp
        // (number 42 becomes "42/" plus that year). Without a number, the formatted date is used.
        String opisGlaveTemeljnice = invoiceSummary.getNumber() == null ?
                DATE_FORMAT.format(documentTimestamp)
                : invoiceSummary.getNumber().getNumber() + "/" + DateUtils.getYear(documentTimestamp);
        final String sifraGlaveTemeljnice;
        // A VAT invoice is always "IR". A non-VAT invoice with a purchaser is "IR" only when
        // separation is on, and "DI" when it is off.
        if (invoiceSummary.isVatInvoice() ||
            (separateInvoicesWithKnownPurchaser && invoiceSummary.hasPurchaser())) {
            sifraGlaveTemeljnice = "IR";
        } else {
            sifraGlaveTemeljnice = "DI";
        }
        // The header gets both the document and the bookkeeping timestamps, together with the tax
        // summaries and purchaser data.
        xmlBuilder.addTemeljnicaElement(
                documentTimestamp, vatTimestamp, sifraGlaveTemeljnice, opisGlaveTemeljnice,
                invoiceSummary.getTaxesSummaries(), invoiceSummary.getPurchaserSummary(), getDefaultPartyCodeFor(invoiceSummary));
        // Records are added in this order for each summary: total, services, products, payments
        // and then taxes.
        addTotals(invoiceSummary,separateInvoicesWithKnownPurchaser);
        addServices(invoiceSummary);
        addProducts(invoiceSummary);
        if (includePayments) {
            addInvoicePayments(invoiceSummary,separateInvoicesWithKnownPurchaser);
        }
        addTaxes(invoiceSummary,separateInvoicesWithKnownPurchaser);
    }

    private void addTotals(ExportInvoiceSummary invoiceSummary , boolean separateInvoicesWithKnownPurchaser) {
        // The gross amount is debited to the total konto, which offsets the net and tax credits
        // that follow.
        addXmlExportElements3( invoiceSummary, getKontoForTotal(invoiceSummary), invoiceSummary.getGrossAmount(), BookKeepingAccountSide.DEBIT);
    }

    private String getSymbol() {
        final String symbol = getSetting(ExportSetting.SYMBOL);
        return symbol != null && !symbol.isEmpty() ? symbol : "1";
    }

    private void addProductTypeGroups(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        for (Map.Entry<Long, ExportProductTypeGroupSummary> productTypeGroupSummaryEntry : invoiceSummary.getProductTypeGroupsSummaries().entrySet()) {
            final String productTypeGroupKonto =
                    exportSettings.getStringSettingValue(idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()), dataType);
            if (productTypeGroupKonto == null || productTypeGroupKonto.isEmpty()) {
                throw new BusinessException(
                        I18n.i18n("VascoExporter.ProductTypeGroupKontoMustBeSet",
                                "Please set kontos for product type groups."));
            }
            final Boolean useProductTypeGroupCodesAsCostCenter =
                    exportSettings.getBooleanSettingValue(ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER, dataType);
            final ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
            final String productTypeGroupCode = summary.getProductTypeGroupCode();
            final String productTypeGroupCostCenter = useProductTypeGroupCodesAsCostCenter && productTypeGroupCode != null && !productTypeGroupCode.isEmpty() ?
                    productTypeGroupCode : costCenter;
                    addXmlExportElements3(invoiceSummary, productTypeGroupKonto,
                            summary.getNetAmountInInvoiceCurrency(), BookKeepingAccountSide.CREDIT);
        }
    }

    private void addTaxes(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
            // The tax type id is mapped to a setting key, and that key's konto receives the tax
            // amount as a credit.
            String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
            addXmlExportElements3(invoiceSummary, taxKonto, taxSummary.getTaxAmount(), BookKeepingAccountSide.CREDIT);
        }
    }

    private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;
        // Each payment method id is mapped to a setting whose value is the konto to debit.
        for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
            final String paymentKonto =
                    exportSettings.getStringSettingValue(idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
            final BigDecimal paidAmount = paymentSummary.getPaidAmount();
            // Only payments with a non-empty konto count toward the sum. A payment whose konto is
            // null or empty is not written as a debit record.
            if (paymentKonto != null && !paymentKonto.isEmpty()) {
                paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);
                addXmlExportElements3(invoiceSummary, paymentKonto, paidAmount,
                        BookKeepingAccountSide.DEBIT);
            }
        }
        // A credit of the paid sum to the total konto is written only when payments with a konto
        // sum to non-zero. Payments of 30 and 70 with kontos give 100, so 100 is credited.
        // Payments of +50 and -50 give 0, so nothing is.
        if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0) {
            // The total konto is credited with the same sum that was debited to the payment
            // kontos, which keeps the two sides equal.
            addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary),
                    paymentsWithAssignedKonto, BookKeepingAccountSide.CREDIT);
        }
    }

    /**
     * Every record for an invoice goes through this method. It rebuilds the same description as
     * the header and passes the purchaser and the default party code to the builder.
     */
    private void addXmlExportElements3(ExportInvoiceSummary invoiceSummary,
            String konto, BigDecimal paidAmount, BookKeepingAccountSide side) {
        final Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
        // This repeats the header rule so that each record's description matches its temeljnica.
        String opisGlaveTemeljnice = invoiceSummary.getNumber() == null ? DATE_FORMAT.format(documentTimestamp) :
                invoiceSummary.getNumber().getNumber() + "/" + DateUtils.getYear(documentTimestamp);
        final ExportPartySummary purchaserSummary = invoiceSummary.getPurchaserSummary();
        xmlBuilder.addRecord(
                documentTimestamp, opisGlaveTemeljnice, konto, paidAmount, side, purchaserSummary,
                getDefaultPartyCodeFor(invoiceSummary));
    }

    private void addProducts(ExportInvoiceSummary invoiceSummary) {
        addProductsOrServices(invoiceSummary, ProductTypeType.PRODUCT);
    }

    private void addServices(ExportInvoiceSummary invoiceSummary) {
        addProductsOrServices(invoiceSummary, ProductTypeType.SERVICE);
    }

    private void addProductsOrServices(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
        // Summaries are keyed by product type type. If an invoice has no entry for a type, no
        // record is written for it.
        final ExportProductTypeTypeSummary summary = invoiceSummary.getProductTypeTypeSummaries().get(productTypeType);
        if (summary != null) {
            // The net amount in invoice currency is credited to the konto for the type and origin.
            addXmlExportElements3(invoiceSummary, getKonto(invoiceSummary, productTypeType), summary.getNetAmountInInvoiceCurrency(), BookKeepingAccountSide.CREDIT);
        }
    }

    private String getKonto(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
        // Four settings cover the products or services and domestic or foreign cases, and every
        // value other than PRODUCT takes the services branch. A foreign service invoice, for
        // example, resolves to KONTO_FOREIGN_SERVICES_NET_AMOUNT.
        if (productTypeType == ProductTypeType.PRODUCT) {
            return getSetting(invoiceSummary.isDomestic() ?
                    ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT :
                    ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
        } else {
            return getSetting(invoiceSummary.isDomestic() ?
                    ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT :
                    ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
        }

    }

}
