/*
 * Turns issued or received invoice summaries into bookkeeping posting rows in one XML document,
 * then sends it to the Opal ERP service or writes it to the output file. export picks the flow
 * from the data type. Each flow sets restrictions and settings on its data source, lists
 * summaries, and passes each one to a private add method. That method appends a document record, a
 * partner element and debit or credit rows to the shared xmlBuilder. The tax type mapper and the
 * payment method map are copied into fields before any summary is added, because the add methods
 * read them for every row, and the XML is built only after all summaries are in.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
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

/**
 * The builder is created once per instance and every add call appends to it, so all records of one
 * export end up in a single built document.
 */
public class VodExporter extends AbstractExporter {

    /**
     * Formats the fallback document number of an invoice that has no number: four-digit year,
     * month and day joined by dashes.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Produces the 12-digit suffix of grouped daily POS income numbers, two digits each for year,
     * month, day, hour, minute and second.
     */
    private static final SimpleDateFormat REVENUE_DATE_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss");

    /**
     * Payment methods by id, taken from the issued-invoice data source; addInvoicePayments casts
     * each payment's method to a ComponentKey and uses it as the settings key for that method's
     * konto.
     */
    private Map<Long, PaymentMethod> idToPaymentMethodMap;

    /**
     * Collects every document and posting row; what its build returns is what gets sent or
     * written.
     */
    private VodPrenosXmlBuilder xmlBuilder;

    /**
     * Maps tax type ids to the settings keys of tax kontos; both export flows set it before any
     * rows are added.
     */
    private TaxTypeMapper taxTypeMapper;

    /**
     * Hands everything to AbstractExporter and builds the XML builder for the same data type, so
     * the builder and dataType agree.
     */
    public VodExporter(Session session, ExportDataType dataType, VodExportSettings vodExportSettings,
                       File outputFile, DateTimeInterval dateInterval, Set<Party> orgUnits,
                       ExportProcessedInvoicesCallback processedInvoicesCallback) {
        super(vodExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
        this.xmlBuilder = new VodPrenosXmlBuilder(dataType);
    }

    /**
     * Any data type other than INVOICES and RECEIVED_INVOICES produces nothing: no file and no
     * request.
     */
    @Override
    public void export(ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {
        if (dataType == ExportDataType.INVOICES) {
            exportInvoices(new ExportAdvantikInvoiceDataSource(session), messageHandler);
        } else if (dataType == ExportDataType.RECEIVED_INVOICES) {
            exportReceivedInvoices(new ExportReceivedInvoiceDataSource(session), messageHandler);
        }
    }

    /**
     * The org-unit restriction, the timestamp adaptation, the daily POS grouping and the exclusion
     * of exported invoices are all set before list, so the listing runs with them. The
     * processed-invoices callback is passed to list rather than called by this class.
     */
    public void exportInvoices(ExportDocumentDataSource dataSource,
                               ExportDataSourceMessageHandler messageHandler)
            throws FileNotFoundException, UnsupportedEncodingException {
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(
                getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS));
        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(
                exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

        List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback);

        // Read after list and before the loop, because addBasesAndTaxes and addInvoicePayments use
        // these fields for every summary.
        taxTypeMapper = dataSource.getTaxTypeMapper();
        idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();

        // Each document number depends on the data source's purchaser-separation and
        // daily-grouping flags; see getDocumentNumber.
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
            addInvoiceSummary(invoiceSummary, getDocumentNumber(
                    invoiceSummary, dataSource.isSeparateInvoicesWithKnownPurchaser(),
                    dataSource.isGroupDailyPOSIncome()));
        }

        // With Opal in use, the XML is serialized as UTF-8, Base64-encoded and sent as one
        // document under a fresh random UUID. The reply is only searched case-insensitively for
        // "error" and then passed to the message handler, so a rejected send does not throw here.
        // Otherwise the XML is written to outputFile.
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            Charset utf8 = Charset.forName("UTF-8");
            final DocumentFA document = new DocumentFA(
                    UUID.randomUUID().toString(),
                    new String(Base64.encodeBase64(XmlUtils.getXmlToBytes(xmlBuilder.build(), utf8)), utf8));
            String response = OpalServiceProvider.getClient().sendIssuedInvoices(
                    new DocumentFARequest(Arrays.asList(document)));
            if (response.toLowerCase().contains("error")) {
                messageHandler.handleMessage(response);
            }
        } else {
            XmlUtils.writeXml(xmlBuilder.build(), this.outputFile);
        }
    }

    public void exportReceivedInvoices(ExportReceivedInvoiceDataSource dataSource,
                                       ExportDataSourceMessageHandler messageHandler)
            throws FileNotFoundException, UnsupportedEncodingException {
        // Stops before any query when the fallback konto setting is null or empty; emptyIfNull
        // makes a missing setting count as empty. The UserException asks the user to set that
        // konto.
        if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_NOT_DEFINED)).isEmpty()) {
            throw new UserException("Prosim nastavite konto za račune, ki nimajo nastavljenega konta.");
        }
        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        // For received invoices, excluding already exported ones is a restriction, not the setter
        // used for issued invoices.
        if (exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType)) {
            dataSource.addRestriction(ExportDataSourceRestriction.EXCLUDE_EXPORTED);
        }
        // Only the tax type mapper is needed, because received invoices get no payment rows.
        taxTypeMapper = dataSource.getTaxTypeMapper();
        List<ExportReceivedInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval);

        for (ExportReceivedInvoiceSummary receivedInvoiceSummary : invoiceSummaries) {
            addReceivedInvoiceSummary(receivedInvoiceSummary);
        }

        // The ids are reported before the XML is built and delivered. A set holds them, so a
        // repeated id is reported once.
        notifyProcessedReceivedInvoicesIds(invoiceSummaries);

        // Delivery works as for issued invoices, except that the document goes through
        // sendReceivedInvoices.
        if (OrganizationUnitSettings.getInstance().isOpalERPServiceInUse()) {
            Charset utf8 = Charset.forName("UTF-8");
            final DocumentFA document = new DocumentFA(
                    UUID.randomUUID().toString(),
                    new String(Base64.encodeBase64(XmlUtils.getXmlToBytes(xmlBuilder.build(), utf8)), utf8));
            String response = OpalServiceProvider.getClient().sendReceivedInvoices(
                    new DocumentFARequest(Arrays.asList(document)));
            if (response.toLowerCase().contains("error")) {
                messageHandler.handleMessage(response);
            }
        } else {
            XmlUtils.writeXml(xmlBuilder.build(), this.outputFile);
        }
    }

    /**
     * Uses the vendor as partner and the invoice's own full number. Rows are the gross credit
     * first, then the net and tax debits.
     */
    private void addReceivedInvoiceSummary(ExportReceivedInvoiceSummary invoiceSummary) {
        Element documentElement = xmlBuilder.addReceivedInvoiceDokumentRecord(invoiceSummary, invoiceSummary.getNumber().getFullNumber());
        xmlBuilder.addPartnerElement(documentElement, invoiceSummary.getVendorSummary(), partyCodingType,
                getDefaultPartyCodeFor(invoiceSummary));

        addReceivedGrossTotal(invoiceSummary, documentElement);
        addReceivedBasesAndTaxes(invoiceSummary, documentElement);
    }

    /**
     * Uses the purchaser as partner. Rows are added as gross debit, then base and tax credits,
     * then payment postings, and they appear in that order under the document element.
     */
    private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, String number) {
        Element documentElement = xmlBuilder.addInvoiceDokumentRecord(invoiceSummary, number);
        xmlBuilder.addPartnerElement(documentElement, invoiceSummary.getPurchaserSummary(), partyCodingType,
                getDefaultPartyCodeFor(invoiceSummary));

        addGrossTotal(invoiceSummary, documentElement);
        addBasesAndTaxes(invoiceSummary, documentElement);
        addInvoicePayments(invoiceSummary, documentElement);
    }

    /**
     * Adds extra postings only for payments whose method has its own konto. Example: with total
     * konto T, a card payment of 30 mapped to konto C and a cash payment of 70 mapped to T give
     * one debit of 30 on C and one credit of 30 on T; the 70 gets no row.
     */
    private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, Element documentElement) {
        BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;
        // Computed once per invoice and used both to skip payments on the same konto and as the
        // konto of the credit row.
        String kontoForTotal = getKontoForTotal(invoiceSummary);
        for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
            String paymentKonto = exportSettings.getStringSettingValue(
                    (ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
            BigDecimal paidAmount = paymentSummary.getPaidAmount();
            // Only non-empty kontos that differ from the total's konto get a debit row and count
            // toward the sum that decides whether the credit row is written.
            if (paymentKonto != null && !paymentKonto.isEmpty() && !paymentKonto.equals(kontoForTotal)) {
                paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);
                // Dated with the invoice's payment due date, like every other row of the document,
                // with no base amount and type NE_GRE_V_KNJIGO.
                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                        paidAmount, null, KontoType.NE_GRE_V_KNJIGO, paymentKonto, costCenter,
                        BookKeepingAccountSide.DEBIT);
            }
        }
        // compareTo is used so that a sum of 0.00 counts as zero. When no payment carries its own
        // konto, or such payments net to zero (for example +50 and -50), no credit row is written.
        // Otherwise one credit row is written for the summed payments.
        if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0) {
            xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                    paymentsWithAssignedKonto, null, KontoType.NE_GRE_V_KNJIGO, kontoForTotal,
                    costCenter, BookKeepingAccountSide.CREDIT);
        }
    }

    /**
     * Credits the gross amount of a received invoice to the konto chosen by
     * getReceivedInvoiceKontoForGross; it mirrors the issued-invoice debit in addGrossTotal.
     */
    private void addReceivedGrossTotal(ExportReceivedInvoiceSummary invoiceSummary, Element documentElement) {
        xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                invoiceSummary.getGrossAmount(), null, KontoType.ZNESEK_Z_DDV,
                getReceivedInvoiceKontoForGross(invoiceSummary), costCenter, BookKeepingAccountSide.CREDIT);
    }

    /**
     * Debits the gross amount to the same konto that getKontoForTotal gives for the payment credit
     * in addInvoicePayments.
     */
    private void addGrossTotal(ExportInvoiceSummary invoiceSummary, Element documentElement) {
        xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                invoiceSummary.getGrossAmount(), null, KontoType.ZNESEK_Z_DDV,
                getKontoForTotal(invoiceSummary), costCenter, BookKeepingAccountSide.DEBIT);
    }

    /**
     * Writes one base credit row per tax summary with a known rate, plus a tax credit row when
     * that rate has a tax konto type. A rate with no VodTaxType is skipped without error, so its
     * amounts never reach the XML. A 0% rate gives only a NE_GRE_V_KNJIGO base row, and a null
     * rate gives only an OPROSCENO base row.
     */
    private void addBasesAndTaxes(ExportInvoiceSummary invoiceSummary, Element documentElement) {

        for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {

            VodTaxType taxType = VodTaxType.getType(taxSummary.getPercentage());

            if (taxType != null) {
                // base rows in xml document
                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                        taxSummary.getNetAmount(), null, taxType.getBaseKontoType(), getBaseKonto(invoiceSummary),
                        costCenter, BookKeepingAccountSide.CREDIT);
                // tax rows in xml document
                if (taxType.getTaxKontoType() != null) {
                    // The tax konto comes from settings keyed by the mapped tax type. The net
                    // amount is passed as the tax row's base.
                    String taxKonto = exportSettings.getStringSettingValue(
                            taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
                    xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                            taxSummary.getTaxAmount(), taxSummary.getNetAmount(), taxType.getTaxKontoType(), taxKonto,
                            costCenter, BookKeepingAccountSide.CREDIT);
                }
            }
        }
    }

    /**
     * Debits the bases per bookkeeping account summary and tax key, each on that summary's net
     * konto. An unknown rate throws IllegalStateException and aborts the whole export, whereas
     * issued invoices skip it. After that, one tax debit is written per tax summary.
     */
    private void addReceivedBasesAndTaxes(ExportReceivedInvoiceSummary invoiceSummary, Element documentElement) {
        for (ExportBookKeepingAccountSummary summary : invoiceSummary.getBookKeepingAccountTypeSummaries().values()) {
            Map<ExportBookKeepingAccountSummary.MyKey, TaxLine> amountsByTaxType = summary.getAmountsByTaxType();
            // Takes each key and then looks up its value, so rows follow the map's own iteration
            // order.
            for (ExportBookKeepingAccountSummary.MyKey key : amountsByTaxType.keySet()) {
                TaxLine taxLine = amountsByTaxType.get(key);
                VodTaxType vodTaxType = VodTaxType.getType(taxLine.getPercentage());
                if (vodTaxType == null) {
                    throw new IllegalStateException(
                            "VodTaxType not defined for percentage: " + taxLine.getPercentage());
                }
                // bases in xml document
                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                        taxLine.getNetTotal().getAmount(), null,
                        vodTaxType.getBaseKontoType(), getReceivedInvoiceKontoForNet(summary),
                        costCenter, BookKeepingAccountSide.DEBIT);
            }
        }
        // taxes in xml document
        for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
            // The tax konto is looked up before the type check, so it is fetched even for
            // summaries that then get no row.
            VodTaxType taxType = VodTaxType.getType(taxSummary.getPercentage());
            String taxKonto = exportSettings.getStringSettingValue(
                    taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
            // Zero-rate and unknown-rate taxes get no row. The NULL type has no tax konto type, so
            // coalesce falls back to its base type and writes an OPROSCENO row. Rates of 9.5 and
            // 22 use their DDV types.
            if (taxType != null && taxType != VodTaxType.ZERO) {
                xmlBuilder.addKnjizba(documentElement, invoiceSummary.getPaymentDueDate(),
                        taxSummary.getTaxAmount(), taxSummary.getNetAmount(),
                        ObjectUtils.coalesce(taxType.getTaxKontoType(), taxType.getBaseKontoType()), taxKonto,
                        costCenter, BookKeepingAccountSide.DEBIT);
            }
        }
    }

    /**
     * Collects the id of every listed received invoice and passes them to the callback in one
     * call, even when the list is empty.
     */
    private void notifyProcessedReceivedInvoicesIds(List<ExportReceivedInvoiceSummary> invoiceSummaries) {
        Set<Long> ids = new HashSet<>();
        for (ExportReceivedInvoiceSummary invoiceSummary : invoiceSummaries) {
            ids.add(invoiceSummary.getId());
        }
        processedInvoicesCallback.processedInvoices(ids);
    }

    /**
     * Gives a synthetic number when daily grouping is on, the invoice is not a VAT invoice, and
     * either separation is off or there is no purchaser. The number is "I", then the business unit
     * code, then the 12-digit timestamp. With separation on, an invoice that has a purchaser keeps
     * its own number. Otherwise a null number falls back to the day of the timestamp, else the
     * full number is used for INVOICES and the short number for other types.
     */
    private String getDocumentNumber(ExportInvoiceSummary invoiceSummary,
                                     boolean separateInvoicesWithKnownPurchaser,
                                     boolean groupDailyPOSIncome) {
        final Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
        if (groupDailyPOSIncome && !invoiceSummary.isVatInvoice() &&
                (!separateInvoicesWithKnownPurchaser || !invoiceSummary.hasPurchaser())) {
            return "I" + OrganizationUnitSettings.getInstance().getFiscalizationBusinessUnitCode()
                            + REVENUE_DATE_TIME_FORMAT.format(documentTimestamp);
        } else {
            if (invoiceSummary.getNumber() == null) {
                return DATE_FORMAT.format(documentTimestamp);
            } else {
                return String.valueOf(dataType.equals(ExportDataType.INVOICES) ?
                        invoiceSummary.getNumber().getFullNumber() :
                        invoiceSummary.getNumber().getNumber());
            }
        }
    }

    /**
     * Maps a tax percentage to the konto types used for its base and tax rows. NULL stands for a
     * missing percentage; it and ZERO have no tax konto type, so they never produce a separate DDV
     * row.
     */
    private enum VodTaxType {
        NULL(null, KontoType.OPROSCENO, null),
        ZERO(new BigDecimal(0), KontoType.NE_GRE_V_KNJIGO, null),
        /**
         * 9.5 is exact as a double, so new BigDecimal(9.5) holds exactly 9.5 and compares equal to
         * a 9.50 from the data.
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
         * Returns the first constant whose percentage matches by compareTo, so scale is ignored:
         * 22.00 matches HI and 9.50 matches LO. A null argument matches only NULL, and any other
         * rate, such as 5, returns null.
         */
        public static VodTaxType getType(BigDecimal taxPercentage) {
            for (VodTaxType taxType : VodTaxType.values()) {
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
     * Row types, each carrying the exact text used for it in the XML. This class uses only the
     * gross, exempt, not-in-book and the general and reduced base and DDV types.
     */
    public enum KontoType {
        ZNESEK_Z_DDV("Znesek_z_ddv"),
        OSNOVA_SPLOSNA_STOPNJA("Osnova_splosna_stopnja"),
        OSNOVA_ZNIZANA_STOPNJA("Osnova_znizana_stopnja"),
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

        /**
         * Fixed per constant when it is declared; its case differs from the constant name.
         */
        private String xmlValue;

        KontoType(String xmlValue) {
            this.xmlValue = xmlValue;
        }

        /**
         * Gives the XML text, which is not the same as name(); for example DDV_SPLOSNA_STOPNJA
         * gives "DDV_splosna_stopnja".
         */
        public String getXmlValue() {
            return xmlValue;
        }
    }

}
