/*
 * Builds a dom4j XML document whose root element "Prenos" holds one "Knjizba" booking record for
 * each addRecord call that has a non-blank account. The export data type given to the constructor
 * decides two things: which date fills the accounting period, and whether VAT entries go under
 * "Pr" or "Ir". Each record holds the document metadata, a partner block and the amount under a
 * debit or credit element. Header records also get VAT book entries, one per tax summary. Call
 * addRecord as often as needed, then build, which returns the same document the records were added
 * to.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.export.vasco.data.VascoTaxType;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Utility for building document element for export files for vasco
 */
public class VascoPrenosXmlBuilder {

    /**
     * One shared formatter writes every date element as year-month-day, for example 2024-03-07
     * style.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private Document document;
    /**
     * The "Prenos" root that every finished record is appended to.
     */
    private Element docElement;
    /**
     * Fixed per builder; it decides the accounting period date and the Pr/Ir choice for all
     * records.
     */
    private ExportDataType dataType;

    public VascoPrenosXmlBuilder(ExportDataType dataType) {
        this.dataType = dataType;
        document = DocumentHelper.createDocument();
        docElement = addDocHeader(document);
    }

    /**
     * Writes the schema location and the xsi namespace declaration as plain attributes on the
     * root.
     */
    private static Element addDocHeader(Document document) {
        Element element = document.addElement("Prenos"); //$NON-NLS-1$
        element.addAttribute("xsi:noNamespaceSchemaLocation", "http://www.vasco.si/xml/vasco-kn-21.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
        element.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"); //$NON-NLS-1$ //$NON-NLS-2$
        return element;
    }

    /**
     * Uses the document timestamp as the VAT timestamp as well. It wraps the one tax summary in a
     * singleton collection, so a header record always has a non-empty collection and gets a Pr/Ir
     * element.
     */
    public void addRecord(Date documentTimestamp,
                          String document,
                          String documentDescription,
                          String account,
                          BookKeepingAccountSide accountSide,
                          BigDecimal amount,
                          String costCenter,
                          String reference,
                          Date paymentDueDate,
                          BasicTaxSummary taxSummary,
                          BasicPartySummary purchaser,
                          boolean addOnlyCode,
                          boolean header,
                          PartyCodingType partyCodingType,
                          String defaultPartyCode,
                          String symbol,
                          MarketRegion marketRegion,
                          String originalDocument) {

        addRecord(documentTimestamp, documentTimestamp, document, documentDescription, account, accountSide, amount, costCenter, reference,
                paymentDueDate, Collections.singleton(taxSummary), purchaser, addOnlyCode, header, partyCodingType, defaultPartyCode, symbol, marketRegion, originalDocument);
    }

    /**
     * A null or blank account drops the whole record without error. The other elements are
     * appended in the order written here, which is the order they take in the output.
     */
    public void addRecord(Date documentTimestamp,
                          Date vatTimestamp,
                          String document,
                          String documentDescription,
                          String account,
                          BookKeepingAccountSide accountSide,
                          BigDecimal amount,
                          String costCenter,
                          String reference,
                          Date paymentDueDate,
                          Collection<? extends BasicTaxSummary> taxesSummaries,
                          BasicPartySummary purchaser,
                          boolean addOnlyCode,
                          boolean header,
                          PartyCodingType partyCodingType,
                          String defaultPartyCode,
                          String symbol,
                          MarketRegion marketRegion,
                          String originalDocument) {

        if (account == null || account.trim().isEmpty()) {
            return;
        }

        Element element = DocumentHelper.createElement("Knjizba");

        //Metadata
        element.addElement("Simbol").addText(symbol); //$NON-NLS-1$
        element.addElement("Dokument").addText(document); //$NON-NLS-1$
        // The booking date is the current date when the record is added, not a passed-in date, so
        // exporting the same data on different days gives different output.
        element.addElement("Datum_knjizenja").addText(DATE_FORMAT.format(new Date())); //$NON-NLS-1$
        // Received invoices use the document date for the period; every other data type uses the
        // VAT date.
        addObracObdobjeElement(getObracObdobjeDate(documentTimestamp,vatTimestamp), element);
        element.addElement("Datum_dokumenta").addText(DATE_FORMAT.format(documentTimestamp)); //$NON-NLS-1$
        Element opisDokumentElement = element.addElement("Opis_dokumenta"); //$NON-NLS-1$
        opisDokumentElement.addText(StringUtils.emptyIfNull(documentDescription));

        element.addElement("Konto").addText(account); //$NON-NLS-1$

        // partner
        addPartnerElement(element, purchaser, addOnlyCode, partyCodingType, defaultPartyCode);

        element.addElement("Sm").addText(costCenter); //$NON-NLS-1$

        // Chooses "Debet" or "Kredit" by side and pads the amount to 18 characters with two
        // decimals. For example, 1234.5 becomes 11 spaces followed by 1234.50, and a null amount
        // is written as 0.00.
        element.addElement(getAccountSideElementName(accountSide)).addText(formatDecimal(amount, 18));
        element.addElement("Otvoritev").addText("0"); //$NON-NLS-1$ //$NON-NLS-2$

        // VAT book data only goes on header records. Their VAT timestamp fills both VAT date
        // elements.
        if (header) {
            addVatBookElements(vatTimestamp, paymentDueDate, taxesSummaries, element, isReceivedInvoice(), marketRegion);
        }

        if (reference != null) {
            element.addElement("Veza").addText(reference); //$NON-NLS-1$
        }

        if (originalDocument != null) {
            element.addElement("Racun").addText(originalDocument);
        }

        // The record joins the document only after all its elements are built. An exception from
        // the partner or VAT steps therefore leaves nothing from this record behind.
        docElement.add(element);
    }

    private Date getObracObdobjeDate(Date documentTimestamp, Date vatTimestamp) {
        switch (dataType) {
            case RECEIVED_INVOICES:
                return documentTimestamp;
            default:
                return vatTimestamp;
        }
    }

    private boolean isReceivedInvoice() {
        return dataType.equals(ExportDataType.RECEIVED_INVOICES);
    }


    public Document build() {
        return document;
    }

    /**
     * CREDIT and DEBIT are the only sides mapped; any other value throws IllegalArgumentException,
     * and a null side fails in the switch itself.
     */
    private static String getAccountSideElementName(BookKeepingAccountSide accountSide) {
        switch (accountSide) {
            case CREDIT:
                return "Kredit";
            case DEBIT:
                return "Debet";
        }
        throw new IllegalArgumentException();
    }


    /**
     * Proti_konto is always added as an empty element, and Rok_placila only when a due date
     * exists. An empty collection adds no Pr/Ir block and no VAT dates. The parameter named
     * documentTimestamp receives the caller's VAT timestamp.
     */
    private static void addVatBookElements(Date documentTimestamp,
                                           Date paymentDueDate,
                                           Collection<? extends BasicTaxSummary> taxesSummaries,
                                           Element element,
                                           boolean receivedInvoice,
                                           MarketRegion marketRegion) {

        element.addElement("Proti_konto");
        if (paymentDueDate != null) {
            element.addElement("Rok_placila").addText(DATE_FORMAT.format(paymentDueDate)); //$NON-NLS-1$
        }

        if (!taxesSummaries.isEmpty()) {
            Element invoiceExportElement = element.addElement(receivedInvoice ? "Pr" : "Ir");

            for (BasicTaxSummary taxSummary : taxesSummaries) {
                // A null market region also counts as non-domestic here, because only DOMESTIC
                // fails the comparison.
                boolean isReceivedNonDomestic = receivedInvoice && marketRegion != MarketRegion.DOMESTIC;
                // For received non-domestic invoices, the tag is looked up for the fixed
                // percentage 98.00 instead of the summary's own rate. A rate with no tag aborts
                // the export with a localized UserException.
                String vascoTaxTag = VascoTaxType.getVascoTaxType(isReceivedNonDomestic ? new BigDecimal("98.00") : taxSummary.getPercentage(), receivedInvoice);
                if (vascoTaxTag == null) {
                    throw new UserException(I18n.i18n("ExportToVasco.UnsupportedTaxType",
                            "Unsupported tax {0}%! Order lines with this tax type will not be exported.", taxSummary.getPercentage()));
                }

                addVatBookElement(invoiceExportElement, taxSummary, vascoTaxTag, marketRegion, receivedInvoice);
                // Received non-domestic invoices get a second Ddv entry for each summary. Its tag
                // is looked up for 99.00 and it uses the same amounts.
                if(isReceivedNonDomestic) {
                    addVatBookElement(invoiceExportElement, taxSummary, VascoTaxType.getVascoTaxType(new BigDecimal("99.00"), true), marketRegion, receivedInvoice);
                }
            }
            // Both VAT dates are written once, after all Ddv entries, and take the same value.
            invoiceExportElement.addElement("Datum_za_ddv").addText(DATE_FORMAT.format(documentTimestamp)); //$NON-NLS-1$
            invoiceExportElement.addElement("Datum_prejema").addText(DATE_FORMAT.format(documentTimestamp)); //$NON-NLS-1$
        }
    }

    /**
     * Writes one Ddv entry. Base and tax amounts are padded to 10 characters with two decimals,
     * and the page element Stran is always "1".
     */
    private static void addVatBookElement(Element invoiceExportElement, BasicTaxSummary taxSummary, String vascoTaxTag, MarketRegion marketRegion, boolean receivedInvoice) {
        Element invoiceVatElement = invoiceExportElement.addElement("Ddv");
        BigDecimal netAmount = taxSummary.getNetAmount();
        BigDecimal taxAmount = taxSummary.getTaxAmount();

        boolean isReceivedNonDomestic = receivedInvoice && marketRegion != MarketRegion.DOMESTIC;
        // For received non-domestic invoices, the summary's tax amount is replaced by net times
        // 0.22. A net of 100.00 thus gives Znesek 22.00 after two-decimal formatting.
        if(isReceivedNonDomestic) {
            taxAmount = netAmount.multiply(new BigDecimal(0.22));
        }


        invoiceVatElement.addElement("Vrsta_ddv").addText(vascoTaxTag);

        invoiceVatElement.addElement("Osnova").addText(formatDecimal(netAmount, 10));
        invoiceVatElement.addElement("Znesek").addText(formatDecimal(taxAmount, 10));

        if(isReceivedNonDomestic) {
            Element vrstaKnjigeElement = invoiceVatElement.addElement("Vrsta_knjige");
            // EU gives code "41"; any other non-domestic region, including null, gives "51".
            vrstaKnjigeElement.addElement("sifra").addText(marketRegion == MarketRegion.EU ? "41" : "51");
        }

        invoiceVatElement.addElement("Stran").addText("1");

    }

    /**
     * Adds one to the value from DateUtils.getMonth, so a month it reports as 0 is written as 1.
     * The year is written as returned.
     */
    private static void addObracObdobjeElement(Date documentTimestamp, Element element) {
        Element invoiceIntervalElement = element.addElement("Obracunsko_obdobje"); //$NON-NLS-1$
        invoiceIntervalElement.addElement("Mesec").addText("" + (DateUtils.getMonth(documentTimestamp) + 1)); //$NON-NLS-1$ //$NON-NLS-2$
        invoiceIntervalElement.addElement("Leto").addText("" + DateUtils.getYear(documentTimestamp)); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Without a purchaser, only Sifra is written, using the default party code or "0" when that
     * code is null or empty. With a purchaser, the code comes from the chosen coding type; a
     * missing code aborts the export with a message naming the coding type and the party.
     */
    private static void addPartnerElement(Element element,
                                          BasicPartySummary purchaser,
                                          boolean addOnlyCode,
                                          PartyCodingType partyCodingType,
                                          String defaultPartyCode) {
        Element partnerElement = element.addElement("Partner"); //$NON-NLS-1$
        if (purchaser == null) {
            partnerElement.addElement("Sifra").addText(defaultPartyCode != null && !defaultPartyCode.isEmpty() ? defaultPartyCode : "0"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            String ident = purchaser.getIdentByType(partyCodingType, defaultPartyCode);
            if (ident == null) {
                throw new BusinessException("Pred izvozom je potrebno nastaviti vrednost za " +
                        partyCodingType.toLocalizedString()
                        + " na stranki " + purchaser.getName());
            }
            partnerElement.addElement("Sifra").addText(ident); //$NON-NLS-1$
            // Code-only mode stops after Sifra and skips name, address and tax identifiers.
            if (addOnlyCode) {
                return;
            }
            String partyName = ""; //$NON-NLS-1$
            if (purchaser.getName() != null) {
                partyName = StringUtils.removeMultispaces(purchaser.getName());
            }
            // Repeated spaces are collapsed before the name is split at 40 characters. A
            // 55-character name puts 40 characters in Naziv1 and the remaining 15 in Naziv2, which
            // has no length limit.
            partnerElement.addElement("Naziv1").addText(partyName.length() > 40 ? partyName.substring(0, 40) : partyName); //$NON-NLS-1$
            if (partyName.length() > 40) {
                Element naziv2Element = partnerElement.addElement("Naziv2"); //$NON-NLS-1$
                naziv2Element.addText(partyName.substring(40, partyName.length()));
            }

            String addressLine = purchaser.getAddressLine();
            if (addressLine != null) {
                partnerElement.addElement("Naslov").addText(addressLine); //$NON-NLS-1$
            }

            String zipCode = purchaser.getZipCode();
            String city = purchaser.getCity();
            if (zipCode != null || city != null) {
                // A missing zip or city is replaced by empty text. A city with no zip code
                // therefore is written with a leading space.
                partnerElement.addElement("Posta")
                        .addText(StringUtils.emptyIfNull(zipCode) + " " //$NON-NLS-1$
                                + StringUtils.emptyIfNull(city)); //$NON-NLS-1$
            }

            Country country = purchaser.getCountry();
            if (country != null) {
                partnerElement.addElement("Drzava").addText(country.toLocalizedString()); //$NON-NLS-1$
            }

            String vatId = purchaser.getVatId();
            if (vatId != null && !vatId.isEmpty()) {
                partnerElement.addElement("Identifikacijska_stevilka").addText(vatId); //$NON-NLS-1$
                // Davcna_stevilka gets the extractDigits result of the VAT id and is omitted when
                // that result is empty. The full VAT id is always written first.
                String vatNumber = StringUtils.extractDigits(vatId);
                if (!vatNumber.isEmpty()) {
                    partnerElement.addElement("Davcna_stevilka").addText(vatNumber); //$NON-NLS-1$
                }
            }
            String emso = purchaser.getEmso();
            if (emso != null && !emso.isEmpty()) {
                partnerElement.addElement("Maticna_stevilka").addText(emso); //$NON-NLS-1$
            }
        }
    }

    /**
     * Formats with the default locale and then turns any comma into a dot, so locales that use a
     * decimal comma still write a dot. Formatter rounds a BigDecimal half-up, so 12.345 at width
     * 10 becomes five spaces followed by 12.35.
     */
    private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
        return String.format("%" + numberOfPlaces + ".2f", value == null ? BigDecimal.ZERO : value).replace(',', '.');
    }

}
