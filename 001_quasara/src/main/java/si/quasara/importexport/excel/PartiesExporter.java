/*
 * Supplies the sheet title, the header titles and the per-party cell list that
 * AbstractExporter.exportToExcelFile writes. The cell order in convertToRow must match both
 * COLUMNS and the indexes AbstractPartyImporter reads. Adding or moving a column therefore means
 * changing all three together.
 */
package si.quasara.importexport.excel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import si.quasara.importexport.excel.data.Party;

/**
 * Writes organizations to a sheet in the column layout that AbstractPartyImporter reads.
 */
public class PartiesExporter extends AbstractExporter<Party> {

    /**
     * 28 titles; indexes 7–12 are the address block written by addGeographicAddress and read back
     * by getGeographicAddress(row, 7).
     */
    public static final List<String> COLUMNS = Arrays.asList("Naziv", "Šifra", "Opis", "Davčni zavezanec",
            "Davčna številka", "ID za DDV", "TRR", "Naslov", "Naslov 2", "Poštna številka", "Kraj", "Občina", "Država",
            "Telefon", "Telefon 2", "Faks", "E-pošta", "E-pošta 2", "Spletna stran", "Kupec", "Dobavitelj",
            "Rok plačila (dni)", "Največji popust (%)", "Največji dolg", "Panoga", "Trenutni program",
            "Odgovorna oseba", "Funkcija odgovorne osebe");

    public PartiesExporter(Locale locale) {
        super(locale);
    }

    @Override
    protected String getSheetTitle() {
        return "Partnerji";
    }

    @Override
    protected void addHeaderRow(ExcelExporter exporter) {
        addHeaderRow(exporter, COLUMNS);
    }

    @Override
    protected Row convertToRow(Party party) {
        Row row = new Row();
        row.addCell(party.getName());
        row.addCell(party.getCode());
        row.addCell(party.getDescription());
        // Written as boolean cells, which the importer's getBoolean takes as they are.
        row.addCell(party.isTaxablePerson());
        row.addCell(party.getTaxNumber());
        row.addCell(party.getVatId());
        row.addCell(party.getBankAccountNumber());
        // A null address still writes six empty cells, keeping the phone number at column 13.
        addGeographicAddress(row, party.getGeographicAddress());
        row.addCell(party.getPhoneNumber());
        row.addCell(party.getPhoneNumber2());
        row.addCell(party.getFaxNumber());
        row.addCell(party.getEmail());
        row.addCell(party.getEmail2());
        row.addCell(party.getWebPage());
        row.addCell(party.isCustomer());
        row.addCell(party.isSupplier());
        row.addCell(party.getPaymentDueDays());
        // Discount and Money become number cells through ExcelExporter.toNumber; a null limit
        // leaves the cell empty.
        row.addCell(party.getMaxDiscount());
        row.addCell(party.getMaxAllowedDebt());
        row.addCell(party.getBranch());
        row.addCell(party.getCurrentPosSoftware());
        row.addCell(party.getRepresentativePersonName());
        row.addCell(party.getRepresentativePersonPosition());
        return row;
    }
}
