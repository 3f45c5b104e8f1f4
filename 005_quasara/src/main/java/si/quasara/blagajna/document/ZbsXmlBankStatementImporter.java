/*
 * Imports an XML statement package. The first Paket element carries a package date and a list of
 * Izpisek statements, each with its own number and its PostavkaPrometa entries. Each entry becomes
 * a LineSummary dated with the package date, tagged with its statement number and appended to
 * lines. Party, references, purpose and amount come from fixed child elements, and the amount
 * keeps whatever sign the file gives it. Any exception during reading or the walk is rethrown as a
 * UserException.
 */
package si.quasara.blagajna.document;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.till.data.BankStatementFileFormat;
import si.quasara.common.UserException;

public class ZbsXmlBankStatementImporter extends BankStatementImporter {

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Holds lines from all statements in the package in document order. Repeated imports append to
     * it.
     */
    private List<LineSummary> lines = new ArrayList<LineSummary>();

    public ZbsXmlBankStatementImporter() {

        super(BankStatementFileFormat.ZBS_XML);
    }
    
    @Override
    public void importStatementFromFile(File file) throws IOException {
        
        try {
            
            Document doc = XmlUtils.parseFile(file);
            processDocument(doc);
            
        } catch (Exception e) {
            
            // Every failure ends here, whether it is an unreadable file, a missing element, a bad
            // date or a bad number. It is reported with the FileNotFound message key.
            throw new UserException(e, I18n.i18n("BankStatementForm.FileNotFound", "File does not exist"));
            
        }
        
    }
    
    private void processDocument(Document doc) {

        // getElementsByTagName searches the whole tree, so Paket is found at any depth, and only
        // the first one is processed.
        Element paketElement = (Element)doc.getElementsByTagName("Paket").item(0);
        processPaketElement(paketElement);
        
    }

    private void processPaketElement(Element paketElement) {

        // A single package date is parsed here and given to every line; entries are not dated
        // individually.
        String datumPaketa = getDatumPaketa(paketElement, "VodilniZapis");
        
        Date datum;
        try {
            datum = DATE_FORMAT.parse(datumPaketa);
        } catch (ParseException e) {
            throw new RuntimeException("Cannot parse date " + datumPaketa);
        }
        
        Element izpiskiElement = XmlUtils.getChild(paketElement, "Izpiski");
        
        for (Element izpisekElement : XmlUtils.getChildren(izpiskiElement, "Izpisek")) {
            
            processIzpisekElement(izpisekElement, datum);
            
        }
        
    }

    private String getDatumPaketa(Element paketElement, String vodilniZapis) {
        Element vodilniZapisElement = XmlUtils.getChild(paketElement, "VodilniZapis");
        Element datumPaketaElement = XmlUtils.getChild(vodilniZapisElement, "DatumPaketa");
        return XmlUtils.getText(datumPaketaElement);
    }

    private void processIzpisekElement(Element izpisekElement, Date datum) {

        // Read from GlavaIzpiska/StevilkaIzpiska and shared by all entries of this Izpisek.
        String statementNumber = getStatementNumber(izpisekElement);
        
        Element prometElement = XmlUtils.getChild(izpisekElement, "Promet");
        
        for (Element postavkaPrometaElement : XmlUtils.getChildren(prometElement, "PostavkaPrometa")) {
            
            processPostavkaPrometaElement(postavkaPrometaElement, statementNumber, datum);
            
        }
        
    }

    private String getStatementNumber(Element izpisekElement) {

        Element glavaIzpiskaElement = XmlUtils.getChild(izpisekElement, "GlavaIzpiska");
        Element stevilkaIzpiskaElement = XmlUtils.getChild(glavaIzpiskaElement, "StevilkaIzpiska");
        return XmlUtils.getText(stevilkaIzpiskaElement);
        
    }

    private void processPostavkaPrometaElement(Element postavkaPrometaElement, String statementNumber, Date datum) {

        // The ordering party's reference becomes theirReference and the bank's reference becomes
        // ourReference in the LineSummary below.
        String referencaNalogodajalca = XmlUtils.getText(XmlUtils.getChild(postavkaPrometaElement, "ReferencnaOznakaNalogaNalogodajalca"));
        String referencaBanke = XmlUtils.getText(XmlUtils.getChild(postavkaPrometaElement, "ReferencnaOznakaNalogaBanke"));

        // For every entry, the party name and account come from the recipient block,
        // PodatkiOPrejemniku/Prejemnik.
        Element partyElement = XmlUtils.getChild(XmlUtils.getChild(postavkaPrometaElement, "PodatkiOPrejemniku"), "Prejemnik");

        String partyName = XmlUtils.getText(XmlUtils.getChild(partyElement, "Naziv"));
        String accountNumber = XmlUtils.getText(XmlUtils.getChild(partyElement, "StevilkaRacuna"));

        Element purposesOfPaymentElement = XmlUtils.getChild(postavkaPrometaElement, "PodatkiONakazilu");

        Element unstructuredReferenceElement = XmlUtils.getChild(purposesOfPaymentElement, "NestrukturiranaReferenca");
        
        String purposeOfPayment;
        // An unstructured reference wins. Otherwise the purpose joins Referenca and
        // DodatenOpisNamena with a space, so "R1" and "rent" give "R1 rent".
        if (unstructuredReferenceElement == null) {
            
            Element structuredReferenceElement = XmlUtils.getChild(purposesOfPaymentElement, "StrukturiranaReferenca");
            String referenca = XmlUtils.getText(XmlUtils.getChild(structuredReferenceElement, "Referenca"));
            String dodatenOpisNamena = XmlUtils.getText(XmlUtils.getChild(structuredReferenceElement, "DodatenOpisNamena"));
            
            purposeOfPayment = referenca + " " + dodatenOpisNamena;
            
        } else {
            
            purposeOfPayment = XmlUtils.getText(unstructuredReferenceElement);
            
        }
        
        Element znesekElement = XmlUtils.getChild(postavkaPrometaElement, "Znesek");
        Element znesek2Element = XmlUtils.getChild(znesekElement, "Znesek");
        // The nested Znesek text is parsed with BigDecimal, so it must use a dot as the decimal
        // separator.
        BigDecimal amount = new BigDecimal(XmlUtils.getText(znesek2Element));
        
        Element oznakaValuteElement = XmlUtils.getChild(znesekElement, "OznakaValute");
        String oznakaValute = XmlUtils.getText(oznakaValuteElement);
        // The currency is looked up by the code in OznakaValute, which sits beside the amount
        // inside the outer Znesek.
        Currency currency = Currency.getCurrencyByCode(oznakaValute);
        
        Money money = new Money(amount, currency);
        
        lines.add(
             new LineSummary(
                  partyName, 
                  accountNumber, 
                  purposeOfPayment, 
                  referencaBanke, 
                  referencaNalogodajalca,
                  money, 
                  datum, 
                  statementNumber));
        
    }

    @Override
    public List<LineSummary> getBankStatementLines() {
        return lines;
    }

    @Override
    public int size() {
        return lines.size();
    }

    @Override
    public String getDescription() {
        return "ZbsXML";
    }

    @Override
    public boolean fileNameMatches(String name) {
        // Any name ending in ".xml" is accepted; the content is checked only when importing.
        return name.endsWith(".xml");
    }

}
