package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.util.StringUtils;

public class InvoiceHeaderWriter extends AbstractDursWriter {

    private static final String HEADERS_FILE_NAME = "IZPIS RACUNI GLAVE.TXT";
    private static final String HEADERS_META_FILE_NAME = "IZPIS RACUNI GLAVE META PODATKI.TXT";

    public InvoiceHeaderWriter(File outputFolder, AbstractDursZdavp2fExporter.VendorVatNumberProvider vendorVatNumberProvider)
            throws FileNotFoundException, UnsupportedEncodingException {
        super(outputFolder, vendorVatNumberProvider);
    }

    @Override
    String getFileName() {
        return HEADERS_FILE_NAME;
    }

    @Override
    String getMetaFileName() {
        return HEADERS_META_FILE_NAME;
    }

    @Override
    String[] getFieldNames(Date fromDate) {
        // There are 45 names, and their order must match the 45 values printLine adds. Moving or
        // removing one shifts every later column.
        return new String[]{
                "Dav st",
                "Rac dat",
                "Rac cas",
                "Rac nac",
                "Racst pp",
                "Racst en",
                "Racst zap",
                "Kupec",
                "Kupec id",
                "Rac vred",
                "Rac povr",
                "Rac plac",
                "Plac got",
                "Plac kart",
                "Plac ostalo",
                "Dav st zav",
                "Rac 9,5 % DDV osn",
                "Rac 9,5 % DDV",
                "Rac 22 % DDV osn",
                "Rac 22 % DDV",
                "Rac 8 % pav osn",
                "Rac 8 % pav",
                "Rac davki ostalo",
                "Rac oprosc",
                "Rac dob76a",
                "Rac neobd",
                "Rac poseb",
                "Oper oznaka",
                "Oper dav st",
                "Zoi", "Eor",
                "Eor nakn",
                "Sprem racst pp",
                "Sprem racst en",
                "Sprem racst zap",
                "Sprem rac dat",
                "Sprem rac cas",
                "Sprem vkr st",
                "Sprem vkr set",
                "Sprem vkr ser",
                "Sprem vkr dat",
                "Sprem nep dat",
                "Sprem nep cas",
                "Sprem nep st",
                "Rac opombe"
        };
    }

    @Override
    void printLine(Zdavp2fInvoiceSnapshot snapshot, int amendOrderNumber) {

        exporter.add(removeForbiddenCharacters(getVendorVatNumber())); // davcna stevilka izdajatelja racuna (dav st)
        // Date and time both come from the one invoice timestamp.
        exporter.add(DATE_FORMAT.format(snapshot.getInvoiceTimestamp())); // datum izdaje racuna (rac dat)
        exporter.add(TIME_FORMAT.format(snapshot.getInvoiceTimestamp())); // cas izdaje racuna (rac cas)
        exporter.add("B"); // vrsta racuna (rac nac)
        exporter.add(removeForbiddenCharacters(snapshot.getInvoiceNumberBusinessUnitPart())); // izpis racuna - poslovna enota (racst pp)
        exporter.add(removeForbiddenCharacters(snapshot.getInvoiceNumberWorkstationIdPart())); // izpis racuna - enota (racst en)
        exporter.add(removeForbiddenCharacters(snapshot.getInvoiceNumberSequencePart())); // izpis racuna - zaporedna st racuna (racst zap)
        // Forbidden characters are removed before truncating, so the 50-character limit applies to
        // the cleaned text. The same holds for the 20-character limit on the VAT id.
        exporter.add(StringUtils.trunc(removeForbiddenCharacters(snapshot.getPurchaserName()), 50)); // kupec racuna (kupec)

        exporter.add(StringUtils.trunc(removeForbiddenCharacters(snapshot.getPurchaserVatId()), 20)); // davcna st racuna oz. id kupca na racunu (kupec id)

        BigDecimal grossTotalAmount = snapshot.getGrossTotal().getAmount();
        // Invoice value and paid value are both the gross total. The discount column between them
        // is always empty.
        exporter.add(snapshot.isAmountShown() ? formatDecimal(grossTotalAmount) : ""); // vrednost racuna
        exporter.add(""); // vrednost rabata na racunu (rac povr)
        exporter.add(snapshot.isAmountShown() ? formatDecimal(grossTotalAmount) : ""); // vrednost placila (rac plac)
        exporter.add(snapshot.isPaymentAmountShown() ? formatDecimal(snapshot.getCashPayment().getAmount()) : ""); // placilo -> vrednost placila z gotovino (plac got)
        exporter.add(snapshot.isPaymentAmountShown() ? formatDecimal(snapshot.getCardPayment().getAmount()) : ""); // placilo -> vrednost placila s kreditno karticoo (plac kart)
        exporter.add(snapshot.isPaymentAmountShown() ? formatDecimal(snapshot.getOtherPayment().getAmount()) : ""); // placilo -> vrednost placila z drugimi sredstvi (plac ostalo)
        exporter.add(""); // davcna stevilka zavezanca z ddv, ki je izdal predracun ali racun (dav st zav)
        // The VAT and flat-rate columns need both flags. The non-taxable, reverse-charge and
        // tax-free bases below need only isPaymentAmountShown.
        exporter.add(snapshot.isPaymentAmountShown() && snapshot.isAmountShown() ? formatDecimal(snapshot.getLoVatBase().getAmount()) : ""); // ddv po stopnji 9,5% - osnova (rac 9,5 % DDV Osn)
        exporter.add(snapshot.isPaymentAmountShown() && snapshot.isAmountShown() ? formatDecimal(snapshot.getLoVatTotal().getAmount()) : ""); // ddv po stopnji  9,5 % (rac 9,5 % DDV)
        exporter.add(snapshot.isPaymentAmountShown() && snapshot.isAmountShown() ? formatDecimal(snapshot.getHiVatBase().getAmount()) : ""); // ddv po stopnji 22 % - osnova (rac 22 % DDV Osn)
        exporter.add(snapshot.isPaymentAmountShown() && snapshot.isAmountShown() ? formatDecimal(snapshot.getHiVatTotal().getAmount()) : ""); // ddv po stopnji  22 % (rac 22 % DDV)
        exporter.add(snapshot.isPaymentAmountShown() && snapshot.isAmountShown() ? formatDecimal(snapshot.getFlatRateCompansationRateVatBase().getAmount()) : ""); // pavsalni ddv po stopnji 8 % - osnova (rac 8 % pav Osn)
        exporter.add(snapshot.isPaymentAmountShown() && snapshot.isAmountShown() ? formatDecimal(snapshot.getFlatRateCompansationRateVatTotal().getAmount()) : ""); // pavsalni ddv po stopnji  8 % (rac 8 % pav)
        exporter.add(""); // ostali davki (rac davki ostalo)
        exporter.add(snapshot.isPaymentAmountShown() ? formatDecimal(snapshot.getNonTaxableBase().getAmount()) : ""); // osnova za oproscih (rac oprosc)
        exporter.add(snapshot.isPaymentAmountShown() ? formatDecimal(snapshot.getReverseChargeTaxBase().getAmount()) : ""); // osnova za prenos davcne obveznosti (rac dob76a)
        exporter.add(snapshot.isPaymentAmountShown() ? formatDecimal(snapshot.getTaxFreeBase().getAmount()) : ""); // osnova za neobdavcene dobave blaga in storitev (rac neobd)
        exporter.add(""); // rac poseb
        exporter.add(removeForbiddenCharacters(snapshot.getSalesAgentPublicName())); // oper oznaka prodajalca
        exporter.add(removeForbiddenCharacters(snapshot.getSalesAgentTaxNumber())); // oper dav st prodajalca
        exporter.add(removeForbiddenCharacters(snapshot.getZoi())); // zoi

        exporter.add(removeForbiddenCharacters(snapshot.getEor())); // eor
        exporter.add(snapshot.isInvoiceFiscalisedWithDelay() ? "1" : ""); // ali je bil racun naknadno fiskaliziran (eor nakn)

        // Exactly five columns are added on every path, with empties when the snapshot is not a
        // void or no replaced invoice is found. This keeps the later columns aligned.
        if (snapshot.isVoidOrder()) {
            Invoice replacedInvoice = snapshot.findReplacedInvoice();
            if (replacedInvoice != null) {
                DocumentNumber replacedInvoiceNumber = replacedInvoice.getNumber();
                // Index 0 of the full number is the business unit and index 1 is the workstation.
                // The sequence number comes from DocumentNumber.getNumber rather than from the
                // split.
                exporter.add(snapshot.getInvoiceNumberPart(replacedInvoiceNumber.getFullNumber(), 0)); // izpis racuna stornirane oz. kompenzirane postavke - poslovna enota (sprem racst pp)
                exporter.add(snapshot.getInvoiceNumberPart(replacedInvoiceNumber.getFullNumber(), 1)); // izpis racuna stornirane oz. kompenzirane postavke - enota (sprem racst en)
                exporter.add(String.valueOf(replacedInvoiceNumber.getNumber())); // izpis racuna stornirane oz. kompenzirane postavke - zaporedna st racuna(sprem racst zap)

                exporter.add(DATE_FORMAT.format(replacedInvoice.getTimestamp())); // datum izdaje stornacije ali kompenzacije -> datum izdaje stornaranega racuna (sprem rac dat)
                exporter.add(TIME_FORMAT.format(replacedInvoice.getTimestamp())); // cas izdaje stornacije ali kompenzacije -> cas izdaje stornaranega racuna (sprem rac cas)
            } else {
                exporter.addEmptyColumns(5);
            }
        } else {
            exporter.addEmptyColumns(5);
        }

        exporter.add(removeForbiddenCharacters(snapshot.getSalesBookInvoiceNumber())); // serijski blog -> izpis racuna zap st (sprem vkr st)
        exporter.add(removeForbiddenCharacters(snapshot.getSalesBookSetNumber())); // serijski blog -> set si (sprem vkr set)
        exporter.add(removeForbiddenCharacters(snapshot.getSalesBookSerialNumber())); // serijski blog -> zap st racuna v setu (sprem vkr ser)
        exporter.add(""); // sprem vkr dat

        // The amend columns are the only place amendOrderNumber and getAmendTimestamp are used.
        // Non-amend snapshots get three empties instead.
        if (snapshot.isAmendSnapshot()) {
            exporter.add(DATE_FORMAT.format(snapshot.getAmendTimestamp())); // datum storniranja oz. korekcije izdanega racuna (sprem nep dat)
            exporter.add(TIME_FORMAT.format(snapshot.getAmendTimestamp())); // cas storniranja oz. korekcije izdanega racuna (sprem nep cas)
            exporter.add(String.valueOf(amendOrderNumber)); // zaporedna st spremembe (sprem nep st)
        } else {
            exporter.addEmptyColumns(3);
        }

        exporter.add(""); // opombe

        // This is called once per header row, after all 45 values are added.
        handlePrintLine();
    }
}
