/*
 * Builds an eSLOG 1.6 simple-invoice XML tree in the inherited DOM document. process() creates the
 * IzdaniRacunEnostavni root and one Racun element. It then appends header text, party blocks,
 * header, currency, location, dates, payment terms, tax summaries, totals, the reference document
 * and the lines, in that fixed order. Subclasses supply every invoice value through the abstract
 * getters at the end. The private builders only read those values and create elements through the
 * shared document field and the inherited addTextNode, addSplitNodes and toXmlValue helpers. A
 * missing purchaser, party name, address or country stops the build with a UserException, and so
 * does a missing bank account unless shouldValidateBankAccount is false.
 */
package si.quasara.blagajna.eslog;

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
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;

/**
 * Call process() once per document: it appends a new root element, and DOM rejects a second root
 * on the same document.
 */
public abstract class AbstractEslogInvoice extends MgXmlDocument {

    /**
     * When true, getPartyData throws for a party whose bank account, bank or account identifier is
     * missing. When false, the missing parts are written as empty StevilkaBancnegaRacuna and
     * NazivBanke1 texts; subclasses can clear it before process() runs.
     */
    protected boolean shouldValidateBankAccount = true;

    /**
     * Children of Racun appear in the order these calls run, so moving a call reorders the output.
     * A UserException thrown midway leaves the elements appended so far in the document.
     */
    protected void process() {
        Element izdaniRacunEnostavni = document.createElement("IzdaniRacunEnostavni");
        // Declares the XML Signature (ds), ETSI (xds) and XML Schema instance prefixes on the
        // root; DOM requires xmlns declarations to be set with setAttributeNS under the xmlns
        // namespace URI.
        izdaniRacunEnostavni.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        izdaniRacunEnostavni.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xds", "http://uri.etsi.org/01903/v1.1.1#");
        izdaniRacunEnostavni.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        // Set by its qualified name with plain setAttribute; the xsi prefix it uses is declared
        // just above, and the element names created below carry no namespace, in line with a
        // no-namespace schema location.
        izdaniRacunEnostavni.setAttribute("xsi:noNamespaceSchemaLocation","http://www.gzs.si/e-poslovanje/sheme/eSLOG_1-6_EnostavniRacun.xsd");
        document.appendChild(izdaniRacunEnostavni);

        Element racun = document.createElement("Racun");
        racun.setAttributeNS(null,"Id", "data");
        // Registering Id as an ID attribute lets getElementById("data") and same-document
        // references such as "#data" find this element; setting the attribute alone does not make
        // it an ID in DOM.
        Attr idAttr = racun.getAttributeNode("Id");
        racun.setIdAttributeNode(idAttr, true);
        izdaniRacunEnostavni.appendChild(racun);

        racun.appendChild(getVersionData());
        racun.appendChild(getInvoiceHeaderCustomText());
        addPartiesData(racun);
        racun.appendChild(getInvoiceHeader());
        racun.appendChild(getCurrencyInfo());
        racun.appendChild(getLocations());
        addDates(racun);
        racun.appendChild(getPaymentTerms());
        addTaxSummaries(racun);
        addTotals(racun);
        addReferenceDocument(racun);
        addLines(racun);
    }

    /**
     * Always writes exactly one ReferencniDokumenti of kind ON. It carries the customer's purchase
     * order number, or a fixed placeholder text when that reference is null or empty.
     */
    private void addReferenceDocument(Element racun) {
        String customerPurchaseOrderReference
                = getCustomerPurchaseOrderReference();
        Element referencniDokumenti = document.createElement("ReferencniDokumenti");
        referencniDokumenti.setAttribute("VrstaDokumenta", "ON");
        addTextNode(referencniDokumenti, "StevilkaDokumenta", StringUtils.isEmptyOrNull(customerPurchaseOrderReference) ? "Ni vpisana" : customerPurchaseOrderReference);
        racun.appendChild(referencniDokumenti);
    }

    /**
     * Builds a file name from the full invoice number and the purchaser name. In the number, the
     * character class matches spaces, carets and every non-digit, so only digits survive: "R 15/4"
     * becomes "__15_4". In the name, carons are removed and each non-word character becomes an
     * underscore, so "Foo d.o.o." gives "Foo_d_o_o_". The whole name is then cut to its first 95
     * characters.
     */
    public String getFilenameBase() {
        String filename = "racun_" + getInvoiceFullNumber().replaceAll("[ ^\\D]", "_") + "_" + StringUtils.removeCarons(getPurchaser().getName()).replaceAll("\\W", "_");
        if (filename.length() > 95) return filename.substring(0, 95);
        else return filename;
    }

    /**
     * Writes six PovzetekZneskovRacuna blocks in this order. Only the amount due carries the
     * StevilkaSklica payment number, and the discount and VAT totals are derived from the subclass
     * totals by the two methods below.
     */
    private void addTotals(Element racun) {
        racun.appendChild(getTotalSummary(TotalSummaryType.AMOUNT_DUE, getUnpaidAmount(), true));
        racun.appendChild(getTotalSummary(TotalSummaryType.LINES_TOTAL, getGrossTotalWithoutDiscounts(), false));
        racun.appendChild(getTotalSummary(TotalSummaryType.GROSS_TOTAL_WITH_ALL_DISCOUNTS, getGrossTotal(), false));
        racun.appendChild(getTotalSummary(TotalSummaryType.DISCOUNT_AMOUNT_DUE, getDiscountsTotal(), false));
        racun.appendChild(getTotalSummary(TotalSummaryType.NET_TOTAL_WITH_ALL_DISCOUNTS, getNetTotal(), false));
        racun.appendChild(getTotalSummary(TotalSummaryType.VAT_TOTAL, getVatTotal(), false));
    }

    /**
     * VAT is gross minus net, e.g. gross 122.00 and net 100.00 give 22.00.
     */
    private Money getVatTotal() {
        return getGrossTotal().subtract(getNetTotal());
    }

    /**
     * The discount is the gross total before discounts minus the gross total after them, e.g.
     * 150.00 - 120.00 = 30.00.
     */
    private Money getDiscountsTotal() {
        return getGrossTotalWithoutDiscounts().subtract(getGrossTotal());
    }

    /**
     * The vendor is written first and is not null-checked, while the purchaser check runs after
     * the vendor element is already appended. The same purchaser data is emitted twice, once as
     * buyer and once as invoice receiver.
     */
    private void addPartiesData(Element racun) {
        racun.appendChild(getPartyData(getVendor(), PartyType.ISSUER_OF_INVOICE, getVendor().getBankAccountNumber()));
        EslogPartySummary purchaser = getPurchaser();
        if (purchaser == null)
            throw new UserException(I18n.i18n("ESlogInvoice.PurchaserNotSet","Purchaser must be set. Invoice can not be created."));
        racun.appendChild(getPartyData(purchaser, PartyType.BUYER, purchaser.getBankAccountNumber()));
        racun.appendChild(getPartyData(purchaser, PartyType.RECEIVER_OF_INVOICE, purchaser.getBankAccountNumber()));
    }

    /**
     * Writes one PovzetekDavkovRacuna per tax line, in the collection's iteration order, each with
     * the rate, the net base and the tax amount. An empty collection writes no tax summary at all.
     */
    private void addTaxSummaries(Element racun) {
        for (TaxLine taxLine : getTaxLines()) {
            Element povzetekDavkovRacuna = document.createElement("PovzetekDavkovRacuna");
            Node davkiRacuna = povzetekDavkovRacuna.appendChild(document.createElement("DavkiRacuna"));
            addTextNode(davkiRacuna, "VrstaDavka", "VAT");
            addTextNode(davkiRacuna, "OdstotekDavka", toXmlValue(taxLine.getPercentage()));
            povzetekDavkovRacuna.appendChild(getTaxAmount(TaxAmountType.TAX_BASE, taxLine.getNetTotal()));
            povzetekDavkovRacuna.appendChild(getTaxAmount(TaxAmountType.TAX_AMOUNT, taxLine.getTaxTotal()));
            racun.appendChild(povzetekDavkovRacuna);
        }
    }

    /**
     * Document-level tax amount inside PovzetekDavkovRacuna; the LineTaxAmountType overload builds
     * the line-level form, and Java picks between them by the enum type passed.
     */
    private Element getTaxAmount(TaxAmountType type, Money amount) {
        Element zneskiDavkov = document.createElement("ZneskiDavkov");
        addTextNode(zneskiDavkov, "VrstaZneskaDavka", type.getXmlValue());
        addTextNode(zneskiDavkov, "ZnesekDavka", toXmlValue(amount.getAmount()));
        return zneskiDavkov;
    }

    /**
     * Each invoice line gets its own PostavkeRacuna wrapper, numbered from 1 in list order, so the
     * order of getLines() fixes StevilkaVrstice. The children follow: an optional product code,
     * then the description, quantity, two amounts, price and taxes, and a discount percentage for
     * discounted lines only.
     */
    private void addLines(Element racun) {
        List<EslogInvoiceLine> lines = getLines();
        for (int i = 0; i < lines.size(); i++) {
            EslogInvoiceLine line = lines.get(i);
            Node postavkeRacuna = racun.appendChild(document.createElement("PostavkeRacuna"));
            Node postavka = postavkeRacuna.appendChild(document.createElement("Postavka"));
            addTextNode(postavka, "StevilkaVrstice", String.valueOf(i + 1));
            addProductCode(line, postavkeRacuna);
            postavkeRacuna.appendChild(getLineDescription(line));
            postavkeRacuna.appendChild(getLineQuantity(line));
            addLineTotals(line, postavkeRacuna);
            postavkeRacuna.appendChild(getPrice(line));
            postavkeRacuna.appendChild(getTaxes(line));
            if (line.isDiscounted())
                postavkeRacuna.appendChild(getDiscount(line));
        }
    }

    /**
     * The assert is checked only when assertions are enabled; addLines calls this only for
     * discounted lines, and getDiscount() is used without a null check. The percentage is the only
     * value that depends on the line; the other three texts are fixed.
     */
    private Element getDiscount(EslogInvoiceLine line) {
        assert line.isDiscounted();
        Element odstotkiPostavk = document.createElement("OdstotkiPostavk");
        addTextNode(odstotkiPostavk, "Identifikator", "A");
        addTextNode(odstotkiPostavk, "VrstaOdstotkaPostavke", "1");
        addTextNode(odstotkiPostavk, "OdstotekPostavke", toXmlValue(line.getDiscount().getPercentage()));
        addTextNode(odstotkiPostavk, "VrstaZneskaOdstotka", "204");
        return odstotkiPostavk;
    }

    /**
     * Skipped when the product code is null or empty, so lines without a code have no
     * DodatnaIdentifikacijaArtikla element.
     */
    private void addProductCode(EslogInvoiceLine line, Node parent) {
        if (line.getProductCode() != null && !line.getProductCode().isEmpty()) {
            Element dodatnaIdentifikacijaArtikla = document.createElement("DodatnaIdentifikacijaArtikla");
            addTextNode(dodatnaIdentifikacijaArtikla, "VrstaPodatkaArtikla", "5");
            addTextNode(dodatnaIdentifikacijaArtikla, "StevilkaArtiklaDodatna", line.getProductCode());
            parent.appendChild(dodatnaIdentifikacijaArtikla);
        }
    }

    /**
     * The product name goes to addSplitNodes with 35 as its length argument and two target element
     * names, OpisArtikla1 and OpisArtikla2.
     */
    private Element getLineDescription(EslogInvoiceLine line) {
        Element opisArtiklov = document.createElement("OpisiArtiklov");
        addTextNode(opisArtiklov, "KodaOpisaArtikla", ProductDescriptionType.FREE.getXmlValue());
        Node opisArtikla = opisArtiklov.appendChild(document.createElement("OpisArtikla"));
        addSplitNodes(opisArtikla, line.getProductName(), 35, "OpisArtikla1", "OpisArtikla2");
        return opisArtiklov;
    }

    /**
     * MetricType.getType maps the line's metric to the unit code written in EnotaMere.
     */
    private Element getLineQuantity(EslogInvoiceLine line) {
        Element kolicinaArtiklov = document.createElement("KolicinaArtikla");
        addTextNode(kolicinaArtiklov, "VrstaKolicine", QuantityType.QUANTITY_AS_PER_INVOICE.getXmlValue());
        addTextNode(kolicinaArtiklov, "Kolicina", toXmlValue(line.getAmount()));
        addTextNode(kolicinaArtiklov, "EnotaMere", MetricType.getType(line.getMetric()).getXmlValue());
        return kolicinaArtiklov;
    }

    /**
     * Writes only two line amount kinds: the net total before discounts and the gross total after
     * them.
     */
    private void addLineTotals(EslogInvoiceLine line, Node parent) {
        parent.appendChild(getZnesekPostavke(LineAmountType.LINE_ITEM_AMOUNT_WITHOUT_DISCOUNTS, line.getNetTotalWithoutDiscounts()));
        parent.appendChild(getZnesekPostavke(LineAmountType.LINE_INVOICE_TOTAL, line.getGrossTotalWithDiscounts()));
    }

    /**
     * Only the net unit price is written per line.
     */
    private Element getPrice(EslogInvoiceLine line) {
        Element cenaPostavke = document.createElement("CenaPostavke");
        addTextNode(cenaPostavke, "Cena", toXmlValue(line.getNetUnitPrice()));
        return cenaPostavke;
    }

    /**
     * The tax base here is the net total after discounts, unlike the line amount in addLineTotals,
     * which is before discounts.
     */
    private Element getTaxes(EslogInvoiceLine line) {
        Element davkiPostavke = document.createElement("DavkiPostavke");
        Node davkiNaPostavki = davkiPostavke.appendChild(document.createElement("DavkiNaPostavki"));
        addTextNode(davkiNaPostavki, "VrstaDavkaPostavke", LineTaxType.VAT.getXmlValue());
        addTextNode(davkiNaPostavki, "OdstotekDavkaPostavke", toXmlValue(line.getTaxPercentage()));
        davkiPostavke.appendChild(getTaxAmount(LineTaxAmountType.TAX_BASE, line.getNetTotalWithDiscounts()));
        davkiPostavke.appendChild(getTaxAmount(LineTaxAmountType.TAX_AMOUNT, line.getTaxTotal()));
        return davkiPostavke;
    }

    /**
     * Line-level counterpart of the TaxAmountType overload, using the ZneskiDavkovPostavke and
     * Znesek element names instead.
     */
    private Node getTaxAmount(LineTaxAmountType type, Money amount) {
        Element zneskiDavkovPostavke = document.createElement("ZneskiDavkovPostavke");
        addTextNode(zneskiDavkovPostavke, "VrstaZneskaDavkaPostavke", type.getXmlValue());
        addTextNode(zneskiDavkovPostavke, "Znesek", toXmlValue(amount.getAmount()));
        return zneskiDavkovPostavke;
    }

    private Element getZnesekPostavke(LineAmountType type, Money amount) {
        Element zneskiPostavke = document.createElement("ZneskiPostavke");
        addTextNode(zneskiPostavke, "VrstaZneskaPostavke", type.getXmlValue());
        addTextNode(zneskiPostavke, "ZnesekPostavke", toXmlValue(amount.getAmount()));
        return zneskiPostavke;
    }

    /**
     * Every summary gets a SklicZaPlacilo with its reference kind, but StevilkaSklica is added
     * only when includePaymentReference is true. Without a PaymentReference the number is "SI00"
     * plus the invoice number, so invoice 42 gives "SI0042". Otherwise every character of the
     * reference's string form except digits, '+' and '-' is removed, and "SI" is put in front.
     */
    private Element getTotalSummary(TotalSummaryType type, Money amount, boolean includePaymentReference) {
        Element povzetekZneskovRacuna = document.createElement("PovzetekZneskovRacuna");
        Node zneskiRacuna = povzetekZneskovRacuna.appendChild(document.createElement("ZneskiRacuna"));
        addTextNode(zneskiRacuna, "VrstaZneska", type.getXmlValue());
        addTextNode(zneskiRacuna, "ZnesekRacuna", toXmlValue(amount.getAmount()));
        Node sklicZaPlacilo = povzetekZneskovRacuna.appendChild(document.createElement("SklicZaPlacilo"));
        addTextNode(sklicZaPlacilo, "SklicPlacila", PaymentReferenceType.PAYMENT_REFERENCE.getXmlValue());
        if (includePaymentReference) {
            PaymentReference paymentReference = getPaymentReference();
            addTextNode(sklicZaPlacilo, "StevilkaSklica", "SI" + (paymentReference == null ? "00" + getInvoiceNumber() : paymentReference.toString().replaceAll("[^\\d+-]","")));
        }
        return povzetekZneskovRacuna;
    }

    /**
     * Writes a single fixed-term payment block whose only date is the net due date from
     * getPaymentDueDate(), formatted with the inherited DATE_TIME_FORMAT.
     */
    private Element getPaymentTerms() {
        Element placilniPogoji = document.createElement("PlacilniPogoji");
        Node podatkiORokih = placilniPogoji.appendChild(document.createElement("PodatkiORokih"));
        podatkiORokih.appendChild(document.createElement("VrstaPogoja")).setTextContent(PaymentTerm.FIXED.getXmlValue());
        Node placilniRoki = placilniPogoji.appendChild(document.createElement("PlacilniRoki"));
        addTextNode(placilniRoki, "VrstaDatumaPlacilnegaRoka", PaymentDateType.TERMS_NET_DUE_DATE.getXmlValue());
        addTextNode(placilniRoki, "Datum", DATE_TIME_FORMAT.format(getPaymentDueDate()));
        return placilniPogoji;
    }

    /**
     * The document date comes first, then the delivery date; each becomes its own DatumiRacuna
     * element.
     */
    private void addDates(Element racun) {
        addDate(racun, DateType.DOCUMENT_DATE, getDocumentTimestamp());
        addDate(racun, DateType.DELIVERY_DATE, getDispatchDate());
    }

    private void addDate(Element parent, DateType type, Date date) {
        Element datumiRacuna = document.createElement("DatumiRacuna");
        addTextNode(datumiRacuna, "VrstaDatuma", type.getXmlValue());
        addTextNode(datumiRacuna, "DatumRacuna", DATE_TIME_FORMAT.format(date));
        parent.appendChild(datumiRacuna);
    }

    /**
     * The location name is the vendor's city, or "-" when no address fields or post are set.
     */
    private Element getLocations() {
        Element lokacije = document.createElement("Lokacije");
        addTextNode(lokacije, "VrstaLokacije", LocationType.DOCUMENT_ISSUE_LOCATION.getXmlValue());
        addTextNode(lokacije, "NazivLokacije", getNazivLokacije());
        return lokacije;
    }

    /**
     * The currency code is read from getGrossTotal() only, and the currency kind is the fixed text
     * "2".
     */
    private Element getCurrencyInfo() {
        Element valuta = document.createElement("Valuta");
        addTextNode(valuta, "VrstaValuteRacuna", "2");
        addTextNode(valuta, "KodaValute", getGrossTotal().getCurrency().getCode());
        return valuta;
    }

    /**
     * Converts a PartySummary into the summary used for vendor or purchaser. The name and VAT
     * number come from the summary and the address from the party. Bank account, EMSO and
     * registration number come through the helpers below, each of which may return null; process()
     * does not call this method.
     */
    public static EslogPartySummary getEslogPartySummary(PartySummary partySummary) {
        Party party = partySummary.getParty();
        return new EslogPartySummary(partySummary.getName(),
                party.getMainGeographicAddress(),
                getBankAccountNumber(party),
                partySummary.getVatNumber(),
                getEmso(party),
                getRegistrationNumber(party));
    }

    /**
     * Returns the first account in the set's iteration order, or null when the party has none;
     * with several accounts, which one comes first depends on the Set implementation.
     */
    @Nullable
    static BankAccountNumber getBankAccountNumber(Party party) {
        Set<BankAccountNumber> bankAccounts = party.getBankAccounts();
        return !bankAccounts.isEmpty() ? bankAccounts.iterator().next() : null;
    }

    @Nullable
    static String getEmso(Party party) {
        return getRegisteredIndetifier(party, RegisteredIdentifierType.EMSO);
    }

    @Nullable
    static String getRegistrationNumber(Party party) {
        return getRegisteredIndetifier(party, RegisteredIdentifierType.REGISTRATION_NUMBER);
    }

    /**
     * Returns null when the party has no identifier of the requested type; getEmso and
     * getRegistrationNumber both go through here.
     */
    @Nullable
    private static String getRegisteredIndetifier(Party party, RegisteredIdentifierType registrationNumber) {
        RegisteredIdentifier registeredIdentifier = party.getRegisteredIdentifier(registrationNumber);
        return registeredIdentifier != null ? registeredIdentifier.getIdentifier() : null;
    }

    /**
     * Builds one PodatkiPodjetja in this order: kind and name, address, bank account, then
     * reference data. The name has carons removed and must still be non-empty after that. It is
     * written via addSplitNodes with 35 as the length argument and up to four NazivPartnerja
     * element names.
     */
    private Element getPartyData(EslogPartySummary partySummary, PartyType type, BankAccountNumber bankAccountNumber) {
        Element podatkiPodjetja = document.createElement("PodatkiPodjetja");
        Node nazivNaslovPodjetja = podatkiPodjetja.appendChild(document.createElement("NazivNaslovPodjetja"));
        addTextNode(nazivNaslovPodjetja, "VrstaPartnerja", type.getXmlValue());

        String vendorName = StringUtils.removeCarons(partySummary.getName());
        validateParty(vendorName);
        Node nazivPartnerja = nazivNaslovPodjetja.appendChild(document.createElement("NazivPartnerja"));
        addSplitNodes(nazivPartnerja, vendorName, 35, "NazivPartnerja1",
                "NazivPartnerja2", "NazivPartnerja3", "NazivPartnerja4");

        addGeographicAddress(nazivNaslovPodjetja, partySummary);

        // Rejects a missing account, bank or identifier only while validation is on; otherwise a
        // null account still produces the BancniRacun elements below.
        if (shouldValidateBankAccount)
            if (bankAccountNumber == null || bankAccountNumber.getBank() == null || bankAccountNumber.getIdentifier() == null) throw new UserException(I18n.i18n("ESlogInvoice.BankAccountNotSet", "Bank account for {0} not set.", partySummary.getName()));
        BankAccountNumber account = bankAccountNumber;
        Node financniPodatkiPodjetja = podatkiPodjetja.appendChild(document.createElement("FinancniPodatkiPodjetja"));
        Node bancniRacun = financniPodatkiPodjetja.appendChild(document.createElement("BancniRacun"));
        // The IBAN is formatted by formatIban and cut to 34 characters, and the bank name is cut
        // to 35. A missing account or bank yields empty text rather than omitting the elements.
        addTextNode(bancniRacun, "StevilkaBancnegaRacuna", account == null ? "" : StringUtils.trunc(formatIban(account.getIdentifier()), 34));
        addTextNode(bancniRacun, "NazivBanke1", account == null ? "" : StringUtils.trunc(account.getBank() == null ? "" : account.getBank().getName(), 35));

        // The VAT number is always written; EMSO and registration number are written only when
        // non-null and non-empty.
        addPartyReferenceData(podatkiPodjetja, PartyDataType.VAT_NUMBER, partySummary.getVatNumber());
        String emso = partySummary.getEmso();
        if (emso != null && !emso.isEmpty()) {
            addPartyReferenceData(podatkiPodjetja, PartyDataType.EMSO, emso);
        }
        String registrationNumber = partySummary.getRegistrationNumber();
        if (registrationNumber != null && !registrationNumber.isEmpty()) {
            addPartyReferenceData(podatkiPodjetja, PartyDataType.REGISTRATION_NUMBER, registrationNumber);
        }

        return podatkiPodjetja;
    }

    /**
     * Validation runs first, so the address is non-null and has a non-empty address line and a
     * country before getFields() is read. The street and the additional line each go through
     * addSplitNodes, into Ulica1-2 and Ulica3-4. City and zip are empty texts when there is no
     * post.
     */
    private void addGeographicAddress(Node nazivNaslovPodjetja, EslogPartySummary partySummary) {
        validateGeographicAddress(partySummary);
        GeographicAddressFields geographicAddress = partySummary.getGeographicAddress().getFields();
        Node ulica = nazivNaslovPodjetja.appendChild(document.createElement("Ulica"));
        addSplitNodes(ulica, StringUtils.removeCarons(geographicAddress.getAddressLine()), 35,
                "Ulica1", "Ulica2");
        addSplitNodes(ulica, geographicAddress.getAdditionalAddressLine(), 35,
                "Ulica3", "Ulica4");
        Post post = geographicAddress.getPost();
        addTextNode(nazivNaslovPodjetja, "Kraj", StringUtils.trunc(post == null ? "" : post.getCity(), 35));
        Country country = geographicAddress.getCountry();
        addTextNode(nazivNaslovPodjetja, "NazivDrzave", StringUtils.trunc(country == null ? "" : country.getName(), 35));
        addTextNode(nazivNaslovPodjetja, "PostnaStevilka", StringUtils.trunc(post == null ? "" : post.getZipCode(), 35));
        addTextNode(nazivNaslovPodjetja, "KodaDrzave", StringUtils.trunc(country == null ? "" : country.getCode(), 35));
    }

    /**
     * Receives the name after carons are removed, so a name that is empty at that point stops the
     * invoice.
     */
    private void validateParty(String vendorName) {
        if (vendorName.isEmpty()) throw new UserException(I18n.i18n("ESlogInvoice.PartyNameEmpty", "Party's name is empty. Invoice can not be created."));
    }

    /**
     * The address line and country are required; the post is optional and becomes empty texts in
     * addGeographicAddress.
     */
    private void validateGeographicAddress(EslogPartySummary partySummary) {
        GeographicAddress geographicAddress = partySummary.getGeographicAddress();
        if (geographicAddress == null || geographicAddress.getAddressLine() == null || geographicAddress.getAddressLine().isEmpty())
            throw new UserException(I18n.i18n("ESlogInvoice.PartyAddressLineNotSet", "Address for {0} is not set.", partySummary.getName()));
        if (geographicAddress.getCountry() == null)
            throw new UserException(I18n.i18n("ESlogInvoice.PartyAddressCountryNotSet", "Country for {0} is not set.", partySummary.getName()));
    }

    /**
     * Each call appends one ReferencniPodatkiPodjetja to the node passed in, with the data kind
     * and the value cut to 35 characters.
     */
    private void addPartyReferenceData(Node financniPodatkiPodjetja,
                                       PartyDataType type,
                                       String value) {
        Node referencniPodatkiPodjetja = financniPodatkiPodjetja.appendChild(document.createElement("ReferencniPodatkiPodjetja"));
        addTextNode(referencniPodatkiPodjetja, "VrstaPodatkaPodjetja", type.getXmlValue());
        addTextNode(referencniPodatkiPodjetja, "PodatekPodjetja", StringUtils.trunc(value, 35));
    }

    /**
     * The invoice kind comes from the subclass's document type, and the function is always
     * ORIGINAL.
     */
    private Element getInvoiceHeader() {
        Element glavaRacuna = document.createElement("GlavaRacuna");
        addTextNode(glavaRacuna,"VrstaRacuna", getDocumentType().getXmlValue());
        addTextNode(glavaRacuna,"StevilkaRacuna", getInvoiceFullNumber());
        addTextNode(glavaRacuna,"FunkcijaRacuna", InvoicePurpose.ORIGINAL.getXmlValue());
        return glavaRacuna;
    }

    /**
     * A fixed free-text block written as the first child of Racun; no invoice data enters it.
     */
    private Element getVersionData() {
        Element poljubnoBesedilo= document.createElement("PoljubnoBesedilo");
        addTextNode(poljubnoBesedilo,"VrstaBesedila", "AAI");
        Node besedilo = poljubnoBesedilo.appendChild(document.createElement("Besedilo"));
        besedilo.appendChild(document.createElement("Tekst1")).setTextContent("PRIROCNIK_ESLOG_1_6");
        return poljubnoBesedilo;
    }

    /**
     * A second free-text block carrying a fixed label and the full invoice number, which is also
     * written in GlavaRacuna and used by getFilenameBase.
     */
    private Element getInvoiceHeaderCustomText() {
        Element poljubnoBesedilo= document.createElement("PoljubnoBesedilo");
        addTextNode(poljubnoBesedilo,"VrstaBesedila", "AAI");
        Node besedilo = poljubnoBesedilo.appendChild(document.createElement("Besedilo"));
        besedilo.appendChild(document.createElement("Tekst1")).setTextContent("GLAVA_TEKST");
        besedilo.appendChild(document.createElement("Tekst2")).setTextContent(getInvoiceFullNumber());
        return poljubnoBesedilo;
    }

    /**
     * getVendorsMainGeographicAddress() itself is not null-checked; only its fields and post are.
     */
    private String getNazivLokacije() {
        GeographicAddressFields geographicAddress = getVendorsMainGeographicAddress().getFields();
        if (geographicAddress == null)
            return "-";
        Post post = geographicAddress.getPost();
        if (post == null)
            return "-";
        return post.getCity();
    }

    protected abstract GeographicAddress getVendorsMainGeographicAddress();

    /**
     * The list order sets the line numbers, and each element becomes one PostavkeRacuna.
     */
    protected abstract List<EslogInvoiceLine> getLines();

    protected abstract Collection<TaxLine> getTaxLines();

    /**
     * Used only when getPaymentReference() returns null, appended after "SI00".
     */
    protected abstract Long getInvoiceNumber();

    protected abstract String getInvoiceFullNumber();

    protected abstract String getCustomerPurchaseOrderReference();

    protected abstract EslogDocumentType getDocumentType();

    /**
     * Read by the totals, by the VAT and discount derivations, and for the currency code.
     */
    protected abstract Money getGrossTotal();

    protected abstract Money getNetTotal();

    protected abstract Money getGrossTotalWithoutDiscounts();

    protected abstract Money getUnpaidAmount();

    /**
     * A null purchaser makes addPartiesData throw a UserException, but getFilenameBase calls
     * getName() on it directly.
     */
    protected abstract EslogPartySummary getPurchaser();

    protected abstract EslogPartySummary getVendor();

    /**
     * May be null; the reference number is then built from getInvoiceNumber().
     */
    protected abstract PaymentReference getPaymentReference();

    protected abstract Date getPaymentDueDate();

    protected abstract Date getDispatchDate();

    protected abstract Date getDocumentTimestamp();

}
