/*
 * Builds an XML bookkeeping transfer from issued or received invoices and either writes it to a
 * file or sends it to the Opal ERP service. export picks one path by data type. That path
 * configures a data source, lists invoice summaries and caches the lookup maps the data source
 * built. It then turns each summary into one document record with partner and posting lines in the
 * shared xmlBuilder. The lookup fields are filled by the export methods, so the private add
 * methods only work after one of them has run.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Element;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.opal.OpalServiceProvider;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.opal.dto.DocumentFA;
import si.quasara.opal.dto.DocumentFARequest;

public class VodExporter extends AbstractExporter {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat REVENUE_DATE_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss");

    /**
     * Filled from the invoice data source in exportInvoices and used to resolve a payment
     * summary's method id into the setting key that holds its konto.
     */
    private Map<Long, PaymentMethod> idToPaymentMethodMap;
    /**
     * Created once per exporter and accumulates every document record, so build() is called only
     * after all summaries have been added.
     */
    private VodPrenosXmlBuilder xmlBuilder;
    /**
     * Taken from whichever data source is used and maps a tax summary's tax type id to the setting
     * key holding its tax konto.
     */
    private TaxTypeMapper taxTypeMapper;

    public VodExporter(Session session, ExportDataType dataType, VodExportSettings vodExportSettings, File outputFile,
                       DateTimeInterval dateInterval, Set<Party> orgUnits, ProcessedDocumentsCallback processedInvoicesCallback) {

        super(vodExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
        // The builder is given the data type here, so one exporter instance produces either issued
        // or received invoice XML, never both.
        xmlBuilder = new VodPrenosXmlBuilder(dataType);
    }

    public void export(ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {

        // Any other data type falls through both branches and nothing is queried, written or sent.
        if (dataType == ExportDataType.INVOICES) {
            ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
            exportInvoices(dataSource, messageHandler);
        } else if (dataType == ExportDataType.RECEIVED_INVOICES) {
            exportReceivedInvoices(new ExportReceivedInvoiceDataSource(session), messageHandler);
        }
    }

    public void exportInvoices(ExportAdvantikInvoiceDataSource dataSource, ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {

        // The restrictions and flags are set before list() is called, because list() is what
        // applies them when selecting and grouping invoices.
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS));

        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

        // Processed document ids are reported to the callback by the data source while it lists,
        // not by this class.
        List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);
        // The mapper and payment method map are read only after list(), and addInvoiceSummary
        // depends on both being set.
        taxTypeMapper = dataSource.getTaxTypeMapper();
        idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();

        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
            // The number depends on the data source's grouping flags, so grouped daily POS income
            // gets a synthetic number instead of the invoice's own.
            addInvoiceSummary(invoiceSummary, getDocumentNumber(invoiceSummary,
                    dataSource.isSeparateInvoicesWithKnownPurchaser(), dataSource.isGroupDailyPOSIncome()));
        }

        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {

            // send data to Opal ERP system
            Charset charset = Charset.forName("UTF-8");
            // The serialized XML is UTF-8 encoded, Base64 encoded and decoded back to a String
            // with the same charset, then wrapped with a random UUID as the document id.
            DocumentFA document = new DocumentFA(UUID.randomUUID().toString(),
                    new String(Base64.encodeBase64(XmlUtils.getXmlToBytes(xmlBuilder.build(), charset)), charset));

            String response = OpalServiceProvider.getClient().sendIssuedInvoices(new DocumentFARequest(Arrays.asList(document)));
            // The check is a case-insensitive substring test on the reply text; a reply containing
            // "error" is passed to the message handler, and nothing is thrown.
            if (response.toLowerCase().contains("error")) {
                messageHandler.handleMessage(response);
            }

        } else {
            XmlUtils.writeXml(xmlBuilder.build(), outputFile);
        }
    }

    public void exportReceivedInvoices(ExportReceivedInvoiceDataSource dataSource, ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {

        // Received invoices without their own konto need a fallback konto, so a missing or empty
        // KONTO_NOT_DEFINED setting stops the export before any query runs.
        if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_NOT_DEFINED)).isEmpty()) {
            throw new UserException("Prosim nastavite konto za račune, ki nimajo nastavljenega konta.");
        }

        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);

        if (exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType)) {
            // Unlike exportInvoices, exclusion of already exported invoices is applied here as a
            // data source restriction rather than a flag.
            dataSource.addRestriction(ExportDataSourceRestriction.EXCLUDE_EXPORTED);
        }

        taxTypeMapper = dataSource.getTaxTypeMapper();

        List<ExportReceivedInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval);
        for (ExportReceivedInvoiceSummary receivedInvoiceSummary : invoiceSummaries) {
            addReceivedInvoiceSummary(receivedInvoiceSummary);
        }

        // Every listed received invoice id is collected and passed to the callback after all
        // records are added and before the XML is written or sent.
        notifyProcessedReceivedInvoicesIds(invoiceSummaries);

        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {

            // send data to Opal ERP system
            Charset charset = Charset.forName("UTF-8");
            DocumentFA document = new DocumentFA(UUID.randomUUID().toString(),
                    new String(Base64.encodeBase64(XmlUtils.getXmlToBytes(xmlBuilder.build(), charset)), charset));

            String response = OpalServiceProvider.getClient().sendReceivedInvoices(new DocumentFARequest(Arrays.asList(document)));
            if (response.toLowerCase().contains("error")) {
                messageHandler.handleMessage(response);
            }

        } else {
            XmlUtils.writeXml(xmlBuilder.build(), outputFile);
        }
    }

    private void addReceivedInvoiceSummary(ExportReceivedInvoiceSummary invoiceSummary) {

        // The record is numbered with the invoice's full number, and the partner element is added
        // inside it before any posting lines.
        Element documentElement = xmlBuilder.addReceivedInvoiceDokumentRecord(invoiceSummary, invoiceSummary.getNumber().getFullNumber());
        // The vendor is the partner here, while issued invoices use the purchaser.
        xmlBuilder.addPartnerElement(documentElement, invoiceSummary.getVendorSummary(), partyCodingType, getDefaultPartyCodeFor(invoiceSummary));

        addReceivedGrossTotal(invoiceSummary, documentElement);
        addReceivedBasesAndTaxes(invoiceSummary, documentElement);
    }

    private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, String number) {

        // FORCE_DOMESTIC_REGION is passed to the builder when the record is created, so it applies
        // to the whole document.
        Element documentElement = xmlBuilder.addInvoiceDokumentRecord(invoiceSummary, number,
                getBooleanSettingValue(ExportSetting.FORCE_DOMESTIC_REGION));

        xmlBuilder.addPartnerElement(documentElement, invoiceSummary.getPurchaserSummary(), partyCodingType, getDefaultPartyCodeFor(invoiceSummary));

        // The gross debit must come first; addInvoicePayments then splits that gross across
        // payment kontos and the unpaid konto.
        addGrossTotal(invoiceSummary, documentElement);
        addBasesAndTaxes(invoiceSummary, documentElement);
        addInvoicePayments(invoiceSummary, documentElement);
    }

    private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, Element documentElement) {

        // Running sum of the paid amounts that are posted to their own payment konto.
        BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;

        String kontoForTotal = getKontoForTotal(invoiceSummary);
        String unpaidInvoiceKonto = getSetting(ExportSetting.UNPAID_INVOICE_KONTO);

        for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {

            // The payment method itself is used as the settings key, so each payment method can
            // carry its own konto setting.
            String paymentKonto = exportSettings.getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
            BigDecimal paidAmount = paymentSummary.getPaidAmount();

            // Payments without a konto, or whose konto equals the total konto, are not posted
            // separately; their amount falls into the unpaid remainder below.
            if (!StringUtils.isEmptyOrNull(paymentKonto) &&
                    !paymentKonto.equals(kontoForTotal)) {
                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), paidAmount, null, KontoType.NE_GRE_V_KNJIGO,
                        paymentKonto, costCenter, BookKeepingAccountSide.DEBIT);

                // Example: gross 100, cash 60 with konto A and card 40 with no konto. Only the
                // cash payment is posted, so this sum becomes 60.
                paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);
            }
        }

        // compareTo is used so a scale difference such as 100.00 against 100 does not produce a
        // zero-amount line. In the example, 100 - 60 = 40 is debited to the unpaid invoice konto.
        if (paymentsWithAssignedKonto.compareTo(invoiceSummary.getGrossAmount()) != 0) {
            xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                    invoiceSummary.getGrossAmount().subtract(paymentsWithAssignedKonto),
                    null, KontoType.NE_GRE_V_KNJIGO, unpaidInvoiceKonto, costCenter, BookKeepingAccountSide.DEBIT);
        }

        // The amount moved to payment kontos is credited back to the total konto. In the example,
        // 60 is credited, so the total konto keeps 40 net of the 100 debited by addGrossTotal.
        // This step is skipped when no payment had its own konto or the total konto is empty.
        if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0 && !StringUtils.isEmptyOrNull(kontoForTotal)) {
            xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), paymentsWithAssignedKonto, null,
                    KontoType.NE_GRE_V_KNJIGO, kontoForTotal, costCenter, BookKeepingAccountSide.CREDIT);
        }
    }

    private void addReceivedGrossTotal(ExportReceivedInvoiceSummary invoiceSummary, Element documentElement) {

        // Received invoices post the gross as a credit, mirroring the debit used for issued
        // invoices.
        xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), invoiceSummary.getGrossAmount(),
                null, KontoType.ZNESEK_Z_DDV, getReceivedInvoiceKontoForGross(invoiceSummary), costCenter, BookKeepingAccountSide.CREDIT);
    }

    private void addGrossTotal(ExportInvoiceSummary invoiceSummary, Element documentElement) {

        // With no total konto configured, the gross line is omitted entirely, and
        // addInvoicePayments also skips its credit to the total konto.
        String kontoForTotal = getKontoForTotal(invoiceSummary);

        if (!StringUtils.isEmptyOrNull(kontoForTotal)) {
            xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), invoiceSummary.getGrossAmount(),
                    null, KontoType.ZNESEK_Z_DDV, getKontoForTotal(invoiceSummary), costCenter, BookKeepingAccountSide.DEBIT);
        }
    }

    private void addBasesAndTaxes(ExportInvoiceSummary invoiceSummary, Element documentElement) {

        Collection<ExportTaxSummary> taxesSummaries = invoiceSummary.getTaxesSummaries();

        for (ExportTaxSummary taxSummary : taxesSummaries) {
            // Percentages with no matching VodTaxType are skipped here without any posting, while
            // the received invoice path throws for them.
            VodTaxType taxType = VodTaxType.getType(taxSummary.getPercentage());

            if (taxType != null) {

                // The net amount is credited under the base konto type of the rate, e.g. 22
                // percent posts under OSNOVA_SPLOSNA_STOPNJA.
                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), taxSummary.getNetAmount(), null, taxType.getBaseKontoType(),
                        getBaseKonto(invoiceSummary), costCenter, BookKeepingAccountSide.CREDIT);

                // ZERO and NULL have no tax konto type, so they produce only the base line and no
                // tax line.
                if (taxType.getTaxKontoType() != null) {
                    String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
                    // The tax line also carries the net amount as its second value, and its konto
                    // is looked up by the summary's tax type id.
                    xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), taxSummary.getTaxAmount(), taxSummary.getNetAmount(),
                            taxType.getTaxKontoType(), taxKonto, costCenter, BookKeepingAccountSide.CREDIT);
                }
            }
        }
    }

    private void addReceivedBasesAndTaxes(ExportReceivedInvoiceSummary invoiceSummary, Element documentElement) {

        // Nets are debited per bookkeeping account summary and tax key, so one invoice can spread
        // its base over several kontos.
        for (ExportBookKeepingAccountSummary summary : invoiceSummary.getBookKeepingAccountTypeSummaries().values()) {

            Map<ExportBookKeepingAccountSummary.MyKey, TaxLine> amountsByTaxType = summary.getAmountsByTaxType();
            for (ExportBookKeepingAccountSummary.MyKey key : amountsByTaxType.keySet()) {

                TaxLine taxLine = amountsByTaxType.get(key);
                VodTaxType vodTaxType = VodTaxType.getType(taxLine.getPercentage());

                if (vodTaxType == null) {
                    // An unmatched percentage aborts the whole export, so no partial XML is
                    // written or sent.
                    throw new IllegalStateException("VodTaxType not defined for percentage: "  + taxLine.getPercentage());
                }

                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), taxLine.getNetTotal().getAmount(), null,
                        vodTaxType.getBaseKontoType(), getReceivedInvoiceKontoForNet(summary), costCenter, BookKeepingAccountSide.DEBIT);
            }
        }

        Collection<ExportTaxSummary> taxesSummaries = invoiceSummary.getTaxesSummaries();

        // Taxes are posted from the invoice's own tax summaries, separately from the per-account
        // nets above.
        for (ExportTaxSummary taxSummary : taxesSummaries) {
            VodTaxType taxType = VodTaxType.getType(taxSummary.getPercentage());
            // The tax konto is looked up before the rate check, so it is also read for rates that
            // are skipped.
            String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);

            // ZERO is excluded because a zero rate has no tax to post. NULL is still posted, using
            // its base konto type, because it has no tax konto type.
            if (taxType != null && taxType != VodTaxType.ZERO) {
                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(), taxSummary.getTaxAmount(), taxSummary.getNetAmount(),
                        ObjectUtils.coalesce(taxType.getTaxKontoType(), taxType.getBaseKontoType()), taxKonto,
                        costCenter, BookKeepingAccountSide.DEBIT);
            }
        }
    }

    /**
     * A set is used so repeated ids in the summaries are reported once.
     */
    private void notifyProcessedReceivedInvoicesIds(List<ExportReceivedInvoiceSummary> invoiceSummaries) {
        Set<Long> ids = new HashSet<>();
        for (ExportReceivedInvoiceSummary invoiceSummary : invoiceSummaries) {
            ids.add(invoiceSummary.getId());
        }
        processedInvoicesCallback.addProcessedDocumentIds(ids);
    }

    private String getDocumentNumber(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser, boolean groupDailyPOSIncome) {
        Date documentTimestamp = invoiceSummary.getDocumentTimestamp();

        // Non-VAT invoices are grouped when daily POS grouping is on, unless known purchasers are
        // kept separate and this invoice has one.
        if (groupDailyPOSIncome && !invoiceSummary.isVatInvoice() &&
                (!separateInvoicesWithKnownPurchaser || !invoiceSummary.hasPurchaser())) {
            // Grouped income is numbered "I", then the fiscalization business unit code, then the
            // timestamp as twelve digits in yyMMddHHmmss, so entries grouped under the same second
            // share a number.
            return "I" + OrganizationUnitSettings.getInstance().getFiscalizationBusinessUnitCode() +
                    REVENUE_DATE_TIME_FORMAT.format(documentTimestamp);
        }

        if (invoiceSummary.getNumber() == null) {
            // Without an invoice number, the document date in yyyy-MM-dd form is used as the
            // number.
            return DATE_FORMAT.format(documentTimestamp);
        } else {
            // Issued invoices use the full number, and any other data type uses the bare number
            // part.
            return String.valueOf(dataType.equals(ExportDataType.INVOICES) ? invoiceSummary.getNumber().getFullNumber() : invoiceSummary.getNumber().getNumber());
        }
    }

    /**
     * Maps a VAT percentage to the konto types used for its base line and its tax line; a null tax
     * konto type means no separate tax line is posted.
     */
    private enum VodTaxType {

        /**
         * Matches only a null percentage. It is declared first, so getType returns on a null input
         * before any compareTo call would receive a null argument.
         */
        NULL(null, KontoType.OPROSCENO, null),

        ZERO(new BigDecimal(0), KontoType.NE_GRE_V_KNJIGO, null),
        LO5(new BigDecimal(5), KontoType.OSNOVA_POSEBNA_ZNIZANA_STOPNJA, KontoType.DDV_POSEBNA_ZNIZANA_STOPNJA),
        /**
         * 9.5 is exactly representable as a double, so this BigDecimal holds exactly 9.5.
         */
        LO(new BigDecimal(9.5), KontoType.OSNOVA_ZNIZANA_STOPNJA, KontoType.DDV_ZNIZANA_STOPNJA),
        HI(new BigDecimal(22), KontoType.OSNOVA_SPLOSNA_STOPNJA, KontoType.DDV_SPLOSNA_STOPNJA);

        private BigDecimal percentage;
        private KontoType baseKontoType;
        private KontoType taxKontoType;

        VodTaxType(BigDecimal percentage, @NotNull KontoType baseKontoType, KontoType taxKontoType) {
            this.percentage = percentage;
            this.baseKontoType = baseKontoType;
            this.taxKontoType = taxKontoType;
        }

        public KontoType getBaseKontoType() {
            return baseKontoType;
        }

        public KontoType getTaxKontoType() {
            return taxKontoType;
        }

        /**
         * Scans the constants in declaration order and compares with compareTo, so scale is
         * ignored: 22.00 matches HI and 9.50 matches LO. Any other percentage, such as 8, returns
         * null.
         */
        public static VodTaxType getType(BigDecimal taxPercentage) {
            for (VodTaxType taxType : values()) {
                if (taxType.percentage == null) {
                    if (taxPercentage == null) {
                        return taxType;
                    }
                } else if (taxType.percentage.compareTo(taxPercentage) == 0) {
                    return taxType;
                }
            }
            return null;
        }
    }

    /**
     * Each constant carries the text form returned by getXmlValue. This file's postings use the
     * gross, base and tax types referenced by VodTaxType, plus NE_GRE_V_KNJIGO for payment lines.
     */
    public enum KontoType {
        ZNESEK_Z_DDV("Znesek_z_ddv"),
        OSNOVA_SPLOSNA_STOPNJA("Osnova_splosna_stopnja"),
        OSNOVA_ZNIZANA_STOPNJA("Osnova_znizana_stopnja"),
        OSNOVA_POSEBNA_ZNIZANA_STOPNJA("Osnova_posebna_znizana_stopnja"),
        OSNOVA_ZA_SAMOOBDAV_SI("Osnova_za_samoobdav_SI"),
        OSNOVA_PAVSALNA_STOPNJA("Osnova_pavsalna_stopnja"),
        NEOBDAVCEN_PROMET_S_PRAVICO_DO_ODBITKA("Neobdavcen_promet_s_pravico_do_odbitka"),
        OPROSCEN_PROMET_PRODAJA_NA_DALJAVO("Oproscen_promet_prodaja_na_daljavo"),
        OPROSCEN_PROMET_IZVOZ_BLAGA("Oproscen_promet_izvoz_blaga"),
        OPROSCEN_PROMET_MONTAZA_V_EU("Oproscen_promet_montaza_v_EU"),
        OPROSCEN_PROMET_BREZ_PRAVICE_DO_ODBITKA("Oproscen_promet_brez_pravice_do_odbitka"),
        OPROSCEN_PROMET_DOBAVE_V_EU("Oproscen_promet_dobave_v_EU"),
        DRUGE_OPROSTITVE("Druge_oprostitve"),
        OPROSCEN_PROMET_STORITEV_EU("Oproscen_promet_storitev_EU"),
        OSNOVA_SPLOSNA_STOP_BLAGO("Osnova_splosna_stop_blago"),
        OSNOVA_ZNIZANA_STOP_BLAGO("Osnova_znizana_stop_blago"),
        OSNOVA_SPLOSNA_STOP_STORITEV("Osnova_splosna_stop_storitev"),
        OSNOVA_ZNIZANA_STOP_STORITEV("Osnova_znizana_stop_storitev"),
        OSNOVA_SPLOSNA_STOP_BLAGO_NEODB("Osnova_splosna_stop_blago_neodb"),
        OSNOVA_ZNIZANA_STOP_BLAGO_NEODB("Osnova_znizana_stop_blago_neodb"),
        OSNOVA_SPLOSNA_STOP_STORITEV_NEODB("Osnova_splosna_stop_storitev_neodb"),
        OSNOVA_ZNIZANA_STOP_STORITEV_NEODB("Osnova_znizana_stop_storitev_neodb"),
        OSNOVA_SPLOSNA_STOP_76A_CLEN("Osnova_splosna_stop_76a_clen"),
        OSNOVA_ZNIZANA_STOP_76A_CLEN("Osnova_znizana_stop_76a_clen"),
        OSNOVA_SPLOSNA_STOP_76A_CLEN_NEODB("Osnova_splosna_stop_76a_clen_neodb"),
        OSNOVA_ZNIZANA_STOP_76A_CLEN_NEODB("Osnova_znizana_stop_76a_clen_neodb"),

        OPROSCENO("Oprosceno"),
        OPROSCEN_PROMET_TRISTRANKSKA_DOBAVA("Oproscen_promet_tristrankska_dobava"),
        NE_GRE_V_KNJIGO("Ne_gre_v_knjigo"),

        DDV_SPLOSNA_STOPNJA("DDV_splosna_stopnja"),
        DDV_ZNIZANA_STOPNJA("DDV_znizana_stopnja"),
        DDV_POSEBNA_ZNIZANA_STOPNJA("DDV_posebna_znizana_stopnja"),
        DDV_PAVSALNA_STOPNJA("DDV_pavsalna_stopnja"),

        DDV_SPLOSNA_STOPNJA_NEODB("DDV_splosna_stopnja_neodb"),
        DDV_ZNIZANA_STOPNJA_NEODB("DDV_znizana_stopnja_neodb"),
        DDV_PAVSALNA_STOPNJA_NEODB("DDV_pavsalna_stopnja_neodb"),

        DDV_SPLOSNA_STOPNJA_AVANS("DDV_splosna_stopnja_avans"),
        DDV_ZNIZANA_STOPNJA_AVANS("DDV_znizana_stopnja_avans"),

        DDV_SPLOSNA_STOPNJA_AVANS_NEODB("DDV_splosna_stopnja_avans_neodb"),
        DDV_ZNIZANA_STOPNJA_AVANS_NEODB("DDV_znizana_stopnja_avans_neodb"),

        DDV_SPLOSNA_STOP_SAMOOBD_STORITEV("DDV_splosna_stop_samoobd_storitev"),
        DDV_ZNIZANA_STOP_SAMOOBD_STORITEV("DDV_znizana_stop_samoobd_storitev"),
        DDV_SPLOSNA_STOP_SAMOOBD_STORITEV_NEODB("DDV_splosna_stop_samoobd_storitev_neodb"),
        DDV_ZNIZANA_STOP_SAMOOBD_STORITEV_NEODB("DDV_znizana_stop_samoobd_storitev_neodb"),
        DDV_SPLOSNA_STOP_SAMOOBD_STORITEV_OBRAC("DDV_splosna_stop_samoobd_storitev_obrac"),
        DDV_ZNIZANA_STOP_SAMOOBD_STORITEV_OBRAC("DDV_znizana_stop_samoobd_storitev_obrac"),

        DDV_SPLOSNA_STOP_SAMOOBD_BLAGO("DDV_splosna_stop_samoobd_blago"),
        DDV_ZNIZANA_STOP_SAMOOBD_BLAGO("DDV_znizana_stop_samoobd_blago"),
        DDV_SPLOSNA_STOP_SAMOOBD_BLAGO_NEODB("DDV_splosna_stop_samoobd_blago_neodb"),
        DDV_ZNIZANA_STOP_SAMOOBD_BLAGO_NEODB("DDV_znizana_stop_samoobd_blago_neodb"),
        DDV_SPLOSNA_STOP_SAMOOBD_BLAGO_OBRAC("DDV_splosna_stop_samoobd_blago_obrac"),
        DDV_ZNIZANA_STOP_SAMOOBD_BLAGO_OBRAC("DDV_znizana_stop_samoobd_blago_obrac"),

        DDV_SPLOSNA_STOP_UVOZ_BLAGO("DDV_splosna_stop_uvoz_blago"),
        DDV_ZNIZANA_STOP_UVOZ_BLAGO("DDV_znizana_stop_uvoz_blago"),
        DDV_SPLOSNA_STOP_UVOZ_BLAGO_NEODB("DDV_splosna_stop_uvoz_blago_neodb"),
        DDV_ZNIZANA_STOP_UVOZ_BLAGO_NEODB("DDV_znizana_stop_uvoz_blago_neodb"),

        DDV_SPLOSNA_STOP_SAMOOBD_76A_CLEN("DDV_splosna_stop_samoobd_76a_clen"),
        DDV_ZNIZANA_STOP_SAMOOBD_76A_CLEN("DDV_znizana_stop_samoobd_76a_clen"),
        DDV_SPLOSNA_STOP_SAMOOBD_76A_CLEN_NEODB("DDV_splosna_stop_samoobd_76a_clen_neodb"),
        DDV_ZNIZANA_STOP_SAMOOBD_76A_CLEN_NEODB("DDV_znizana_stop_samoobd_76a_clen_neodb"),
        DDV_SPLOSNA_STOP_SAMOOBD_76A_CLEN_OBRAC("DDV_splosna_stop_samoobd_76a_clen_obrac"),
        DDV_ZNIZANA_STOP_SAMOOBD_76A_CLEN_OBRAC("DDV_znizana_stop_samoobd_76a_clen_obrac");

        private String xmlValue;

        KontoType(String xmlValue) {
            this.xmlValue = xmlValue;
        }

        public String getXmlValue() {
            return xmlValue;
        }
    }
}
