/*
 * Builds a dom4j XML document with a Prenos root that holds a fixed Glava header and a Telo body
 * of Dokument records for issued or received invoices. The constructor creates the header and the
 * body. Callers then add one record per invoice through addInvoiceDokumentRecord or
 * addReceivedInvoiceDokumentRecord, attach a Partner and Knjizba entries to the returned element,
 * and fetch the result with build. The data type given at construction decides the document kind
 * text and the PR/IR code of every posting. Dates are written as yyyy-MM-dd, and amounts with two
 * decimals and a dot separator.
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

	public static final String DAVCNI_ZAVEZANEC = "Davcni_zavezanec";
	public static final String NEDAVCNI_ZAVEZANEC = "Nedavcni_zavezanec";
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private Document document;
	private Element docElement;
	private Element temeljniceElement;
	Element temeljnicaElement;
	Element teloElement;
	private ExportDataType dataType;


	/**
	 * Glava is added before Telo, so the header precedes the body. build returns this same
	 * document, so records added after build still appear in it.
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
		glavaElement.addElement("Program").addText("Examplesoft Register");
		glavaElement.addElement("Program_verzija").addText(Application.VERSION.getVersionWithoutBuild());
		glavaElement.addElement("Program_avtor").addText("Examplesoft d.o.o.");
		glavaElement.addElement("Verzija_xml").addText("0.1");
	}

	/**
	 * Adds the supplier's invoice number and reference, and uses the document timestamp for
	 * Datum_dur, the received date and the accounting period. Datum_knjizenja and Datum_ddv are
	 * written empty. Elements appear in call order, so reordering these lines changes the XML
	 * layout.
	 */
	public Element addReceivedInvoiceDokumentRecord(ExportReceivedInvoiceSummary invoiceSummary, String documentNumber) {
		Element dokumentElement = createGenericDokumentElement(invoiceSummary, documentNumber);
		dokumentElement.addElement("Dobav_stevilka_dokumenta").addText(invoiceSummary.getOriginalInvoiceNumber());
		dokumentElement.addElement("Sklic").addText(invoiceSummary.getReference());
		dokumentElement.addElement("Datum_dur").addText(DATE_FORMAT.format(invoiceSummary.getDocumentTimestamp()));
		dokumentElement.addElement("Datum_knjizenja").addText("");
		dokumentElement.addElement("Datum_prejema_izdaje").addText(DATE_FORMAT.format(invoiceSummary.getDocumentTimestamp()));
		addObracObdobjeElement(invoiceSummary.getDocumentTimestamp(), dokumentElement);
		dokumentElement.addElement("Datum_ddv").addText("");
		return dokumentElement;
	}

	/**
	 * Uses the dispatch end date for Datum_dur, the accounting period and Datum_ddv, and uses the
	 * bookkeeping document timestamp for Datum_knjizenja.
	 */
	public Element addInvoiceDokumentRecord(ExportInvoiceSummary invoiceSummary, String documentNumber) {
		Element dokumentElement = createGenericDokumentElement(invoiceSummary, documentNumber);
		dokumentElement.addElement("Datum_dur").addText(DATE_FORMAT.format(invoiceSummary.getDispatchToDate()));
		addObracObdobjeElement(invoiceSummary.getDispatchToDate(), dokumentElement);
		dokumentElement.addElement("Datum_knjizenja").addText(DATE_FORMAT.format(invoiceSummary.getBookKeepingDocumentTimestamp()));
		dokumentElement.addElement("Datum_ddv").addText(DATE_FORMAT.format(invoiceSummary.getDispatchToDate()));
		return dokumentElement;
	}

	private void addObracObdobjeElement(Date timestamp, Element element) {
		Element obracunskoObdobjeElement = element.addElement("Obracunsko_obdobje");
		obracunskoObdobjeElement.addElement("Mesec").addText(String.valueOf(DateUtils.getMonth(timestamp) + 1));
		obracunskoObdobjeElement.addElement("Leto").addText(String.valueOf(DateUtils.getYear(timestamp)));
	}

	/**
	 * Holds the part common to both record kinds. The record is appended to Telo, its inner
	 * Dokument text names the kind according to the data type, and Trg comes from mapping the
	 * market region. The due date fills both Datum_zapadlosti and Datum_predvidenega_placila, but
	 * only when it is set.
	 */
	private Element createGenericDokumentElement(ExportInvoiceAbstractSummary invoiceSummary, String documentNumber) {
		Element dokumentElement = teloElement.addElement("Dokument");
		dokumentElement.addElement("Dokument").addText(dataType==ExportDataType.RECEIVED_INVOICES ? "Prejeti_racun" : "Izdani_racun");
		dokumentElement.addElement("Trg").addText(VodMarketRegionMapper.value(invoiceSummary.getMarketRegion()));
		dokumentElement.addElement("Stevilka_dokumenta").addText(documentNumber);
		dokumentElement.addElement("Datum_dokumenta").addText(DATE_FORMAT.format(invoiceSummary.getDocumentTimestamp()));
		if (invoiceSummary.getPaymentDueDate() != null) {
			dokumentElement.addElement("Datum_zapadlosti").addText(DATE_FORMAT.format(invoiceSummary.getPaymentDueDate()));
			dokumentElement.addElement("Datum_predvidenega_placila").addText(DATE_FORMAT.format(invoiceSummary.getPaymentDueDate()));
		}
		return dokumentElement;
	}

	/**
	 * A missing party, or one without a VAT id, becomes a generic private-buyer partner whose code
	 * is defaultPartyCode, or "0" when that is null or empty. Otherwise an identifier of the
	 * chosen coding type is required: null aborts with a BusinessException naming the party, while
	 * an empty value falls back to defaultPartyCode.
	 */
	public void addPartnerElement(Element dokumentElement, ExportPartySummary partySummary, PartyCodingType partyCodingType, String defaultPartyCode) {
		Element partnerElement = dokumentElement.addElement("Partner");

		if (partySummary == null || !partySummary.isVatIdSet()) {
			partnerElement.addElement("Sifra").addText(defaultPartyCode == null || defaultPartyCode.isEmpty() ? "0" : defaultPartyCode);
			partnerElement.addElement("Naziv1").addText("RAZNI KUPCI - FIZIČNE OSEBE");
			return;
		}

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
		// Optional address fields are written as empty elements rather than left out, so every
		// issuer-side partner has the same child elements.
		partnerElement.addElement("Drzava").addText(partySummary.getCountry() != null ? partySummary.getCountry().getCode() : "");
		partnerElement.addElement("DDV_status").addText(partySummary.getVatId() == null || partySummary.getVatId().isEmpty() ? "Nedavcni_zavezanec" : "Davcni_zavezanec");

		String vatId = partySummary.getVatId();
		if (vatId != null && !vatId.isEmpty()) {
			partnerElement.addElement("Identifikacijska_stevilka").addText(partySummary.getVatId());
		}
	}

	public Document build() {
		return document;
	}

	/**
	 * numberOfPlaces sets the minimum field width, not the decimals, which are always two; null is
	 * formatted as zero. String.format follows the default locale, so in a comma-decimal locale
	 * 1234.5 first becomes "1234,50", and the replace turns it into "1234.50".
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
		return String.format("%" + numberOfPlaces + ".2f", value == null ? BigDecimal.ZERO : value).replace(',', '.');
	}

	/**
	 * Appends one posting to the record. The bookkeeping timestamp is written as its due date, the
	 * document type code is PR for received invoices and IR otherwise, and the amount goes into
	 * Debet or Kredit depending on side. Osnova is added only when baseValue is not null.
	 */
	public void addKnjizba(Element dokumentElement, Date bookKeepingTimestamp, BigDecimal value, BigDecimal baseValue, VodExporter.KontoType vrstaKnjizbe, String konto, String costCenter, BookKeepingAccountSide side) {
		Element knjizbaElement = dokumentElement.addElement("Knjizba");
		knjizbaElement.addElement("Vrsta_knjizbe").addText(vrstaKnjizbe.getXmlValue());
		knjizbaElement.addElement("Datum_zapadlosti").addText(DATE_FORMAT.format(bookKeepingTimestamp));
		knjizbaElement.addElement("Vrsta_dokumenta").addText(dataType==ExportDataType.RECEIVED_INVOICES ? "PR" : "IR");
		knjizbaElement.addElement("Konto").addText(konto);
		knjizbaElement.addElement("Stroskovno_mesto").addText(costCenter);

		String valueString = formatDecimal(value, 2);
		// Any side other than DEBIT is written as Kredit.
		if (side.equals(BookKeepingAccountSide.DEBIT)) {
			knjizbaElement.addElement("Debet").addText(valueString);
		} else {
			knjizbaElement.addElement("Kredit").addText(valueString);
		}
		if (baseValue != null) {
			knjizbaElement.addElement("Osnova").addText(formatDecimal(baseValue, 2));
		}
	}
}
