/*
 * Builds an XML bookkeeping document from invoice summaries for a date interval and set of
 * organization units, then writes it to the output file. export accepts only INVOICES.
 * exportInvoices validates two required kontos, configures and queries a data source, and caches
 * its lookup maps and the cost center in fields. It then drives the XML builder in a fixed order:
 * partners, the temeljnice element, and for each summary a temeljnica header followed by its
 * records. The add methods depend on those cached fields and the builder, so they can run only
 * after exportInvoices has set them. Each invoice gets a debit of its gross total; credits for
 * product type groups, services, products and taxes; and, unless payments are skipped, payment
 * debits plus one balancing credit.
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
     * Formats a date as zero-padded year-month-day. It serves as the header description for
     * invoices without a number.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private TaxTypeMapper taxTypeMapper;
    private Map<Long,PaymentMethod> idToPaymentMethodMap;
    private Map<Long,ProductTypeGroup> idToProductTypeGroupMap;
    private String costCenter;
    private MinimaxPrenosXmlBuilder xmlBuilder;
    /**
     * Fixed in the constructor as the inverse of SKIP_PAYMENTS. When it is false,
     * addInvoicePayments is skipped for every invoice.
     */
    private boolean includePayments;
    
    public MinimaxExporter(MinimaxExportSettings minimaxExportSettings, Session session,
            File outputFile, ExportDataType dataType, DateTimeInterval dateInterval,
            Set<Party> orgUnits,
            ExportProcessedInvoicesCallback processedInvoicesCallback) {
        super(minimaxExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
        includePayments = !minimaxExportSettings.getBooleanSettingValue(ExportSetting.SKIP_PAYMENTS, dataType.toString());
    }
    
    public void export(ExportDataSourceMessageHandler messageHandler)
            throws FileNotFoundException, UnsupportedEncodingException {
        // Any other data type throws before anything is read or written.
        if (dataType.equals(ExportDataType.INVOICES)) {
            Document document = exportInvoices(messageHandler);
            XmlUtils.writeXml(document, outputFile);
        } else {
            throw new IllegalArgumentException("Export type " + dataType + "is not supported in Minimax export.");
        }
    }

    private Document exportInvoices(ExportDataSourceMessageHandler messageHandler) {
        // Both non-VAT total kontos are checked before any data is queried. emptyIfNull makes a
        // null setting fail the same way as an empty one.
        if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
            throw new UserException("Prosimo nastavite konto za račune izdane v Sloveniji (nezavezanci).");
        }
        if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
            throw new UserException("Prosimo nastaviteve konto za račune izdane tujim kupcem (nezavezancem).");
        }
        ExportDocumentDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
        // Product-type-group amounts are credited separately in addProductTypeGroups, and this
        // flag asks the data source to leave them out of the product and service summaries.
        dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(exportSettings.getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
        dataSource.setSeparateInvoicesWithKnownPurchaser(exportSettings.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
        List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback);
        // An empty result aborts with a user message, so no file is written. This check also
        // guarantees the get(0) call below has an element.
        if (invoiceSummaries.isEmpty()) {
            throw new UserException("V tem obdobju ni bil izdan noben račun.");
        }
        
        // These lookups are read from the data source after list has run. addTaxes,
        // addInvoicePayments and addProductTypeGroups use them to map ids to setting keys.
        taxTypeMapper = dataSource.getTaxTypeMapper();
        idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
        idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();
        
        costCenter = getSetting(ExportSetting.COST_CENTER);

        xmlBuilder = new MinimaxPrenosXmlBuilder(dataType);
        
        // Partners from every summary are added first. The first summary supplies the default
        // party code for the partner block.
        xmlBuilder.addPartners(invoiceSummaries, getDefaultPartyCodeFor(invoiceSummaries.get(0)));
        xmlBuilder.addTemeljniceElement();
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
            // The separation flag is read back from the data source, which received it from the
            // SEPARATE_INVOICES_WITH_KNOWN_PURCHASER setting above.
            addInvoiceSummary(invoiceSummary, dataSource.isSeparateInvoicesWithKnownPurchaser());
        }

        return xmlBuilder.build();
    }
    
    private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
        Date vatTimestamp = invoiceSummary.getBookKeepingDocumentTimestamp();
        // With a number, the description is that number, a slash and the document year. Without
        // one, it is the formatted document date.
        String opisGlaveTemeljnice = invoiceSummary.getNumber() == null ? DATE_FORMAT.format(documentTimestamp) : invoiceSummary.getNumber().getNumber() + "/" + DateUtils.getYear(documentTimestamp);
        String sifraGlaveTemeljnice;
        // "DI" is chosen only for a non-VAT invoice when separation is off or it has no purchaser.
        // A VAT invoice always gets "IR". A non-VAT invoice with a purchaser gets "IR" only when
        // separation is on.
        if (!invoiceSummary.isVatInvoice() && (!separateInvoicesWithKnownPurchaser || !invoiceSummary.hasPurchaser())) {
            sifraGlaveTemeljnice = "DI";
        } else {
            sifraGlaveTemeljnice = "IR";
        }
        xmlBuilder.addTemeljnicaElement(documentTimestamp, vatTimestamp, sifraGlaveTemeljnice, opisGlaveTemeljnice, invoiceSummary.getTaxesSummaries(), invoiceSummary.getPurchaserSummary(), getDefaultPartyCodeFor(invoiceSummary) );
        
        // Records are added after the header in this order: gross debit, group, service, product
        // and tax credits, then the optional payment entries.
        addTotals(invoiceSummary, separateInvoicesWithKnownPurchaser);
        addProductTypeGroups(invoiceSummary);
        addServices(invoiceSummary);
        addProducts(invoiceSummary);
        addTaxes(invoiceSummary, separateInvoicesWithKnownPurchaser);
        if (includePayments) {
            addInvoicePayments(invoiceSummary, separateInvoicesWithKnownPurchaser);
        }
    }

    private void addTotals(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        // The gross amount is debited to the total konto that getKontoForTotal chooses.
        // addInvoicePayments later credits that same konto with the sum of payments that have a
        // konto.
        addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary), invoiceSummary.getGrossAmount(), BookKeepingAccountSide.DEBIT);
    }
    
    private String getSymbol() {
        String symbol = getSetting(ExportSetting.SYMBOL);
        // A null or empty SYMBOL setting yields "1".
        return (symbol != null && !symbol.isEmpty() ? symbol : "1");
    }

    private void addProductTypeGroups(ExportInvoiceSummary invoiceSummary) {
        for (Map.Entry<Long,ExportProductTypeGroupSummary> productTypeGroupSummaryEntry : invoiceSummary.getProductTypeGroupsSummaries().entrySet()) {
            // The product type group object, cast to ComponentKey, is used directly as the setting
            // key for its konto.
            String productTypeGroupKonto = exportSettings.getStringSettingValue((ComponentKey) idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()), dataType);
            // One group without a konto aborts the whole export. Because writeXml runs only after
            // build returns, no file is written.
            if (productTypeGroupKonto == null || productTypeGroupKonto.isEmpty()) {
                throw new BusinessException(I18n.i18n("VascoExporter.ProductTypeGroupKontoMustBeSet", "Please set kontos for product type groups."));
            }
            ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
            String productTypeGroupCode = summary.getProductTypeGroupCode();
            Boolean useProductTypeGroupCodesAsCostCenter = exportSettings.getBooleanSettingValue(ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER, dataType);
            String productTypeGroupCostCenter = (useProductTypeGroupCodesAsCostCenter && productTypeGroupCode!= null && !productTypeGroupCode.isEmpty() ? productTypeGroupCode : costCenter);
            // Each group's net amount in invoice currency is credited to that group's konto.
            addXmlExportElements3(invoiceSummary, productTypeGroupKonto, summary.getNetAmountInInvoiceCurrency(), BookKeepingAccountSide.CREDIT);
        }
    }

    private void addTaxes(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
            // The tax type id is mapped to a setting key through taxTypeMapper, and that key's
            // value is used as the tax konto for the credit.
            String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
            addXmlExportElements3(invoiceSummary, taxKonto, taxSummary.getTaxAmount(), BookKeepingAccountSide.CREDIT);
        }
    }

    private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
        BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;
        for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
            // A payment method without a konto still yields a debit record with that null or empty
            // konto. Its amount is not added to the balancing credit.
            String paymentKonto = exportSettings.getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
            BigDecimal paidAmount = paymentSummary.getPaidAmount();
            if (paymentKonto != null && !paymentKonto.isEmpty()) {
                paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);
            }
            addXmlExportElements3(invoiceSummary, paymentKonto, paidAmount, BookKeepingAccountSide.DEBIT);
        }
        // The paid sum is credited to the total konto only when the konto-assigned payments sum to
        // non-zero. Example: payments of 30 (konto set) and 20 (no konto) give 30, so 30 is
        // credited. Payments of +10 and -10 give 0, so no credit is written.
        if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0) {
            addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary), paymentsWithAssignedKonto, BookKeepingAccountSide.CREDIT);
        }
    }
    
    private void addXmlExportElements3(ExportInvoiceSummary invoiceSummary, String konto,
            BigDecimal paidAmount, BookKeepingAccountSide side) {
        Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
        // Recomputed with the same rule as the header, so every record carries the invoice's
        // header description.
        String opisGlaveTemeljnice = invoiceSummary.getNumber() == null ? DATE_FORMAT.format(documentTimestamp) : invoiceSummary.getNumber().getNumber() + "/" + DateUtils.getYear(documentTimestamp);
        ExportPartySummary purchaserSummary = invoiceSummary.getPurchaserSummary();
        // Every record gets the purchaser summary and the default party code for its invoice.
        xmlBuilder.addRecord(documentTimestamp, opisGlaveTemeljnice, konto, paidAmount, side, purchaserSummary, getDefaultPartyCodeFor(invoiceSummary));
    }

    private void addProducts(ExportInvoiceSummary invoiceSummary) {
        addProductsOrServices(invoiceSummary, ProductTypeType.PRODUCT);
    }

    private void addServices(ExportInvoiceSummary invoiceSummary) {
        addProductsOrServices(invoiceSummary, ProductTypeType.SERVICE);
    }
    
    private void addProductsOrServices(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
        // If the invoice has no summary for this type, no record is added. For example, an invoice
        // with only products produces no service credit.
        ExportProductTypeTypeSummary summary = invoiceSummary.getProductTypeTypeSummaries().get(productTypeType);
        if (summary != null) {
            addXmlExportElements3(invoiceSummary, getKonto(invoiceSummary, productTypeType), summary.getNetAmountInInvoiceCurrency(), BookKeepingAccountSide.CREDIT);
        }
    }

    private String getKonto(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
        // PRODUCT selects the product kontos and any other type selects the service kontos, while
        // isDomestic picks the domestic or foreign key. These keys are read even when the settings
        // page hides them for the current sells option.
        if (productTypeType == ProductTypeType.PRODUCT) {
            return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT : ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
        } else {
            return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT : ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
        }
    }
}
