/*
 * Builds an eSLOG 2.0 invoice as a DOM tree in the inherited document. All invoice data comes from
 * abstract getters that a subclass implements. process() adds a stylesheet instruction and the
 * Invoice root with its namespace declarations, then an M_INVOIC element. Into that element it
 * appends the header, dates, references, parties, currency, payment terms, lines, totals and tax
 * summaries, in that fixed order. Each private helper creates one segment's elements and fills
 * them from the getters, so the only shared state is the document and the bank-account flag. A
 * missing purchaser, party name, address, country, post or bank account stops the build with a
 * UserException.
 */
package si.quasara.blagajna.eslog;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.Post;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

public abstract class AbstractEslogInvoice extends MgXmlDocument {

    /**
     * When true, every party block (seller, buyer and delivery party) requires a bank account
     * whose bank and number are both set. When false, a null account is written as an empty
     * account number for seller and buyer.
     */
    protected boolean shouldValidateBankAccount = true;

    /**
     * Meant to run once on the document, because a second call would try to append another root
     * element, which DOM rejects. DOM keeps insertion order, so the order of the calls below is
     * the order of the segments in the output.
     */
    protected void process() {
        document.appendChild(document.createProcessingInstruction(
                "xml-stylesheet",  "type=\"text/xsl\" href=\"http://vizualiziraj.si/eInvoiceVizualization_2.0_24042020.xslt\""));

        Element invoice = document.createElement("Invoice");
        // Namespace declarations are set under the xmlns namespace URI so the DOM treats them as
        // declarations; schemaLocation below is a plain attribute with a prefixed name.
        invoice.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "urn:eslog:2.00");
        invoice.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        invoice.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xds", "http://uri.etsi.org/01903/v1.1.1#");
        invoice.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        invoice.setAttribute("xsi:schemaLocation", "urn:eslog:2.00 eSLOG20_INVOIC_v200.xsd");
        document.appendChild(invoice);

        Element racun = document.createElement("M_INVOIC");
        racun.setAttributeNS(null, "Id", "data");
        Attr idAttr = racun.
                getAttributeNode("Id");
        // Marking Id as an ID attribute lets DOM lookups such as getElementById("data") find this
        // element; an attribute merely named Id is not treated as an ID.
        racun.setIdAttributeNode(idAttr, true);
        invoice.appendChild(racun);

        racun.appendChild(getInvoiceHeaderCustomText());
        racun.appendChild(getInvoiceHeader());
        addDates(racun);
        racun.appendChild(getVersionData());
        racun.appendChild(getPdPurpose());
        addReferences(racun);
        addPartiesData(racun);
        racun.appendChild(getCurrencyInfo());
        racun.appendChild(getPaymentTerms());
        addLines(racun);
        addTotals(racun);
        addTaxSummaries(racun);
    }

    /**
     * Writes two references: the customer's order reference, with a fixed placeholder text when it
     * is null or empty, and a payment reference that always starts with SI.
     */
    private void addReferences(Element racun) {
        racun.appendChild(getReference("ON", StringUtils.isEmptyOrNull(getCustomerPurchaseOrderReference()) ?
                "Ni vpisana" : getCustomerPurchaseOrderReference()));
        // Without a payment reference the value is SI00 plus the invoice number, e.g. 42 gives
        // SI0042. Otherwise everything except digits, plus and minus is stripped from the
        // reference text, so "SI12 3456-78" becomes SI123456-78.
        racun.appendChild(getReference("PQ", "SI" + (getPaymentReference() == null ?
                "00" + getInvoiceNumber() :
                getPaymentReference().toString().replaceAll("[^\\d+-]", ""))));
    }

    /**
     * Wraps a qualifier and value in the G_SG1/S_RFF/C_C506 nesting for document-level references;
     * party references use G_SG3 in addPartyReferenceData instead.
     */
    private Element getReference(String type, String value) {
        Element reference = document.createElement("G_SG1");
        Node c_c506 = reference.appendChild(document.createElement("S_RFF"))
                .appendChild(document.createElement("C_C506"));
        addTextNode(c_c506, "D_1153", type);
        addTextNode(c_c506, "D_1154", value);
        return reference;
    }

    /**
     * Joins the document name, the full invoice number and the purchaser name with underscores. In
     * the number every non-digit (space and caret included) becomes an underscore. The purchaser
     * name loses its carons and has non-word characters replaced. Example: racun, R-15/7 and Mesto
     * d.o.o. give racun___15_7_Mesto_d_o_o_.
     */
    public String getFilenameBase() {
        String filename = getDocumentName() + "_" + getInvoiceFullNumber()
                .replaceAll("[ ^\\D]", "_") + "_"
                + StringUtils.removeCarons(getPurchaser().getName()).replaceAll("\\W", "_");
        // Cut from the end at 95 characters, so a long purchaser name may be shortened.
        if (filename.length() > 95) {
            return filename.substring(0, 95);
        }
        return filename;
    }

    /**
     * Subclasses may override this to change the leading part of getFilenameBase's result.
     */
    protected String getDocumentName() {
        return "racun";
    }

    /**
     * Six document totals are written in this order. Amount due, line total, gross and net come
     * straight from the subclass, while the discount and VAT totals are derived from them.
     */
    private void addTotals(Element racun) {
        racun.appendChild(getTotalSummary(TotalSummaryType.AMOUNT_DUE, getUnpaidAmount()));
        racun.appendChild(getTotalSummary(TotalSummaryType.LINES_TOTAL, getGrossTotalWithoutDiscounts()));
        racun.appendChild(getTotalSummary(TotalSummaryType.GROSS_TOTAL_WITH_ALL_DISCOUNTS, getGrossTotal()));
        racun.appendChild(getTotalSummary(TotalSummaryType.DISCOUNT_AMOUNT, getDiscountsTotal()));
        racun.appendChild(getTotalSummary(TotalSummaryType.NET_TOTAL_WITH_ALL_DISCOUNTS, getNetTotal()));
        racun.appendChild(getTotalSummary(TotalSummaryType.VAT_TOTAL, getVatTotal()));
    }

    /**
     * VAT is gross minus net, e.g. gross 122.00 and net 100.00 give 22.00.
     */
    private Money getVatTotal() {
        return getGrossTotal().subtract(getNetTotal());
    }

    /**
     * Discount is the gross total before discounts minus the gross total after them, e.g. 130.00 -
     * 122.00 = 8.00.
     */
    private Money getDiscountsTotal() {
        return getGrossTotalWithoutDiscounts().subtract(getGrossTotal());
    }

    /**
     * The seller block is built and appended before the purchaser is checked, so a missing
     * purchaser throws after the seller is already in the tree. Buyer and delivery party are both
     * filled from the purchaser's data and account.
     */
    private void addPartiesData(Element racun) {
        racun.appendChild(getPartyData(getVendor(), PartyType.SELLER, getVendor().getBankAccount()));
        EslogPartySummary purchaser = getPurchaser();
        if (purchaser == null) {
            throw new UserException(I18n.i18n("ESlogInvoice.PurchaserNotSet",
                    "Purchaser must be set. Invoice can not be created."));
        }
        racun.appendChild(getPartyData(purchaser, PartyType.BUYER, purchaser.getBankAccount()));
        racun.appendChild(getPartyData(purchaser, PartyType.DELIVERY_PARTY, purchaser.getBankAccount()));
    }

    /**
     * One G_SG52 per tax line, in the collection's iteration order, each with the rate, the net
     * base and the tax amount.
     */
    private void addTaxSummaries(Element racun) {
        for (TaxLine taxLine : getTaxLines()) {
            racun.appendChild(getElementWithTaxNode("G_SG52", "VAT", taxLine.getPercentage(), taxLine.getNetTotal().getAmount(),
                    taxLine.getTaxTotal().getAmount()));
        }
    }

    /**
     * Line numbers written to D_1082 start at 1 and follow list order. The product code segment is
     * skipped for a null or empty code, and the discount segment appears only for discounted
     * lines, so the children differ from line to line.
     */
    private void addLines(Element invoice) {
        List<EslogInvoiceLine> lines = getLines();
        for (int i = 0; i < lines.size(); i++) {
            EslogInvoiceLine line = lines.get(i);
            Node invoiceLine = invoice.appendChild(document.createElement("G_SG26"));
            invoiceLine.appendChild(document.createElement("S_LIN"))
                    .appendChild(document.createElement("D_1082"))
                    .setTextContent(String.valueOf(i + 1));
            if (!StringUtils.isEmptyOrNull(line.getProductCode())) {
                invoiceLine.appendChild(getLineCode(line));
            }
            invoiceLine.appendChild(getLineDescription(line));
            invoiceLine.appendChild(getLineQuantity(line));
            addLineTotals(line, invoiceLine);
            invoiceLine.appendChild(getPrice(line));
            invoiceLine.appendChild(getTaxes(line));
            if (line.isDiscounted()) {
                invoiceLine.appendChild(getDiscount(line));
            }
        }
    }

    private Element getDiscount(EslogInvoiceLine line) {
        // Callers must check isDiscounted first; the assert enforces this only when assertions are
        // enabled.
        assert line.isDiscounted();
        Element g_sg39 = document.createElement("G_SG39");
        g_sg39.appendChild(document.createElement("S_ALC"))
                .appendChild(document.createElement("D_5463"))
                .setTextContent("A");
        Element g_sg42 = document.createElement("G_SG42");
        g_sg42.appendChild(getMOA("509", line.getDiscountAmount().getAmount()));
        g_sg39.appendChild(g_sg42);
        return g_sg39;
    }

    private Element getLineCode(EslogInvoiceLine line) {
        Element s_pia = document.createElement("S_PIA");
        addTextNode(s_pia, "D_4347", "5");
        Node c_c212 = s_pia.appendChild(document.createElement("C_C212"));
        // The product code goes through addSplitNodes with a limit of 35 under D_7140 and is
        // followed by the fixed D_7143 value.
        addSplitNodes(c_c212, line.getProductCode(), 35, "D_7140");
        addTextNode(c_c212, "D_7143", "SA");
        return s_pia;
    }

    private Element getLineDescription(EslogInvoiceLine line) {
        Element s_imd = document.createElement("S_IMD");
        addTextNode(s_imd, "D_7077", "F");
        Node c_c273 = s_imd.appendChild(document.createElement("C_C273"));
        // The product name gets a much larger limit than codes or party names: 256 under D_7008.
        addSplitNodes(c_c273, line.getProductName(), 256, "D_7008");
        return s_imd;
    }

    private Element getLineQuantity(EslogInvoiceLine line) {
        Element s_qty = document.createElement("S_QTY");
        Node c_c186 = s_qty.appendChild(document.createElement("C_C186"));
        addTextNode(c_c186, "D_6063", QuantityType.QUANTITY_AS_PER_INVOICE.getXmlValue());
        addTextNode(c_c186, "D_6060", toXmlValue(line.getAmount()));
        // The unit code is obtained by mapping the line's metric through MetricType.getType.
        addTextNode(c_c186, "D_6411", MetricType.getType(line.getMetric()).getXmlValue());
        return s_qty;
    }

    /**
     * Two line totals: the net amount before discounts and the gross amount after them.
     */
    private void addLineTotals(EslogInvoiceLine line, Node invoiceLine) {
        invoiceLine.appendChild(getSG27(LineTotalType.LINE_ITEM_AMOUNT_WITHOUT_DISCOUNTS, line.getNetTotalWithoutDiscounts()));
        invoiceLine.appendChild(getSG27(LineTotalType.LINE_INVOICE_TOTAL, line.getGrossTotalWithDiscounts()));
    }

    private Element getPrice(EslogInvoiceLine line) {
        return getSG29(LineAmountType.GROSS_AMOUNT, line.getNetUnitPrice());
    }

    /**
     * The tax base here is the line's net total after discounts.
     */
    private Element getTaxes(EslogInvoiceLine line) {
        return getElementWithTaxNode("G_SG34", LineTaxType.VAT.getXmlValue(), line.getTaxPercentage(), line.getNetTotalWithDiscounts().getAmount(),
                line.getTaxTotal().getAmount());
    }

    /**
     * Shared by per-line taxes (G_SG34) and document tax summaries (G_SG52). Only the wrapper
     * name, tax type and numbers differ; the other S_TAX fields are fixed. The base amount is
     * written before the tax amount.
     */
    private Element getElementWithTaxNode(String elementName,String taxType, BigDecimal taxPercentage,
                                       BigDecimal baseAmount, BigDecimal taxAmount) {
        Element element = document.createElement(elementName);
        Node s_tax = element.appendChild(document.createElement("S_TAX"));
        addTextNode(s_tax, "D_5283", "7");
        s_tax.appendChild(document.createElement("C_C241"))
                .appendChild(document.createElement("D_5153"))
                .setTextContent(taxType);
        s_tax.appendChild(document.createElement("C_C243"))
                .appendChild(document.createElement("D_5278"))
                .setTextContent(toXmlValue(taxPercentage));
        addTextNode(s_tax, "D_5305", "S");
        element.appendChild(getMOA(LineTaxAmountType.TAX_BASE.getXmlValue(), baseAmount));
        element.appendChild(getMOA(LineTaxAmountType.TAX_AMOUNT.getXmlValue(), taxAmount));
        return element;
    }

    private Element getMOA(String type, BigDecimal value) {
        Element s_moa = document.createElement("S_MOA");
        Node c_c516 = s_moa.appendChild(document.createElement("C_C516"));
        addTextNode(c_c516, "D_5025", type);
        // Amounts are formatted with the inherited toXmlValue.
        addTextNode(c_c516, "D_5004", toXmlValue(value));
        return s_moa;
    }

    private Element getSG27(LineTotalType type, Money amount) {
        Element g_sg27 = document.createElement("G_SG27");
        g_sg27.appendChild(getMOA(type.getXmlValue(), amount.getAmount()));
        return g_sg27;
    }

    private Element getSG29(LineAmountType type, BigDecimal amount) {
        Element g_sg29 = document.createElement("G_SG29");
        Node c_c509 = g_sg29.appendChild(document.createElement("S_PRI"))
                .appendChild(document.createElement("C_C509"));
        addTextNode(c_c509, "D_5125", type.getXmlValue());
        addTextNode(c_c509, "D_5118", toXmlValue(amount));
        return g_sg29;
    }

    private Element getTotalSummary(TotalSummaryType type, Money amount) {
        Element g_sg50 = document.createElement("G_SG50");
        g_sg50.appendChild(getMOA(type.getXmlValue(), amount.getAmount()));
        return g_sg50;
    }

    private Element getPaymentTerms() {
        Element paymentTerms = document.createElement("G_SG8");
        paymentTerms.appendChild(document.createElement("S_PAT"))
                .appendChild(document.createElement("D_4279"))
                .setTextContent(PaymentTerm.BASIC.getXmlValue());
        // The term type is fixed; only the due date from getPaymentDueDate varies.
        paymentTerms.appendChild(getDTM(PaymentDateType.TERMS_NET_DUE_DATE.getXmlValue(), getPaymentDueDate()));
        return paymentTerms;
    }

    private Element getDTM(String type, Date date) {
        Element dtm = document.createElement("S_DTM");
        Node c_c507 = dtm.appendChild(document.createElement("C_C507"));
        addTextNode(c_c507, "D_2005", type);
        // Dates are formatted with the inherited DATE_FORMAT.
        addTextNode(c_c507, "D_2380", DATE_FORMAT.format(date));
        return dtm;
    }

    private void addDates(Element racun) {
        racun.appendChild(getDTM(DateType.DOCUMENT_DATE.getXmlValue(), getDocumentTimestamp()));
        racun.appendChild(getDTM(DateType.DELIVERY_DATE.getXmlValue(), getDispatchDate()));
    }

    private Element getCurrencyInfo() {
        Element currencyInfo = document.createElement("G_SG7");
        Node c_c504 = currencyInfo.appendChild(document.createElement("S_CUX"))
                .appendChild(document.createElement("C_C504"));
        addTextNode(c_c504, "D_6347", "2");
        // The currency code is taken from the gross total, and this is the only currency the
        // document declares.
        addTextNode(c_c504, "D_6345", getGrossTotal().getCurrency().getCode());
        return currencyInfo;
    }

    /**
     * Converts a generic party summary for subclasses. The name and VAT number come from the
     * summary, the address and registration number from its party, and the account from
     * getBankAccount.
     */
    public static EslogPartySummary getEslogPartySummary(PartySummary partySummary) {
        Party party = partySummary.getParty();
        return new EslogPartySummary(partySummary.getName(), party.getMainGeographicAddress(),
                getBankAccount(party), partySummary.getVatNumber(), party.getRegistrationNumber());
    }

    @Nullable
    static BankAccount getBankAccount(Party party) {
        Set<BankAccount> bankAccounts = party.getBankAccounts();
        return !bankAccounts.isEmpty() ?
                bankAccounts.iterator().next() : null;
    }

    /**
     * Builds one G_SG2 party block. Every type gets name and address, seller and buyer also get an
     * account element and reference numbers, and only the seller gets the contact group. The
     * bank-account check runs for every type, the delivery party included.
     */
    private Element getPartyData(EslogPartySummary partySummary, PartyType type, BankAccount bankAccount) {
        Element podatkiPodjetja = document.createElement("G_SG2");
        Node nazivNaslovPodjetja = podatkiPodjetja.appendChild(document.createElement("S_NAD"));
        addTextNode(nazivNaslovPodjetja, "D_3035", type.getXmlValue());
        // Carons are removed before the emptiness check, so the check applies to the converted
        // name.
        String vendorName = StringUtils.removeCarons(partySummary.getName());
        validateParty(vendorName);
        Node nazivPartnerja =  nazivNaslovPodjetja.appendChild(document.createElement("C_C080"));
        addSplitNodes(nazivPartnerja, vendorName, 70, "D_3036");
        addGeographicAddress(nazivNaslovPodjetja, partySummary);

        // The block is not yet attached to the document, so throwing here adds nothing partial to
        // the tree even though name and address were already written.
        if (shouldValidateBankAccount && (bankAccount == null || bankAccount.getBank() == null ||
                bankAccount.getNumber() == null)) {
            throw new UserException(I18n.i18n("ESlogInvoice.BankAccountNotSet",
                    "Bank account for {0} not set.", partySummary.getName()));
        }

        if (type.equals(PartyType.SELLER) || type.equals(PartyType.BUYER)) {
            Node financniPodatkiPodjetja =  podatkiPodjetja.appendChild(document.createElement("S_FII"));
            // Seller and buyer get different qualifiers. When validation is off and the account is
            // null, an empty number is written.
            addTextNode(financniPodatkiPodjetja, "D_3035", type.equals(PartyType.SELLER)? "RB" : "BB");
            Node bancniRacun = financniPodatkiPodjetja.appendChild(document.createElement("C_C078"));
            addTextNode(bancniRacun, "D_3194", bankAccount == null ? "" :
                    StringUtils.trunc(formatIban(bankAccount.getNumber()), 35));
        }

        if (type.equals(PartyType.SELLER) || type.equals(PartyType.BUYER)) {
            // The VAT number is written twice, as the tax number and as the VAT number, when the
            // party has one (a buyer may not). Each value is cut to 35 characters.
            if (!StringUtils.isEmptyOrNull(partySummary.getVatNumber())) {
                addPartyReferenceData(podatkiPodjetja, PartyDataType.TAX_NUMBER, partySummary.getVatNumber());
                addPartyReferenceData(podatkiPodjetja, PartyDataType.VAT_NUMBER, partySummary.getVatNumber());
            }
            // The legal entity identifier comes after the tax and VAT numbers and is added only
            // when a registration number exists.
            if (!StringUtils.isEmptyOrNull(partySummary.getRegistrationNumber())) {
                addPartyReferenceData(podatkiPodjetja, PartyDataType.LEGAL_ENTITY_IDENTIFIER,
                        partySummary.getRegistrationNumber());
            }
        }

        if (type.equals(PartyType.SELLER)) {
            Node informationContact =  podatkiPodjetja.appendChild(document.createElement("G_SG5"));
            Node informationContactType =  informationContact.appendChild(document.createElement("S_CTA"));
            addTextNode(informationContactType, "D_3139", "IC");
            Node comunication =  informationContact.appendChild(document.createElement("S_COM"));
            Node comunicationData =  comunication.appendChild(document.createElement("C_C076"));
            // The seller's contact communication value is its VAT number, paired with a fixed
            // channel code.
            addTextNode(comunicationData, "D_3148", partySummary.getVatNumber());
            addTextNode(comunicationData, "D_3155", "9949");
        }

        return podatkiPodjetja;
    }

    private void addGeographicAddress(Node nazivNaslovPodjetja, EslogPartySummary partySummary) {
        // Validation runs first, so the reads below can dereference the address and post without
        // null checks.
        validateGeographicAddress(partySummary);
        GeographicAddressFields geographicAddress = partySummary.getGeographicAddress().getFields();
        Node ulica =  nazivNaslovPodjetja.appendChild(document.createElement("C_C059"));
        // The address line and the additional line both go into the same C_C059 element under
        // D_3042, each with a limit of 35.
        addSplitNodes(ulica, StringUtils.removeCarons(geographicAddress.getAddressLine()), 35, "D_3042", "D_3042");
        addSplitNodes(ulica, geographicAddress.getAdditionalAddressLine(), 35, "D_3042");
        // City is cut to 35 characters, zip code to 17 and country code to 3.
        addTextNode(nazivNaslovPodjetja, "D_3164", StringUtils.trunc(geographicAddress.getPost().getCity(), 35));
        Country country = geographicAddress.getCountry();
        addTextNode(nazivNaslovPodjetja, "D_3251", StringUtils.trunc(geographicAddress.getPost().getZipCode(), 17));
        addTextNode(nazivNaslovPodjetja, "D_3207", StringUtils.trunc(country == null ? "" :
                country.getCode(), 3));
    }

    private void validateParty(String vendorName) {
        // The name passed in has already had its carons removed by getPartyData.
        if (vendorName.isEmpty()) {
            throw new UserException(I18n.i18n("ESlogInvoice.PartyNameEmpty",
                    "Party's name is empty. Invoice can not be created."));
        }
    }

    /**
     * Checks the address line, then the country, then the post, and throws on the first missing
     * one with the party name in the message.
     */
    private void validateGeographicAddress(EslogPartySummary partySummary) {
        GeographicAddress geographicAddress = partySummary.getGeographicAddress();
        if (geographicAddress == null || geographicAddress.getAddressLine() == null ||
                geographicAddress.getAddressLine().isEmpty()) {
            throw new UserException(I18n.i18n("ESlogInvoice.PartyAddressLineNotSet",
                    "Address for {0} is not set.", partySummary.getName()));
        }
        if (geographicAddress.getCountry() == null) {
            throw new UserException(I18n.i18n("ESlogInvoice.PartyAddressCountryNotSet",
                    "Country for {0} is not set.", partySummary.getName()));
        }
        if (geographicAddress.getFields().getPost() == null) {
            throw new UserException(I18n.i18n("ESlogInvoice.PartyAddressPostNotSet",
                    "Post for {0} is not set.", partySummary.getName()));
        }
    }

    private void addPartyReferenceData(Node financniPodatkiPodjetja, PartyDataType type, String value) {
        Node referencniPodatkiPodjetja =  financniPodatkiPodjetja.appendChild(document.createElement("G_SG3"));
        Node c_c506 = referencniPodatkiPodjetja.appendChild(document.createElement("S_RFF"))
                .appendChild(document.createElement("C_C506"));
        addTextNode(c_c506, "D_1153", type.getXmlValue());
        // Every reference value is truncated to 35 characters before it is written.
        addTextNode(c_c506, "D_1154", StringUtils.trunc(value, 35));
    }

    /**
     * The header carries the document type code from getDocumentType and the full invoice number.
     */
    private Element getInvoiceHeader() {
        Element invoiceHeader = document.createElement("S_BGM");
        invoiceHeader.appendChild(document.createElement("C_C002"))
                .appendChild(document.createElement("D_1001"))
                .setTextContent(getDocumentType().getXmlValue());
        invoiceHeader.appendChild(document.createElement("C_C106"))
                .appendChild(document.createElement("D_1004"))
                .setTextContent(getInvoiceFullNumber());
        return invoiceHeader;
    }

    private Element getVersionData() {
        Element versionData = document.createElement("S_FTX");
        addTextNode(versionData, "D_4451", "DOC");
        versionData.appendChild(document.createElement("C_C107"))
                .appendChild(document.createElement("D_4441")).setTextContent("P1");
        versionData.appendChild(document.createElement("C_C108"))
                .appendChild(document.createElement("D_4440")).setTextContent("urn:cen.eu:en16931:2017");
        return versionData;
    }

    private Element getPdPurpose() {
        Element pdPurposeData = document.createElement("S_FTX");
        addTextNode(pdPurposeData, "D_4451", "ALQ");
        pdPurposeData.appendChild(document.createElement("C_C108"))
                .appendChild(document.createElement("D_4440")).setTextContent("IVPT");
        return pdPurposeData;
    }

    /**
     * The message header repeats the full invoice number, followed by a fixed set of message type
     * identifiers.
     */
    private Element getInvoiceHeaderCustomText() {
        Element invoiceHeaderCustomText = document.createElement("S_UNH");
        addTextNode(invoiceHeaderCustomText, "D_0062", getInvoiceFullNumber());
        Node c_s009 = invoiceHeaderCustomText.appendChild(document.createElement("C_S009"));
        c_s009.appendChild(document.createElement("D_0065")).setTextContent("INVOIC");
        c_s009.appendChild(document.createElement("D_0052")).setTextContent("D");
        c_s009.appendChild(document.createElement("D_0054")).setTextContent("01B");
        c_s009.appendChild(document.createElement("D_0051")).setTextContent("UN");
        return invoiceHeaderCustomText;
    }

    private String getNazivLokacije() {
        GeographicAddressFields geographicAddress = getVendorsMainGeographicAddress().getFields();
        if (geographicAddress == null) {
            return "-";
        }
        Post post = geographicAddress.getPost();
        if (post == null) {
            return "-";
        }
        return post.getCity();
    }

    /**
     * process() reads getGrossTotal, getNetTotal, getGrossTotalWithoutDiscounts and getVendor more
     * than once, so implementations returning different values per call would make the written
     * figures disagree.
     */
    protected abstract GeographicAddress getVendorsMainGeographicAddress();
    protected abstract List<EslogInvoiceLine> getLines();
    protected abstract Collection<TaxLine> getTaxLines();

    protected abstract Long getInvoiceNumber();

    protected abstract String getInvoiceFullNumber();

    protected abstract String getCustomerPurchaseOrderReference();

    protected abstract EslogDocumentType getDocumentType();

    protected abstract Money getGrossTotal();

    protected abstract Money getNetTotal();

    protected abstract Money getGrossTotalWithoutDiscounts();

    protected abstract Money getUnpaidAmount();

    /**
     * addPartiesData rejects a null purchaser with a UserException, and getFilenameBase reads the
     * purchaser's name.
     */
    protected abstract EslogPartySummary getPurchaser();

    protected abstract EslogPartySummary getVendor();

    protected abstract PaymentReference getPaymentReference();

    protected abstract Date getPaymentDueDate();

    protected abstract Date getDispatchDate();

    protected abstract Date getDocumentTimestamp();
}
