/*
 * Writes the item file of the export, with one row per snapshot line. Each row begins with the
 * issuer VAT number, the invoice date and time, and the three invoice number parts, which are the
 * same keys that open a header row. getFieldNames gives the 23 column titles. printLine emits
 * exactly 23 values in that order for each line, then calls handlePrintLine to end the row.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import si.quasara.common.util.StringUtils;

public class InvoiceLineWriter extends AbstractDursWriter {

    private static final String LINES_FILE_NAME = "IZPIS RACUNI POSTAVKE.TXT";
    private static final String LINES_META_FILE_NAME = "IZPIS RACUNI POSTAVKE META PODATKI.TXT";

    public InvoiceLineWriter(File outputFolder, AbstractDursZdavp2fExporter.VendorVatNumberProvider vendorVatNumberProvider)
            throws FileNotFoundException, UnsupportedEncodingException {
        super(outputFolder, vendorVatNumberProvider);
    }

    @Override
    String getFileName() {
        return LINES_FILE_NAME;
    }

    @Override
    String getMetaFileName() {
        return LINES_META_FILE_NAME;
    }

    /**
     * The order here must match the order of the exporter.add calls in printLine. Adding a column
     * means adding a value at the same position there.
     */
    @Override
    String[] getFieldNames(Date fromDate) {
        return new String[]{
                "Dav st",
                "Rac dat",
                "Rac cas",
                "Racst pp",
                "Racst en",
                "Racst zap",
                "Dav st zav",
                "Post id",
                "Post opis",
                "Post kol",
                "Post em",
                "Post em cena",
                "Post vrednost",
                "Post 9,5 % DDV",
                "Post 22 % DDV",
                "Post 8 % pav",
                "Post davki ostalo",
                "Post oprosc",
                "Post dob76a",
                "Post neobd",
                "Post poseb",
                "Sprem nep st",
                "Post opombe",
        };
    }

    @Override
    void printLine(Zdavp2fInvoiceSnapshot snapshot, int amendOrderNumber) {
        // A snapshot that declines order lines gets no rows in this file at all.
        if (!snapshot.shouldPrintOrderLines()) {
            return;
        }

        List<InvoiceSnapshotLine> lines = snapshot.getLinesForPrint();
        // orderNumber is 1-based and is used here only to index the list. An empty list writes
        // nothing.
        for (int orderNumber = 1; orderNumber <= lines.size(); orderNumber++) {
            InvoiceSnapshotLine line = lines.get(orderNumber - 1);

            exporter.add(removeForbiddenCharacters(getVendorVatNumber())); // davcna st izdajatelja racuna
            exporter.add(DATE_FORMAT.format(snapshot.getInvoiceTimestamp())); // datum izdaje racuna (Rac dat)
            exporter.add(TIME_FORMAT.format(snapshot.getInvoiceTimestamp())); // cas izdaje racuna (Rac cas)
            exporter.add(removeForbiddenCharacters(snapshot.getInvoiceNumberBusinessUnitPart())); // Izpis racuna -> poslovna enota
            exporter.add(removeForbiddenCharacters(snapshot.getInvoiceNumberWorkstationIdPart())); // Izpis racuna -> enota
            exporter.add(removeForbiddenCharacters(snapshot.getInvoiceNumberSequencePart())); // Izpis racuna -> zaporedna st racuna

            exporter.add(""); // davcna st zavezanca z DDV

            // A null product code becomes "" before forbidden characters are stripped. The name is
            // truncated to 50 characters after stripping, so the limit counts the cleaned text.
            exporter.add(removeForbiddenCharacters(StringUtils.emptyIfNull(line.getProductCode())));
            exporter.add(StringUtils.trunc(removeForbiddenCharacters(line.getProductName()), 50)); // Post opis
            BigDecimal quantityAmount = line.getQuantity().getAmount();
            // Quantity is formatted with 8 decimals, while most amounts use formatDecimal's
            // default precision.
            exporter.add(formatDecimal(quantityAmount, 8)); // Post kol
            exporter.add(line.getQuantity().getMetric().toLocalizedString());

            // The net unit price is written even when isAmountShown is false, whereas the amount
            // columns after it are blank in that case.
            exporter.add(formatDecimal(line.getNetUnitPrice().getAmount())); // Post em cena
            // This column receives the gross unit price with 8 decimals.
            exporter.add(snapshot.isAmountShown() ? formatDecimal(line.getGrossUnitPrice().getAmount(), 8) : ""); // Post vrednost
            exporter.add(snapshot.isAmountShown() ? formatDecimal(line.getLoVat().getAmount()) : ""); // Post 9,5 % ddv
            exporter.add(snapshot.isAmountShown() ? formatDecimal(line.getHiVat().getAmount()) : ""); // Post 22 % ddv
            exporter.add(snapshot.isAmountShown() ? formatDecimal(line.getSloFlatRateCompensationVat().getAmount()) : ""); // Post 8 % pav

            exporter.add(""); // Post davki ostalo,
            exporter.add(snapshot.isAmountShown() ? formatDecimal(line.getNonTaxableBase().getAmount()) : ""); // Post oprosc
            exporter.add(snapshot.isAmountShown() ? formatDecimal(line.getReverseChargeTaxBase().getAmount()) : ""); // Post dob76a
            exporter.add(snapshot.isAmountShown() ? formatDecimal(line.getTaxFreeBase().getAmount()) : ""); // Post neobd
            exporter.add(""); // Post poseb
            // Only amend snapshots fill this column, with the same amend order number that the
            // header writer puts in its own "Sprem nep st" column.
            exporter.add(snapshot.isAmendSnapshot() ? String.valueOf(amendOrderNumber) : ""); // Sprem nep st
            exporter.add(""); // Post opombe

            // Ends the current row; it runs once per line, inside the loop.
            handlePrintLine();
        }
    }
}
