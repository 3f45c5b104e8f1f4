/*
 * Builds one dom4j document for the miniMAX bookkeeping import, with a root element that carries
 * the import schema as its default namespace. Callers add a Temeljnice section first. Each
 * addTemeljnicaElement call then starts a new journal entry with its header and VAT block and
 * makes it the current one, and later addRecord calls append their lines to it. addPartners adds a
 * separate Stranke section that lists a default party and then the purchasers found on the
 * invoices. build returns the same document with everything added so far.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;

public class MinimaxPrenosXmlBuilder {

	/**
	 * One formatter is shared by every builder instance. All dates in the output, in the header,
	 * the lines and the VAT block, are written as year-month-day with no time.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private Document document;
    private Element docElement;
    private Element temeljniceElement; // casi Temeljnice element
    Element temeljnicaElement; // edina trenutna temeljnica v datoteki
    private ExportDataType dataType;

    public MinimaxPrenosXmlBuilder(ExportDataType dataType) {
        this.dataType = dataType;
        document = DocumentHelper.createDocument();
        docElement = addDocHeader(document);
    }

    /**
     * Creates the root element, declares the schema namespace as the default one plus the xsi
     * prefix, and points xsi:schemaLocation at the schema file. The constructor keeps the returned
     * root as docElement.
     */
    private static Element addDocHeader(Document document) {
        Element root = document.addElement("miniMAXUvozKnjigovodstvo");
        root.addNamespace("", "http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo");
        root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        root.addAttribute("xsi:schemaLocation", "http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo " +
           "http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo.xsd");
        return root;
    }

    /**
     * Must run before addTemeljnicaElement, which adds to temeljniceElement and would fail on
     * null. Calling it again adds a second Temeljnice section, and later entries go into the new
     * one.
     */
    public void addTemeljniceElement() {
        temeljniceElement = docElement.addElement("Temeljnice", "http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo");
    }


    /**
     * Replaces the current entry. Lines added afterwards by addRecord go under this Temeljnica,
     * and the previous entry keeps only the lines added before. The header uses documentTimestamp,
     * while every date in the VAT block uses vatTimestamp.
     */
    public void addTemeljnicaElement(Date documentTimestamp, Date vatTimestamp, String sifraGlaveTemeljnice,
                                     String opisGlaveTemeljnice, Collection<? extends BasicTaxSummary> taxesSummaries, ExportPartySummary purchaser, String defaultPartyCode) {
        temeljnicaElement = temeljniceElement.addElement("Temeljnica");
        addGlavaTemeljniceElement(temeljnicaElement, sifraGlaveTemeljnice, opisGlaveTemeljnice, documentTimestamp);
        addDDVElement(temeljnicaElement, purchaser, opisGlaveTemeljnice, taxesSummaries, vatTimestamp, defaultPartyCode);
    }

    /**
     * Writes one booking line into the current entry, and a null or blank account code writes
     * nothing. Every line gets its own VrsticeTemeljnice wrapper. The booking, due and service
     * dates are all the document date, and the line description also fills the payment reference.
     */
    public void addRecord(Date documentTimestamp, String opisVrsticeTemeljnice, String konto, BigDecimal amount, BookKeepingAccountSide side, ExportPartySummary purchaser, String defaultPartyCode) {
        if (konto == null || konto.trim().isEmpty()) return;
        Element vrsticeTemeljniceElement = temeljnicaElement.addElement("VrsticeTemeljnice");
        Element vrsticaTemeljniceElement = vrsticeTemeljniceElement.addElement("VrsticaTemeljnice");
        vrsticaTemeljniceElement.addElement("DatumKnjizbe").addText("" + DATE_FORMAT.format(documentTimestamp));
        vrsticaTemeljniceElement.addElement("OpisVrsticeTemeljnice").addText(opisVrsticeTemeljnice);
        vrsticaTemeljniceElement.addElement("SifraKonta").addText(konto);
        // The purchaser's own code is used only when a purchaser is given and has a VAT ID.
        // Otherwise defaultPartyCode is used, or "0" when that is null or empty. For example, a
        // purchaser without a VAT ID and defaultPartyCode "K1" gives "K1". addDDVElement picks its
        // code the same way.
        if (purchaser != null && purchaser.isVatIdSet()) {
            vrsticaTemeljniceElement.addElement("SifraStranke").addText(purchaser.getCode());
        } else {
            vrsticaTemeljniceElement.addElement("SifraStranke").addText(defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0");
        }
        vrsticaTemeljniceElement.addElement("DatumZapadlosti").addText(DATE_FORMAT.format(documentTimestamp));
        vrsticaTemeljniceElement.addElement("DatumOpravljanja").addText(DATE_FORMAT.format(documentTimestamp));
        vrsticaTemeljniceElement.addElement("VezaZaPlacilo").addText(opisVrsticeTemeljnice);

        // Only CREDIT goes to the credit elements; any other side is written as a debit. The same
        // amount fills both the transaction-currency element and the domestic-currency element.
        if (side.equals(BookKeepingAccountSide.CREDIT)) {
            vrsticaTemeljniceElement.addElement("ZnesekVDobroVDenarniEnoti").addText(amount.toString());
            vrsticaTemeljniceElement.addElement("ZnesekVDobroVDomaciDenarniEnoti").addText(amount.toString());
        } else {
            vrsticaTemeljniceElement.addElement("ZnesekVBremeVDenarniEnoti").addText(amount.toString());
            vrsticaTemeljniceElement.addElement("ZnesekVBremeVDomaciDenarniEnoti").addText(amount.toString());
        }
    }

    /**
     * The entry header holds the given journal type code, the document date and the entry
     * description.
     */
    private void addGlavaTemeljniceElement(Element element, String sifraGlaveTemeljnice, String opisGlaveTemeljnice, Date documentTimestamp) {
        Element glavaTemeljniceElement = element.addElement("GlavaTemeljnice");
        glavaTemeljniceElement.addElement("SifraVrsteTemeljnice").addText(sifraGlaveTemeljnice);
        glavaTemeljniceElement.addElement("DatumTemeljnice").addText(DATE_FORMAT.format(documentTimestamp));
        glavaTemeljniceElement.addElement("OpisGlaveTemeljnice").addText(opisGlaveTemeljnice);
    }

    public Document build() {
        return document;
    }

    /**
     * Adds a single DDV row whose book is fixed to "IR", with the entry description used as the
     * document reference. Each tax summary becomes one rate element, so an empty collection leaves
     * DDVStopnje with no children.
     */
    private static void addDDVElement(Element element, ExportPartySummary purchaser, String opisGlaveTemeljnice, Collection<? extends BasicTaxSummary> taxesSummaries, Date vatTimestamp, String defaultPartyCode) {
        Element ddvElement = element.addElement("DDV");
        Element ddvVrsticaElement = ddvElement.addElement("DDVVrstica");
        Element ddvGlavaElement = ddvVrsticaElement.addElement("DDVGlava");
        ddvGlavaElement.addElement("DatumDDV").addText(DATE_FORMAT.format(vatTimestamp));
        ddvGlavaElement.addElement("KnjigaDDV").addText("IR");
        ddvGlavaElement.addElement("DatumKnjizenjaDDV").addText(DATE_FORMAT.format(vatTimestamp));
        if (purchaser != null && purchaser.isVatIdSet()) {
            ddvGlavaElement.addElement("SifraStranke").addText(purchaser.getCode());
        } else {
            ddvGlavaElement.addElement("SifraStranke").addText(defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0");
        }
        ddvGlavaElement.addElement("Listina").addText(opisGlaveTemeljnice);
        ddvGlavaElement.addElement("DatumListine").addText(DATE_FORMAT.format(vatTimestamp));
        Element ddvStopnjeElement = ddvVrsticaElement.addElement("DDVStopnje");

        for(BasicTaxSummary taxSummary : taxesSummaries)
        {
            Element ddvStopnjaElement = ddvStopnjeElement.addElement("DDVStopnja");
            // The rate code comes from getTaxType, and the net and tax amounts are padded to width
            // 10 with two decimals.
            ddvStopnjaElement.addElement("SifraStopnjeDDV").addText(getTaxType(taxSummary.getPercentage()));
            ddvStopnjaElement.addElement("StoritevOsnova").addText(formatDecimal(taxSummary.getNetAmount(), 10));
            ddvStopnjaElement.addElement("StoritevDDV").addText(formatDecimal(taxSummary.getTaxAmount(), 10));
        }
    }


    /**
     * Any zero rate gives "N", whatever its scale. Rates above 20 give "S". Exactly 20, and
     * everything else, gives "Z".
     */
    private static String getTaxType(BigDecimal percentage) {
           if(percentage.compareTo(BigDecimal.ZERO) == 0)
               return "N";

           if(percentage.compareTo(new BigDecimal("20")) > 0)
               return "S";

           return "Z";
    }

	/**
	 * Writes one Stranka under element. For a purchaser with a VAT ID the code comes from
	 * getIdentByType; if that code is missing, the export stops with a BusinessException that
	 * names the coding type and the party. When addOnlyCode is true the entry ends after the code.
	 * In every other case, including a null purchaser, the entry gets the default code (or "0")
	 * and a fixed generic name.
	 */
	private static void addPartnerElement(Element element, ExportPartySummary purchaser, boolean addOnlyCode,  PartyCodingType partyCodingType, String defaultPartyCode) {
		Element partnerElement = element.addElement("Stranka");
        if (purchaser != null && purchaser.isVatIdSet()) {
            String ident = purchaser.getIdentByType(partyCodingType, defaultPartyCode);
            if (ident == null) {
                throw new BusinessException("Pred izvozom je potrebno nastaviti vrednost za " +
                        partyCodingType.toLocalizedString() + " na stranki " + purchaser.getName());
            }

            partnerElement.addElement("Sifra").addText(ident);
            if (addOnlyCode) return;
            String partyNames = "";
            if(purchaser.getName() != null)
                partyNames = StringUtils.removeMultispaces(purchaser.getName());
            // Runs of spaces are collapsed first, then the name is cut to its first 40 characters.
            // A missing name is written as empty text.
            partnerElement.addElement("Naziv").addText(partyNames.length() > 40 ? partyNames.substring(0, 40) : partyNames);
            String addressLine = purchaser.getAddressLine();
            if(addressLine != null)
                partnerElement.addElement("Naslov").addText(addressLine);

            String zipCode = purchaser.getZipCode();
            String city = purchaser.getCity();
            // Postal code and city are always written, as empty text when null, while the address
            // and VAT ID elements are left out when they are missing.
            partnerElement.addElement("PostnaStevilka").addText(StringUtils.emptyIfNull(zipCode));
            partnerElement.addElement("NazivPoste").addText(StringUtils.emptyIfNull(city));

            VatLiableType vatLiableType = purchaser.getVatLiableType();

            // "D" is written only for VatLiableType.YES; every other type is written as "N".
            partnerElement.addElement("DavcniZavezanec").addText(vatLiableType.equals(VatLiableType.YES)?"D":"N");

            String vatId = purchaser.getVatId();
            if(vatId != null && !vatId.isEmpty())
              partnerElement.addElement("IdentifikacijskaStevilka").addText(vatId);

        } else {
            partnerElement.addElement("Sifra").addText(defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0");
			partnerElement.addElement("Naziv").addText("RAZNI KUPCI - FIZIČNE OSEBE");
        }
    }

	/**
	 * Pads the value to numberOfPlaces characters with leading spaces and two decimals. Null
	 * counts as zero, and a comma produced by the default locale becomes a dot. For example,
	 * 12.345 with 10 places gives "     12.35", and null gives "      0.00".
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
		String format = "%" + numberOfPlaces + ".2f";
        String formatted = String.format(format, value == null ? BigDecimal.ZERO : value).replace(',', '.');
        return formatted;
	}

    /**
     * Adds the Stranke section, starting with the default party entry built from
     * nullPurchaserCodeValue. Each purchaser is then written once, by the first invoice that
     * carries it, and invoices without a purchaser add nothing. A purchaser with no VAT ID takes
     * the default branch and writes the default entry again.
     */
    public void addPartners(List<ExportInvoiceSummary> invoiceSummaries, String nullPurchaserCodeValue) {

        Element strankeElement = docElement.addElement("Stranke", "http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo");
        addPartnerElement(strankeElement, null, false, PartyCodingType.PARTY_CODE, nullPurchaserCodeValue);
		Map<Long, ExportPartySummary> partySummaryMap = new HashMap<>();
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries)
        {
			// The map only records which purchaser ids have already been written, so repeated ids
			// are skipped.
			if (invoiceSummary.getPurchaserSummary() != null && !partySummaryMap.containsKey(invoiceSummary.getPurchaserSummary().getId()))
            {
                addPartnerElement(strankeElement, invoiceSummary.getPurchaserSummary(), false, PartyCodingType.PARTY_CODE, nullPurchaserCodeValue);
                partySummaryMap.put(invoiceSummary.getPurchaserSummary().getId(), invoiceSummary.getPurchaserSummary());
            }
        }
    }

}
