/*
 * Builds a dom4j XML document for a Minimax bookkeeping import. The constructor creates the root
 * element with its namespace attributes. Calls must follow an order: addTemeljniceElement creates
 * the container, addTemeljnicaElement adds an entry with a header and a VAT section to it, and
 * addRecord appends booking lines to the most recent entry. Before the first two calls, the fields
 * these methods append to are still null. addPartners adds a partner list directly under the root,
 * and build returns the document object this builder keeps adding to.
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
	 * SimpleDateFormat is not thread-safe, and this single instance is shared by all builders, so
	 * formatDate locks on it while formatting.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	private static String formatDate(Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}
	/**	DOM dokument */
	private Document document;
	/**	Element dokumenta */
	private Element docElement;
	/**
	 * Set by addTemeljniceElement; addTemeljnicaElement appends entries to it.
	 */
	private Element temeljniceElement;
	/**
	 * The entry most recently created by addTemeljnicaElement; addRecord appends its lines here.
	 */
	Element temeljnicaElement;
	private ExportDataType dataType;
		
	public MinimaxPrenosXmlBuilder(ExportDataType dataType) {
		 this.dataType = dataType;
		 document = DocumentHelper.createDocument();
		 // Kept so the Temeljnice and Stranke sections can be attached directly under the root.
		 docElement = addDocHeader(document);
	}
	
	/**
	 * The namespace and schema location are written as ordinary attributes on the root element.
	 */
	private static Element addDocHeader(Document document){
		/**Na osnovi dokumenta document ustvari element dokumenta*/
        Element element = document.addElement("miniMAXUvozKnjigovodstvo");
        /**Element vkljuci ustrezne atribute*/
        //Potreben za XML da omogoci delo z imenskimi prostori
        element.addAttribute("xmlns", "http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo");
        //Doda imenski prostor za XML Schema instance
        element.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        //Definira lokacijo sheme za omenjen imenski prostor
        element.addAttribute("xsi:schemaLocation", "http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo "
        		+"http://moj.minimax.si/ip/doc/schemas/miniMAXUvozKnjigovodstvo.xsd");
        return element;
	}
	
	/**
	 * Each call creates a new container and points temeljniceElement at it, so later entries go
	 * only into the newest one.
	 */
	public void addTemeljniceElement() {
		/**Naslednja stopnja v hierarhiji*/
        temeljniceElement = DocumentHelper.createElement("Temeljnice");
        docElement.add(temeljniceElement);
	}
	
	/**
	 * The document timestamp dates the header, and the separate VAT timestamp dates the VAT
	 * section. Replacing temeljnicaElement sends later addRecord calls to this entry.
	 */
	public void addTemeljnicaElement(Date documentTimestamp,
			Date vatTimestamp,  String sifraGlaveTemeljnice, String opisGlaveTemeljnice, Collection<? extends BasicTaxSummary> taxesSummaries,
			ExportPartySummary purchaser, String defaultPartyCode) {
		temeljnicaElement = temeljniceElement.addElement("Temeljnica");
		addGlavaTemeljniceElement(temeljnicaElement, sifraGlaveTemeljnice, opisGlaveTemeljnice, documentTimestamp);
		addDDVElement(temeljnicaElement, purchaser, opisGlaveTemeljnice, taxesSummaries, vatTimestamp, defaultPartyCode);
	}
	
	public void addRecord(Date documentTimestamp,String opisVrsticeTemeljnice, String konto, 
			BigDecimal amount, BookKeepingAccountSide side, ExportPartySummary purchaser, String defaultPartyCode) {
			// A null or blank konto drops the line without adding anything.
			if (konto == null || konto.trim().isEmpty()) {
				return;
			}
			// Each line gets its own VrsticeTemeljnice wrapper instead of sharing one per entry.
			Element vrsticeTemeljniceElement = temeljnicaElement.addElement("VrsticeTemeljnice");	
			Element vrsticaTemeljniceElement = vrsticeTemeljniceElement.addElement("VrsticaTemeljnice");
			// The booking date is the date the document is built, not the document date.
			vrsticaTemeljniceElement.addElement("DatumKnjizbe").addText("" + formatDate(new Date()));
			vrsticaTemeljniceElement.addElement("OpisVrsticeTemeljnice").addText(opisVrsticeTemeljnice);
			vrsticaTemeljniceElement.addElement("SifraKonta").addText(konto);
			// The purchaser's code is used only when a VAT id is set. Otherwise the default party
			// code is used, or "0" when that is null or empty.
			if(purchaser != null && purchaser.isVatIdSet()){
				vrsticaTemeljniceElement.addElement("SifraStranke").addText(purchaser.getCode());
			} else{
				vrsticaTemeljniceElement.addElement("SifraStranke").addText((defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0"));				
			}
			vrsticaTemeljniceElement.addElement("DatumZapadlosti").addText(formatDate(documentTimestamp));
			vrsticaTemeljniceElement.addElement("DatumOpravljanja").addText(formatDate(documentTimestamp));
			vrsticaTemeljniceElement.addElement("VezaZaPlacilo").addText(opisVrsticeTemeljnice);
			// CREDIT fills the two credit amount elements; any other side fills the two debit
			// ones, and each amount is written once for the currency and once for the domestic
			// currency.
			if(side.equals(BookKeepingAccountSide.CREDIT)){
			vrsticaTemeljniceElement.addElement("ZnesekVDobroVDenarniEnoti").addText(amount.toString());
			vrsticaTemeljniceElement.addElement("ZnesekVDobroVDomaciDenarniEnoti").addText(amount.toString());
			} else {
				vrsticaTemeljniceElement.addElement("ZnesekVBremeVDenarniEnoti").addText(amount.toString());
				vrsticaTemeljniceElement.addElement("ZnesekVBremeVDomaciDenarniEnoti").addText(amount.toString());

			}
	}

	private void addGlavaTemeljniceElement(Element vrsticaTemeljniceElement, String sifraGlaveTemeljnice, String opisGlaveTemeljnice, Date documentTimestamp) {
		Element glavaTemeljniceElement = vrsticaTemeljniceElement.addElement("GlavaTemeljnice");
        glavaTemeljniceElement.addElement("SifraVrsteTemeljnice").addText(sifraGlaveTemeljnice);
        glavaTemeljniceElement.addElement("DatumTemeljnice").addText("" + formatDate(documentTimestamp));
        glavaTemeljniceElement.addElement("OpisGlaveTemeljnice").addText(opisGlaveTemeljnice);
	}
	
	public Document build(){
		return document;
	}
	
	private static void addDDVElement(Element element, ExportPartySummary purchaser,String opisGlaveTemeljnice, 
			Collection<? extends BasicTaxSummary> taxesSummaries, Date documentTimestamp, String defaultPartyCode) {
		Element ddvElement = element.addElement("DDV");
		Element ddvVrsticaElement = ddvElement.addElement("DDVVrstica");
		Element ddvGlavaElement = ddvVrsticaElement.addElement("DDVGlava");
		ddvGlavaElement.addElement("DatumDDV").addText(formatDate(documentTimestamp));
		// The VAT book code is written as a fixed value.
		ddvGlavaElement.addElement("KnjigaDDV").addText("IR");
		ddvGlavaElement.addElement("DatumKnjizenjaDDV").addText(formatDate(new Date()));
		if(purchaser != null && purchaser.isVatIdSet()){
		ddvGlavaElement.addElement("SifraStranke").addText(purchaser.getCode());
		} else {
			ddvGlavaElement.addElement("SifraStranke").addText((defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0"));
		}
		ddvGlavaElement.addElement("Listina").addText(opisGlaveTemeljnice);
		ddvGlavaElement.addElement("DatumListine").addText(formatDate(documentTimestamp));
		/**stopnje DDV*/
		Element ddvStopnjeElement = ddvVrsticaElement.addElement("DDVStopnje");
		// One DDVStopnja element is written for each tax summary, in the collection's iteration
		// order.
		for (BasicTaxSummary taxSummary : taxesSummaries) {
			Element ddvStopnjaElement = ddvStopnjeElement.addElement("DDVStopnja");
			ddvStopnjaElement.addElement("SifraStopnjeDDV").addText(getTaxType(taxSummary.getPercentage()));
			ddvStopnjaElement.addElement("StoritevOsnova").addText(formatDecimal(taxSummary.getNetAmount(),10));
			ddvStopnjaElement.addElement("StoritevDDV").addText(formatDecimal(taxSummary.getTaxAmount(),10));			
		}
	}
	/**
	 * compareTo ignores scale, so 0.00 counts as zero and gives "N". Rates above 20 give "S", so
	 * 22 gives "S". Everything else gives "Z", including 9.5 and exactly 20.
	 */
	private static String getTaxType(BigDecimal percentage) {
		if(percentage.compareTo(BigDecimal.ZERO) == 0){
			return "N";
		} else if (percentage.compareTo(new BigDecimal("20")) > 0){
			return "S";
		} else
		return "Z";
	}

	/**
	 * When the purchaser has a VAT id, writes a code chosen by coding type and throws
	 * BusinessException if no code exists. addOnlyCode stops after the code. Otherwise the name is
	 * collapsed and cut to 40 characters, followed by address and VAT details. A purchaser without
	 * a VAT id, or no purchaser, gets the default code and a fixed name.
	 */
	private static void addPartnerElement(Element strankeElement, ExportPartySummary purchaser, 
		boolean addOnlyCode, PartyCodingType partyCodingType, String defaultPartyCode) {
		/**Prvi vnos stranka*/
		Element partnerElement = strankeElement.addElement("Stranka");
		if(purchaser !=null && purchaser.isVatIdSet()){
			String ident = purchaser.getIdentByType(partyCodingType, defaultPartyCode);
			if (ident == null) {
				throw new BusinessException("Pred izvozom je potrebno nastaviti vrednost za "
							+ partyCodingType.toLocalizedString() + " na stranki " + purchaser.getName());
				}
			partnerElement.addElement("Sifra").addText(ident);
			if (addOnlyCode){
				return;
			}
			String partyNames = "";	
			if (purchaser.getName() != null) {
				partyNames = StringUtils.removeMultispaces(purchaser.getName());
			}
			partnerElement.addElement("Naziv").addText(partyNames.length() > 40 ? partyNames.substring(0,40) : partyNames);
			String addressLine = purchaser.getAddressLine();
			if(addressLine !=null)
			partnerElement.addElement("Naslov").addText(addressLine);
			String zipCode = purchaser.getZipCode();
			String city = purchaser.getCity();
			partnerElement.addElement("PostnaStevilka").addText(StringUtils.emptyIfNull(zipCode));
			partnerElement.addElement("NazivPoste").addText(StringUtils.emptyIfNull(city));			
			VatLiableType vatLiableType = purchaser.getVatLiableType();
			partnerElement.addElement("DavcniZavezanec").addText(vatLiableType.equals(VatLiableType.YES)? "D" : "N");
			String vatId = purchaser.getVatId();
			if(vatId != null && !vatId.isEmpty())
				partnerElement.addElement("IdentifikacijskaStevilka").addText(vatId);
		} else {
			partnerElement.addElement("Sifra").addText((defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0"));
			partnerElement.addElement("Naziv").addText("RAZNI KUPCI - FIZIČNE OSEBE");
		}
	}
	
	/**
	 * Formats with the given width and two decimals, then turns commas into dots, so a
	 * comma-decimal default locale still yields a dot. With width 10, 12.5 gives "     12.50",
	 * padding kept.
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces){
		 return String.format("%"+ numberOfPlaces+".2f", (value == null ? BigDecimal.ZERO : value)).replace(',','.');
	}
	/**
	 * Writes the generic default partner first, then one Stranka per distinct purchaser id across
	 * all invoices; the map skips ids already written.
	 */
	public void addPartners(List<ExportInvoiceSummary> invoiceSummaries, String nullPurchaserCodeValue) {
		Element strankeElement = docElement.addElement("Stranke");
		addPartnerElement(strankeElement, null, false, PartyCodingType.PARTY_CODE, nullPurchaserCodeValue);
		
		/**Glede da je prim stranka razni kupci=fizicne osebe, ter seznam unikaten, 
		 * gremo preko njega cez vse racune, saj je lahko ista stranka izmed vec kupcev, 
		 * evidentirana na istem ali vec racunih*/
		Map<Long,ExportPartySummary> partySummaryMap = new HashMap<Long, ExportPartySummary>();
		for(ExportInvoiceSummary invoiceSummary : invoiceSummaries){
			if(invoiceSummary.getPurchaserSummary() != null)
				if(!partySummaryMap.containsKey(invoiceSummary.getPurchaserSummary().getId())){
				addPartnerElement(strankeElement, invoiceSummary.getPurchaserSummary(), false, PartyCodingType.PARTY_CODE, nullPurchaserCodeValue);
				partySummaryMap.put(invoiceSummary.getPurchaserSummary().getId(), invoiceSummary.getPurchaserSummary());
			}
		}
	}
}
