/*
 * Builds one bookkeeping XML document from issued or received invoice summaries and writes it to
 * the output file. export picks a data source by data type. For issued invoices each summary
 * becomes a document record with a partner, a gross debit, base and tax credits per rate, and
 * payment lines. Received invoices get the vendor as partner, a gross credit, and debits for bases
 * and taxes. Every record goes into a single VodPrenosXmlBuilder that is built and written once at
 * the end. The tax-type mapper and payment-method map are fields filled from the data source
 * before the per-invoice loop, and the line helpers read them.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.common.util.gastrodat.ExportGastrodatInvoiceDataSource;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class VodExporter extends AbstractExporter {

    /**
     * Becomes the document number of an invoice that has no number, formatted from its document
     * timestamp.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Follows an "I" prefix in the number of a grouped daily POS income record, giving 14
     * characters: I, eight date digits, a hyphen and four digits of hours and minutes.
     */
    private static final SimpleDateFormat REVENUE_DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmm");

    /**
     * Filled only on the issued-invoice path and read by addInvoicePayments to turn a payment
     * method id into the settings key of its konto.
     */
    private Map<Long,PaymentMethod> idToPaymentMethodMap;

    /**
     * One builder per exporter, so all records of an export end up in the same document.
     */
    private VodPrenosXmlBuilder xmlBuilder;

    /**
     * Maps a tax type id to the settings key whose string value is the tax konto; assigned on both
     * paths before any tax line is added.
     */
    private TaxTypeMapper taxTypeMapper;


    public VodExporter(Session session,
                       ExportDataType dataType,
                       VodExportSettings vodExportSettings,
                       File outputFile,
                       DateTimeInterval dateInterval,
                       Set<Party> orgUnits,
                       ExportProcessedInvoicesCallback processedInvoicesCallback) {

        super(vodExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
        this.xmlBuilder = new VodPrenosXmlBuilder(dataType);
    }

    /**
     * Both issued-invoice types share exportInvoices and differ only in the data source; received
     * invoices go to exportReceivedInvoices; any other type falls through without writing a file.
     */
    @Override
    public void export(ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {

        if (dataType == ExportDataType.INVOICES)

            exportInvoices(new ExportAdvantikInvoiceDataSource(session), messageHandler);

        else if (dataType == ExportDataType.GASTRODAT_INVOICES)

            exportInvoices(new ExportGastrodatInvoiceDataSource(session), messageHandler);

        else if (dataType == ExportDataType.RECEIVED_INVOICES)
            exportReceivedInvoices(new ExportReceivedInvoiceDataSource(session), messageHandler);
    }

    /**
     * The org-unit restriction and the timestamp, grouping and already-exported options are set on
     * the source before list, because list is what applies them; the callback goes to list rather
     * than being called here.
     */
    public void exportInvoices(ExportInvoiceDataSource dataSource, ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {

        dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
        dataSource.setAdaptTimestampsToSaleIntervals(getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS));
        dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
        dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

        List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback);
        // Both fields are read from the source after list and before the loop, because the helpers
        // called from addInvoiceSummary depend on them.
        taxTypeMapper = dataSource.getTaxTypeMapper();
        idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();

        for (ExportInvoiceSummary invoiceSummary: invoiceSummaries) {
            // The number depends on the source's grouping and purchaser options; getDocumentNumber
            // shows how they combine.
            addInvoiceSummary(invoiceSummary, getDocumentNumber(invoiceSummary, dataSource.isSeparateInvoicesWithKnownPurchaser(),
                    dataSource.isGroupDailyPOSIncome()));
        }

        // writeXml runs even when no summaries were listed.
        XmlUtils.writeXml(xmlBuilder.build(), outputFile);
    }

    /**
     * A konto for invoices without one (KONTO_NOT_DEFINED) is required; if that setting is null or
     * empty, nothing is listed or written and a UserException is thrown.
     */
    public void exportReceivedInvoices(ExportReceivedInvoiceDataSource dataSource, ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {

        if (!StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_NOT_DEFINED)).isEmpty()) {

            dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
            // On this path, excluding already exported invoices is a restriction added to the
            // source rather than a flag.
            if (exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType))
                dataSource.addRestriction(ExportDataSourceRestriction.EXCLUDE_EXPORTED);

            this.taxTypeMapper = dataSource.getTaxTypeMapper();

            List<ExportReceivedInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval);

            for (ExportReceivedInvoiceSummary receivedInvoiceSummary: invoiceSummaries) {
                addReceivedInvoiceSummary(receivedInvoiceSummary);
            }

            // Every listed id goes to the callback after all records are added and before the file
            // is written.
            notifyProcessedReceivedInvoicesIds(invoiceSummaries);

            XmlUtils.writeXml(xmlBuilder.build(), outputFile);
        }
        else
            throw new UserException("Prosim nastavite konto za račune, ki nimajo nastavljenega konta.");
    }

    /**
     * Builds the same record shape as an issued invoice, but with the vendor as partner, the sides
     * swapped and no payment lines.
     */
    private void addReceivedInvoiceSummary(ExportReceivedInvoiceSummary invoiceSummary) {

        Element documentElement = xmlBuilder.addReceivedInvoiceDokumentRecord(invoiceSummary, invoiceSummary.getNumber().getFullNumber());

        xmlBuilder.addPartnerElement(documentElement, invoiceSummary.getVendorSummary(), partyCodingType, getDefaultPartyCodeFor(invoiceSummary));

        addReceivedGrossTotal(invoiceSummary, documentElement);

        addReceivedBasesAndTaxes(invoiceSummary, documentElement);
    }

    /**
     * Lines are added in a fixed order: partner, gross debit, base and tax credits, then payments.
     */
    private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, String number) {

        Element documentElement = xmlBuilder.addInvoiceDokumentRecord(invoiceSummary, number);

        xmlBuilder.addPartnerElement(documentElement, invoiceSummary.getPurchaserSummary(), partyCodingType, getDefaultPartyCodeFor(invoiceSummary));

        addGrossTotal(invoiceSummary, documentElement);

        addBasesAndTaxes(invoiceSummary, documentElement);

        addInvoicePayments(invoiceSummary, documentElement);
    }

    /**
     * Writes a debit line on each configured payment's konto, then one credit line for their sum
     * on the konto that addGrossTotal debits.
     */
    @SuppressWarnings("Duplicates")
    private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, Element documentElement) {

        BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;

        for (ExportPaymentSummary paymentSummary: invoiceSummary.getPayments().getSummaries()) {

            // The payment method found by id is cast to ComponentKey and used as the settings key,
            // and the setting's string is the konto.
            String paymentKonto = exportSettings.getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
            BigDecimal paidAmount = paymentSummary.getPaidAmount();

            // Only a payment with a konto gets a debit line, and its amount goes into the sum.
            if (paymentKonto != null && !paymentKonto.isEmpty()) {
                paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);

                xmlBuilder.addKnjizba(documentElement,
                        invoiceSummary.getBookKeepingDocumentTimestamp(),
                        paidAmount,
                        null, KontoType.NE_GRE_V_KNJIGO,
                        paymentKonto, costCenter, BookKeepingAccountSide.DEBIT);
            }
        }

        // The balancing credit of the summed payments is added only if payments with a konto sum
        // to non-zero. Payments of +10 and -10 sum to 0, so no credit line is written. compareTo
        // treats 0.00 as zero.
        if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0)
            xmlBuilder.addKnjizba(documentElement,
                    invoiceSummary.getBookKeepingDocumentTimestamp(),
                    paymentsWithAssignedKonto,
                    null, KontoType.NE_GRE_V_KNJIGO,
                    getKontoForTotal(invoiceSummary), costCenter, BookKeepingAccountSide.CREDIT);
    }

    /**
     * This mirrors addGrossTotal: the gross amount goes on the credit side, to the konto from
     * getReceivedInvoiceKontoForGross.
     */
    private void addReceivedGrossTotal(ExportReceivedInvoiceSummary invoiceSummary, Element documentElement) {

        xmlBuilder.addKnjizba(documentElement,
                invoiceSummary.getBookKeepingDocumentTimestamp(),
                invoiceSummary.getGrossAmount(),
                null, KontoType.ZNESEK_Z_DDV,
                getReceivedInvoiceKontoForGross(invoiceSummary), costCenter, BookKeepingAccountSide.CREDIT);
    }

    /**
     * Debits the gross amount to the konto from getKontoForTotal, the same konto that
     * addInvoicePayments later credits.
     */
    private void addGrossTotal(ExportInvoiceSummary invoiceSummary, Element documentElement) {

        xmlBuilder.addKnjizba(documentElement,
                invoiceSummary.getBookKeepingDocumentTimestamp(),
                invoiceSummary.getGrossAmount(),
                null, KontoType.ZNESEK_Z_DDV,
                getKontoForTotal(invoiceSummary), costCenter, BookKeepingAccountSide.DEBIT);
    }

    /**
     * For each tax summary whose percentage VodTaxType knows, credits the net amount as a base
     * line and, where the type has a tax konto type, the tax amount as a tax line; unknown
     * percentages get no lines and raise no error.
     */
    @SuppressWarnings("Duplicates")
    private void addBasesAndTaxes(ExportInvoiceSummary invoiceSummary, Element documentElement) {

        for (ExportTaxSummary taxSummary: invoiceSummary.getTaxesSummaries()) {

            // Matching uses compareTo, so a percentage of 9.50 finds LO just as 9.5 does.
            VodTaxType taxType = VodTaxType.getType(taxSummary.getPercentage());

            if (taxType != null) {

                xmlBuilder.addKnjizba(documentElement,
                        invoiceSummary.getBookKeepingDocumentTimestamp(),
                        taxSummary.getNetAmount(),
                        null,
                        taxType.getBaseKontoType(),
                        getBaseKonto(invoiceSummary),
                        costCenter, BookKeepingAccountSide.CREDIT);

                // NULL and ZERO have no tax konto type, so exempt and zero-rate summaries get only
                // a base line, while LO and HI get both lines.
                if (taxType.getTaxKontoType() != null) {

                    String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);

                    // Only tax lines pass the net amount as the fourth argument; base and gross
                    // lines pass null there.
                    xmlBuilder.addKnjizba(documentElement,
                            invoiceSummary.getBookKeepingDocumentTimestamp(),
                            taxSummary.getTaxAmount(),
                            taxSummary.getNetAmount(),
                            taxType.getTaxKontoType(),
                            taxKonto,
                            costCenter,BookKeepingAccountSide.CREDIT);
                }
            }
        }
    }

    /**
     * Net lines come from each bookkeeping-account summary's per-tax-type lines and are debited to
     * that summary's own konto, while tax lines come from the invoice's tax summaries; here an
     * unknown percentage throws IllegalStateException instead of being skipped.
     */
    private void addReceivedBasesAndTaxes(ExportReceivedInvoiceSummary invoiceSummary, Element documentElement) {

        for (ExportBookKeepingAccountSummary summary: invoiceSummary.getBookKeepingAccountTypeSummaries().values()) {

            Map<ExportBookKeepingAccountSummary.MyKey,TaxLine> amountsByTaxType = summary.getAmountsByTaxType();

            for (ExportBookKeepingAccountSummary.MyKey key: amountsByTaxType.keySet()) {

                TaxLine taxLine = amountsByTaxType.get(key);
                VodTaxType vodTaxType = VodTaxType.getType(taxLine.getPercentage());

                if (vodTaxType == null)
                    throw new IllegalStateException("VodTaxType not defined for percentage: " + taxLine.getPercentage());
                else {
                    xmlBuilder.addKnjizba(documentElement,
                            invoiceSummary.getBookKeepingDocumentTimestamp(),
                            taxLine.getNetTotal().getAmount(),
                            null,
                            vodTaxType.getBaseKontoType(),
                            getReceivedInvoiceKontoForNet(summary),
                            costCenter,
                            BookKeepingAccountSide.DEBIT);
                }
            }
        }

        for (ExportTaxSummary taxSummary: invoiceSummary.getTaxesSummaries()) {

            VodTaxType taxType = VodTaxType.getType(taxSummary.getPercentage());
            String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);

            // ZERO gets no tax line. For NULL the tax konto type is null, so coalesce falls back
            // to its base type OPROSCENO, while LO and HI use their own tax konto types.
            if (taxType != null && taxType != VodTaxType.ZERO)
                xmlBuilder.addKnjizba(documentElement,
                        invoiceSummary.getBookKeepingDocumentTimestamp(),
                        taxSummary.getTaxAmount(),
                        taxSummary.getNetAmount(),
                        (KontoType) ObjectUtils.coalesce(taxType.getTaxKontoType(), taxType.getBaseKontoType()),
                        taxKonto,
                        costCenter,
                        BookKeepingAccountSide.DEBIT);
        }
    }

    private void notifyProcessedReceivedInvoicesIds(List<ExportReceivedInvoiceSummary> invoiceSummaries) {
        // A set collapses repeated ids, so the callback receives each processed invoice once.
        Set<Long> ids = new HashSet<>();

        for (ExportReceivedInvoiceSummary invoiceSummary : invoiceSummaries) {
            ids.add(invoiceSummary.getId());
        }

        processedInvoicesCallback.processedInvoices(ids);
    }

    /**
     * Grouped daily POS income gets a time-based number; other invoices use their own number, or
     * the date when they have none.
     */
    @SuppressWarnings("Duplicates")
    private String getDocumentNumber(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser, boolean groupDailyPOSIncome) {

        Date documentTimestamp = invoiceSummary.getDocumentTimestamp();

        // Trace with grouping on and a non-VAT invoice: if separation is on and a purchaser is
        // present, the test is false and the invoice keeps its own number; if separation is off,
        // it is grouped whether or not it has a purchaser.
        if (groupDailyPOSIncome && !invoiceSummary.isVatInvoice() && (!separateInvoicesWithKnownPurchaser || !invoiceSummary.hasPurchaser()))
            return "I" + REVENUE_DATE_TIME_FORMAT.format(documentTimestamp);
        else {

            if (invoiceSummary.getNumber() == null)
                return DATE_FORMAT.format(documentTimestamp);
            else
                return String.valueOf(dataType.equals(ExportDataType.INVOICES) ?
                        invoiceSummary.getNumber().getFullNumber() : invoiceSummary.getNumber().getNumber());
        }
    }


    /**
     * Maps a tax percentage to the konto type of its base line and, where it has one, of its tax
     * line.
     */
    private enum VodTaxType {

        /**
         * Matches a null percentage. It must stay first, because for a null input getType would
         * otherwise call compareTo(null) on an earlier constant, and BigDecimal throws
         * NullPointerException for that.
         */
        NULL(null, KontoType.OPROSCENO, null),
        /**
         * Zero rate: the base line is marked NE_GRE_V_KNJIGO and there is no tax line.
         */
        ZERO(new BigDecimal(0), KontoType.NE_GRE_V_KNJIGO, null),
        LO(new BigDecimal(9.5), KontoType.OSNOVA_ZNIZANA_STOPNJA, KontoType.DDV_ZNIZANA_STOPNJA),
        HI(new BigDecimal(22.0), KontoType.OSNOVA_SPLOSNA_STOPNJA, KontoType.DDV_SPLOSNA_STOPNJA);

        private BigDecimal percentage;
        private KontoType baseKontoType, taxKontoType;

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
         * Scans in declaration order. A null percentage matches NULL; any other percentage matches
         * by compareTo, which ignores scale, so 22 and 22.00 both give HI. A rate not listed, such
         * as 5, returns null.
         */
        public static VodTaxType getType(BigDecimal taxPercentage) {
            for (VodTaxType taxType: VodTaxType.values()) {
                if (taxType.percentage == null) {
                    if (taxPercentage == null)
                        return taxType;
                } else if (taxType.percentage.compareTo(taxPercentage) == 0)
                    return taxType;
            }
            return null;
        }
    }

    /**
     * Each constant carries the text returned by getXmlValue and is passed to addKnjizba for each
     * line; this exporter uses ZNESEK_Z_DDV, NE_GRE_V_KNJIGO and the types held in VodTaxType.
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

        private String xmlValue;

        KontoType(String xmlValue) {
            this.xmlValue = xmlValue;
        }

        public String getXmlValue() {
            return xmlValue;
        }
    }
}
