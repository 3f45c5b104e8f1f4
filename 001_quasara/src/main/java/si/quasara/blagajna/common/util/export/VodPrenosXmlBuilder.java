/*
 * Builds a dom4j XML document with a root "Prenos" that holds a "Glava" header and a "Telo" body.
 * Callers add one "Dokument" per invoice through addInvoiceDokumentRecord or
 * addReceivedInvoiceDokumentRecord, attach a partner and "Knjizba" entries to the element it
 * returns, and finally call build(). The dataType given at construction decides both the document
 * kind text in each Dokument and the "PR"/"IR" code in each Knjizba. All dates are written as
 * yyyy-MM-dd through one static formatter.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.Application;
import si.quasara.common.BusinessException;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class VodPrenosXmlBuilder {

	public final static String DAVCNI_ZAVEZANEC = "Davcni_zavezanec";
	public final static String NEDAVCNI_ZAVEZANEC = "Nedavcni_zavezanec";
	
	/**
	 * Shared by every instance and used for every date element.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	private Document document;
	private Element docElement;
	private Element temeljniceElement;
	Element temeljnicaElement;
	Element teloElement;
	private ExportDataType dataType;
	
	/**
	 * The header is added before Telo so that it comes first in the output, and every later record
	 * is appended under this one Telo element.
	 */
	public VodPrenosXmlBuilder(ExportDataType dataType) {
		this.dataType = dataType;
		document = DocumentHelper.createDocument();
		Element prenosElement = document.addElement("Prenos");
		
		addGlavaElements(prenosElement);
		
		teloElement = prenosElement.addElement("Telo");
	}
	
	private static void addGlavaElements(Element prenosElement) {
		Element glavaElement = prenosElement.addElement("Glava");
		glavaElement.addElement("Program").addText("Examplesoft Advantik");
		glavaElement.addElement("Program_verzija").addText(Application.VERSION.getVersionWithoutBuild());
		glavaElement.addElement("Program_avtor").addText("Examplesoft d.o.o.");
		glavaElement.addElement("Verzija_xml").addText("0.1");
	}
	
	/**
	 * After the common elements, Datum_dur and the accounting period come from the document
	 * timestamp, while Datum_knjizenja, Datum_prejema_izdaje and Datum_ddv all use the bookkeeping
	 * timestamp. Child order follows the order of these calls.
	 */
	public Element addReceivedInvoiceDokumentRecord(ExportReceivedInvoiceSummary invoiceSummary, String documentNumber) {
		Element dokumentElement = createGenericDokumentElement(invoiceSummary, documentNumber, false);
		dokumentElement.addElement("Dobav_stevilka_dokumenta").addText(invoiceSummary.getOriginalInvoiceNumber());
		dokumentElement.addElement("Sklic").addText(invoiceSummary.getReference());
		dokumentElement.addElement("Datum_dur").addText(DATE_FORMAT.format(invoiceSummary.getDocumentTimestamp()));
		
		dokumentElement.addElement("Datum_knjizenja").addText(DATE_FORMAT.format(invoiceSummary.getBookKeepingDocumentTimestamp()));
		dokumentElement.addElement("Datum_prejema_izdaje").addText(DATE_FORMAT.format(invoiceSummary.getBookKeepingDocumentTimestamp()));
		addObracObdobjeElement(invoiceSummary.getDocumentTimestamp(), dokumentElement);

		dokumentElement.addElement("Datum_ddv").addText(DATE_FORMAT.format(invoiceSummary.getBookKeepingDocumentTimestamp()));
		
		return dokumentElement;
	}
	
	/**
	 * For issued invoices, Datum_dur, the period and Datum_ddv come from the dispatch-to date, and
	 * only Datum_knjizenja uses the bookkeeping timestamp.
	 */
	public Element addInvoiceDokumentRecord(ExportInvoiceSummary invoiceSummary, String documentNumber, boolean forceDomesticRegion) {
		Element dokumentElement = createGenericDokumentElement(invoiceSummary, documentNumber, forceDomesticRegion);
		dokumentElement.addElement("Datum_dur").addText(DATE_FORMAT.format(invoiceSummary.getDispatchToDate()));
		
		addObracObdobjeElement(invoiceSummary.getDispatchToDate(), dokumentElement);
		
		dokumentElement.addElement("Datum_knjizenja").addText(DATE_FORMAT.format(invoiceSummary.getBookKeepingDocumentTimestamp()));

		dokumentElement.addElement("Datum_ddv").addText(DATE_FORMAT.format(invoiceSummary.getDispatchToDate()));

		return dokumentElement;
	}
	
	private void addObracObdobjeElement(Date timestamp, Element element) {
		Element obracunskoObdobjeElement = element.addElement("Obracunsko_obdobje");
		// The month is written as DateUtils.getMonth plus one, so a value of 11 is written as 12.
		obracunskoObdobjeElement.addElement("Mesec").addText(String.valueOf(DateUtils.getMonth(timestamp) + 1));
		obracunskoObdobjeElement.addElement("Leto").addText(String.valueOf(DateUtils.getYear(timestamp)));
	}
	
	private Element createGenericDokumentElement(ExportInvoiceAbstractSummary invoiceSummary, String documentNumber, boolean forceDomesticRegion) {
		Element dokumentElement = teloElement.addElement("Dokument");
		// Any dataType other than RECEIVED_INVOICES gives "Izdani_racun".
		dokumentElement.addElement("Dokument").addText(dataType == ExportDataType.RECEIVED_INVOICES ? "Prejeti_racun" : "Izdani_racun");
		// When forceDomesticRegion is true, the summary's own region is ignored before the
		// mapping.
		dokumentElement.addElement("Trg").addText(VodMarketRegionMapper.value(forceDomesticRegion ? MarketRegion.DOMESTIC : invoiceSummary.getMarketRegion()));
		dokumentElement.addElement("Stevilka_dokumenta").addText(documentNumber);
		dokumentElement.addElement("Datum_dokumenta").addText(DATE_FORMAT.format(invoiceSummary.getDocumentTimestamp()));
		// Without a due date, both elements are left out. With one, both hold the same date.
		if (invoiceSummary.getPaymentDueDate() != null) {
			dokumentElement.addElement("Datum_zapadlosti").addText(DATE_FORMAT.format(invoiceSummary.getPaymentDueDate()));
			dokumentElement.addElement("Datum_predvidenega_placila").addText(DATE_FORMAT.format(invoiceSummary.getPaymentDueDate()));
		}
		return dokumentElement;
	}
	
	/**
	 * A summary with a VAT id set gets full partner data. An ident of null aborts the export with
	 * a BusinessException naming the coding type and party, and an empty ident falls back to
	 * defaultPartyCode. A null summary, or one without a VAT id, gets only a code, a name and the
	 * non-taxpayer status.
	 */
	public void addPartnerElement(Element dokumentElement, ExportPartySummary partySummary, PartyCodingType partyCodingType, String defaultPartyCode) {
		Element partnerElement = dokumentElement.addElement("Partner");
		if (partySummary != null && partySummary.isVatIdSet()) {
			String ident = partySummary.getIdentByType(partyCodingType, defaultPartyCode);
			if (ident == null) {
				throw new BusinessException("Pred izvozom je potrebno nastaviti vrednost za " + partyCodingType.toLocalizedString() + " na stranki " + partySummary.getName());
			} else if (ident.isEmpty()) {
				ident = defaultPartyCode;
			}
			partnerElement.addElement("Sifra").addText(ident);
			partnerElement.addElement("Naziv1").addText(partySummary.getName());
			partnerElement.addElement("Naslov").addText(StringUtils.emptyIfNull(partySummary.getAddressLine()));
			partnerElement.addElement("Postna_stevilka").addText(StringUtils.emptyIfNull(partySummary.getZipCode()));
			partnerElement.addElement("Kraj").addText(StringUtils.emptyIfNull(partySummary.getCity()));
			partnerElement.addElement("Drzava").addText(partySummary.getCountry() != null ? partySummary.getCountry().getCode() : "");
			// The status depends only on whether the VAT id string is non-empty, and the id
			// element below is added under the same test.
			partnerElement.addElement("DDV_status").addText(partySummary.getVatId() != null && !partySummary.getVatId().isEmpty() ? DAVCNI_ZAVEZANEC : NEDAVCNI_ZAVEZANEC);
			
			String vatId = partySummary.getVatId();
			
			if (vatId != null && !vatId.isEmpty()) {
				partnerElement.addElement("Identifikacijska_stevilka").addText(partySummary.getVatId());
			}
		} else {
			// An empty or null default code is written as "0".
			partnerElement.addElement("Sifra").addText(defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0");
			if (partySummary == null) {
				// With no party at all, a fixed name is written.
				partnerElement.addElement("Naziv1").addText("RAZNI KUPCI - FIZIČNE OSEBE");
			} else {
				partnerElement.addElement("Naziv1").addText(partySummary.getName());
			}
			partnerElement.addElement("DDV_status").addText(NEDAVCNI_ZAVEZANEC);
		}
	}

	/**
	 * Returns the live document, not a copy, so later add calls still change what the caller
	 * holds.
	 */
	public Document build() {
		return document;
	}
	
	/**
	 * A null value is written as zero. numberOfPlaces is only the minimum field width, and there
	 * are always two decimals. String.format uses the default locale, which may give a decimal
	 * comma: 1234.5 becomes "1234,50" and then "1234.50".
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
		return String.format("%" + numberOfPlaces + ".2f", value == null ? BigDecimal.ZERO : value).replace(',', '.');		
	}

	
	/**
	 * side must be non-null. DEBIT writes a Debet element, and every other side writes Kredit.
	 */
	public void addKnjizba(Element dokumentElement, Date bookKeepingTimestamp, BigDecimal value, 
			BigDecimal baseValue, VodExporter.KontoType vrstaKnjizbe, String konto, 
			String costCenter, BookKeepingAccountSide side) {
		Element knjizbaElement = dokumentElement.addElement("Knjizba");

		knjizbaElement.addElement("Vrsta_knjizbe").addText(vrstaKnjizbe.getXmlValue());
		// A day's POS income, grouped, has no due date: left out, as on its document.
		if (bookKeepingTimestamp != null) {
			knjizbaElement.addElement("Datum_zapadlosti").addText(DATE_FORMAT.format(bookKeepingTimestamp));
		}
		knjizbaElement.addElement("Vrsta_dokumenta").addText(dataType == ExportDataType.RECEIVED_INVOICES ? "PR" : "IR");
		knjizbaElement.addElement("Konto").addText(konto);
		knjizbaElement.addElement("Stroskovno_mesto").addText(costCenter);

		// A null value is written as 0.00.
		String valueString = formatDecimal(value, 2);
		
		if (side.equals(BookKeepingAccountSide.DEBIT)) {
			knjizbaElement.addElement("Debet").addText(valueString);
		} else { // credit
			knjizbaElement.addElement("Kredit").addText(valueString);
		}
		// Osnova is added only when a base value is given.
		if (baseValue != null) {
			knjizbaElement.addElement("Osnova").addText(formatDecimal(baseValue, 2));
		}
	}
}
