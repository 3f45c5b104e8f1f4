/*
 * Builds an XML document in memory with dom4j for a bookkeeping import schema. The document has a
 * root element carrying the schema namespace, a Temeljnice container of journal entries and,
 * optionally, a Stranke list of parties. Calls must come in order: the constructor makes the root,
 * and addTemeljniceElement makes the container. Each addTemeljnicaElement then opens an entry with
 * its header and VAT block, and the addRecord calls after it append posting lines to that latest
 * entry, kept in the shared temeljnicaElement field. Dates are written as yyyy-MM-dd and amounts
 * with two decimals.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;

public class MinimaxPrenosXmlBuilder {
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * US symbols keep the decimal separator a point whatever the default locale, and the 0.00
     * pattern always gives two decimals with no grouping: 1234.5 becomes "1234.50" and 3.456
     * becomes "3.46".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private Document document;
    /**
     * Root, journal-entry container and currently open entry; addRecord writes into
     * temeljnicaElement, so it always points at the last entry added.
     */
    private Element docElement;
    private Element temeljniceElement;
    Element temeljnicaElement;

    private ExportDataType dataType;

    /**
     * The document and its root exist from construction on, so addTemeljniceElement and
     * addPartners can attach to docElement straight away.
     */
    public MinimaxPrenosXmlBuilder(ExportDataType dataType) {
        this.dataType = dataType;
        this.document = DocumentHelper.createDocument();
        this.docElement = addDocHeader(document);
    }

    private static Element addDocHeader(Document document) {
        Element root = document.addElement("miniMAXUvozKnjigovodstvo");
        // The empty prefix makes the schema URI the default namespace; xsi is declared so the
        // schemaLocation attribute, pairing that URI with its .xsd, can use it.
        root.addNamespace("", "https://moj.minimax.si/SI/CommonWeb/documents/schemas/miniMAXUvozKnjigovodstvo");
        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute("xsi:schemaLocation", "https://moj.minimax.si/SI/CommonWeb/documents/schemas/miniMAXUvozKnjigovodstvo https://moj.minimax.si/SI/CommonWeb/documents/schemas/miniMAXUvozKnjigovodstvo.xsd");
        return root;
    }

    public void addTemeljniceElement() {
        // Passing the namespace URI keeps Temeljnice in the root's default namespace instead of no
        // namespace. Calling this again adds a second container, and later entries go into the
        // newest one.
        this.temeljniceElement = docElement.addElement("Temeljnice",
                "https://moj.minimax.si/SI/CommonWeb/documents/schemas/miniMAXUvozKnjigovodstvo");
    }

    public void addTemeljnicaElement(Date documentTimestamp, Date vatTimestamp, String sifraGlaveTemeljnice,
                                     String opisGlaveTemeljnice, Collection<? extends BasicTaxSummary> taxesSummaries, ExportPartySummary purchaser,
                                     String defaultPartyCode, String costCenter, PartyCodingType partyCodingType) {
        // Needs addTemeljniceElement to have run first. Header and VAT block are written here, so
        // posting lines added later by addRecord follow them inside the entry.
        this.temeljnicaElement = temeljniceElement.addElement("Temeljnica");
        addGlavaTemeljniceElement(temeljnicaElement, sifraGlaveTemeljnice, opisGlaveTemeljnice, documentTimestamp);
        addDDVElement(temeljnicaElement, purchaser, opisGlaveTemeljnice, taxesSummaries,
                vatTimestamp, defaultPartyCode, costCenter, partyCodingType);
    }

    public void addRecord(Date documentTimestamp, Date documentDispatchToDate, Date documentPaymentDueDate,
                          String opisVrsticeTemeljnice, String konto, BigDecimal amount, BookKeepingAccountSide side, ExportPartySummary purchaser,
                          String defaultPartyCode, String costCenter, PartyCodingType partyCodingType) {
        // A line with a null or whitespace-only account code, or a null or zero amount, is dropped
        // without writing anything; compareTo also treats 0.00 as zero, where equals would not.
        if(konto == null || konto.trim().isEmpty() || amount == null || amount.compareTo(BigDecimal.ZERO) == 0)
            return;

        // Each line gets its own VrsticeTemeljnice wrapper, so an entry with three lines holds
        // three wrappers of one line each.
        Element vrsticeTemeljniceElement = temeljnicaElement.addElement("VrsticeTemeljnice");
        Element vrsticaTemeljniceElement = vrsticeTemeljniceElement.addElement("VrsticaTemeljnice");
        vrsticaTemeljniceElement.addElement("DatumKnjizbe").addText("" + DATE_FORMAT.format(documentTimestamp));
        vrsticaTemeljniceElement.addElement("OpisVrsticeTemeljnice").addText(opisVrsticeTemeljnice);
        vrsticaTemeljniceElement.addElement("SifraKonta").addText(konto);
        // A purchaser with a VAT ID is coded by its identifier for the chosen coding type, and a
        // missing identifier stops the export with a BusinessException naming the coding type and
        // party. Otherwise the default code is used, or "0" when that is null or empty.
        if(purchaser != null && purchaser.isVatIdSet()) {
            String ident = purchaser.getIdentByType(partyCodingType, defaultPartyCode);
            if(ident == null) {
                throw new BusinessException("Pred izvozom je potrebno nastaviti vrednost za " + partyCodingType.toLocalizedString() + " na stranki " + purchaser.getName());
            }
            vrsticaTemeljniceElement.addElement("SifraStranke").addText(ident);
        } else {
            vrsticaTemeljniceElement.addElement("SifraStranke").addText((defaultPartyCode != null && !defaultPartyCode.isEmpty()) ? defaultPartyCode : "0");
        }
        // Only null omits the cost centre; an empty string still writes an empty SifraAnalitike.
        if(costCenter != null) {
            vrsticaTemeljniceElement.addElement("SifraAnalitike").addText(costCenter);
        }
        // A day's POS income, grouped, has no due date of its own: it is due on its day.
        vrsticaTemeljniceElement.addElement("DatumZapadlosti").addText(DATE_FORMAT.format(
                documentPaymentDueDate != null ? documentPaymentDueDate : documentTimestamp));
        vrsticaTemeljniceElement.addElement("DatumOpravljanja").addText(DATE_FORMAT.format(documentDispatchToDate));
        vrsticaTemeljniceElement.addElement("VezaZaPlacilo").addText(opisVrsticeTemeljnice);
        // Only CREDIT books on the credit side; any other side value books as a debit. Both the
        // currency and home-currency fields get the same formatted amount.
        if(side.equals(BookKeepingAccountSide.CREDIT)) {
            vrsticaTemeljniceElement.addElement("ZnesekVDobroVDenarniEnoti").addText(DECIMAL_FORMAT.format(amount));
            vrsticaTemeljniceElement.addElement("ZnesekVDobroVDomaciDenarniEnoti").addText(DECIMAL_FORMAT.format(amount));
        } else {
            vrsticaTemeljniceElement.addElement("ZnesekVBremeVDenarniEnoti").addText(DECIMAL_FORMAT.format(amount));
            vrsticaTemeljniceElement.addElement("ZnesekVBremeVDomaciDenarniEnoti").addText(DECIMAL_FORMAT.format(amount));
        }
    }

    /**
     * The entry date comes from documentTimestamp, the same date addRecord uses as each line's
     * booking date.
     */
    private void addGlavaTemeljniceElement(Element element, String sifraGlaveTemeljnice, String opisGlaveTemeljnice, Date documentTimestamp) {
        Element glavaTemeljniceElement = element.addElement("GlavaTemeljnice");
        glavaTemeljniceElement.addElement("SifraVrsteTemeljnice").addText(sifraGlaveTemeljnice);
        glavaTemeljniceElement.addElement("DatumTemeljnice").addText(DATE_FORMAT.format(documentTimestamp));
        glavaTemeljniceElement.addElement("OpisGlaveTemeljnice").addText(opisGlaveTemeljnice);
    }

    /**
     * Returns the builder's own document, not a copy, so calls made after build still change it.
     */
    public Document build() {
        return document;
    }

    /**
     * Writes one VAT row for the entry. The VAT date fills the VAT date, VAT booking date and
     * document date, and the entry description serves as the document reference. The party code
     * follows the same rule as in addRecord.
     */
    private static void addDDVElement(Element element, ExportPartySummary purchaser, String opisGlaveTemeljnice, Collection<? extends BasicTaxSummary> taxesSummaries,
                                      Date vatTimestamp, String defaultPartyCode, String costCenter, PartyCodingType partyCodingType) {
        Element ddvElement = element.addElement("DDV");
        Element ddvVrsticaElement = ddvElement.addElement("DDVVrstica");
        Element ddvGlavaElement = ddvVrsticaElement.addElement("DDVGlava");
        ddvGlavaElement.addElement("DatumDDV").addText(DATE_FORMAT.format(vatTimestamp));
        ddvGlavaElement.addElement("KnjigaDDV").addText("IR");
        ddvGlavaElement.addElement("DatumKnjizenjaDDV").addText(DATE_FORMAT.format(vatTimestamp));
        if(purchaser != null && purchaser.isVatIdSet()) {
            String ident = purchaser.getIdentByType(partyCodingType, defaultPartyCode);
            if(ident == null) {
                throw new BusinessException("Pred izvozom je potrebno nastaviti vrednost za " + partyCodingType.toLocalizedString() + " na stranki " + purchaser.getName());
            }
            ddvGlavaElement.addElement("SifraStranke").addText(ident);
        } else {
            ddvGlavaElement.addElement("SifraStranke").addText((defaultPartyCode != null && !defaultPartyCode.isEmpty()) ? defaultPartyCode : "0");
        }
        if(costCenter != null) {
            ddvGlavaElement.addElement("SifraAnalitike").addText(costCenter);
        }
        ddvGlavaElement.addElement("Listina").addText(opisGlaveTemeljnice);
        ddvGlavaElement.addElement("DatumListine").addText(DATE_FORMAT.format(vatTimestamp));
        Element ddvStopnjeElement = ddvVrsticaElement.addElement("DDVStopnje");
        // One DDVStopnja per tax summary, in the collection's iteration order; an empty collection
        // leaves DDVStopnje empty. Net and tax amounts use the two-decimal format.
        for (BasicTaxSummary taxSummary : taxesSummaries) {
            Element ddvStopnjaElement = ddvStopnjeElement.addElement("DDVStopnja");
            ddvStopnjaElement.addElement("SifraStopnjeDDV").addText(getTaxType(taxSummary.getPercentage()));
            ddvStopnjaElement.addElement("StoritevOsnova").addText(DECIMAL_FORMAT.format(taxSummary.getNetAmount()));
            ddvStopnjaElement.addElement("StoritevDDV").addText(DECIMAL_FORMAT.format(taxSummary.getTaxAmount()));
        }
    }

    /**
     * Any zero percentage maps to "N", whatever its scale. The upper bound is exclusive: 22 gives
     * "S", while 20 and 9.5 give "Z".
     */
    private static String getTaxType(BigDecimal percentage) {
        if(percentage.compareTo(BigDecimal.ZERO) == 0) {
            return "N";
        }
        if(percentage.compareTo(new BigDecimal("20")) > 0) {
            return "S";
        }
        return "Z";
    }

    /**
     * A purchaser with a VAT ID gets its identifier as code and, unless addOnlyCode is set, its
     * details. Every other case gets the generic buyer entry with the default code, or "0".
     */
    private static void addPartnerElement(Element element, ExportPartySummary purchaser, boolean addOnlyCode, PartyCodingType partyCodingType, String defaultPartyCode) {
        Element partnerElement = element.addElement("Stranka");
        if(purchaser != null && purchaser.isVatIdSet()) {
            String ident = purchaser.getIdentByType(partyCodingType, defaultPartyCode);
            if(ident == null) {
                throw new BusinessException("Pred izvozom je potrebno nastaviti vrednost za " + partyCodingType.toLocalizedString() + " na stranki " + purchaser.getName());
            }
            partnerElement.addElement("Sifra").addText(ident);
            if(addOnlyCode) {
                return;
            }
            String partyNames = "";
            if(purchaser.getName() != null)
                partyNames = StringUtils.removeMultispaces(purchaser.getName());
            // Runs of spaces are collapsed before the cut to 40 characters, so a 45-character name
            // keeps its first 40; a null name is written as empty.
            partnerElement.addElement("Naziv").addText(partyNames.length() > 40 ? partyNames.substring(0, 40) : partyNames);
            String addressLine = purchaser.getAddressLine();
            // A null address omits Naslov, but null postal code and city are still written as
            // empty elements.
            if(addressLine != null)
                partnerElement.addElement("Naslov").addText(addressLine);
            String zipCode = purchaser.getZipCode();
            String city = purchaser.getCity();
            partnerElement.addElement("PostnaStevilka").addText(StringUtils.emptyIfNull(zipCode));
            partnerElement.addElement("NazivPoste").addText(StringUtils.emptyIfNull(city));
            VatLiableType vatLiableType = purchaser.getVatLiableType();
            partnerElement.addElement("DavcniZavezanec").addText(vatLiableType.equals(VatLiableType.YES) ? "D" : "N");
            String vatId = purchaser.getVatId();
            // A null or empty VAT ID omits IdentifikacijskaStevilka.
            if(vatId != null && !vatId.isEmpty())
                partnerElement.addElement("IdentifikacijskaStevilka").addText(vatId);
        } else {
            partnerElement.addElement("Sifra").addText((defaultPartyCode != null && !defaultPartyCode.isEmpty()) ? defaultPartyCode : "0");
            partnerElement.addElement("Naziv").addText("RAZNI KUPCI - FIZIČNE OSEBE");
        }
    }

    /**
     * Writes one generic entry first, then one entry per distinct purchaser id, in the order the
     * invoices list them.
     */
    public void addPartners(List<ExportInvoiceSummary> invoiceSummaries, String nullPurchaserCodeValue, PartyCodingType partyCodingType) {
        Element strankeElement = docElement.addElement("Stranke", "https://moj.minimax.si/SI/CommonWeb/documents/schemas/miniMAXUvozKnjigovodstvo");
        // The generic entry is written even when every invoice has a purchaser.
        addPartnerElement(strankeElement, null, false, partyCodingType, nullPurchaserCodeValue);
        // Only the keys are consulted: an id seen before is skipped, so the first summary for each
        // id decides what is written. A purchaser without a VAT ID takes the generic branch of
        // addPartnerElement and adds one more generic entry with the same code.
        Map<Long, ExportPartySummary> partySummaryMap = new HashMap<>();
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
            if(invoiceSummary.getPurchaserSummary() != null) {
                if(!partySummaryMap.containsKey(invoiceSummary.getPurchaserSummary().getId())) {
                    addPartnerElement(strankeElement, invoiceSummary.getPurchaserSummary(), false, partyCodingType, nullPurchaserCodeValue);
                    partySummaryMap.put(invoiceSummary.getPurchaserSummary().getId(), invoiceSummary.getPurchaserSummary());
                }
            }
        }
    }
}
