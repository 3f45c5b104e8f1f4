/*
 * Turns each user into one sheet row under the "Uporabniki" title. The person fields, login data
 * and citizenship flag are written first, and the user's address is left to addGeographicAddress.
 */
package si.quasara.importexport.excel;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import si.quasara.importexport.excel.data.User;

/**
 * Writes users to a sheet in the column layout that AbstractUserImporter reads.
 */
public class UsersExporter extends AbstractExporter<User> {

    public static final List<String> COLUMNS = Arrays.asList("Ime", "Priimek", "Datum rojstva", "Uporabniško ime",
            "Geslo", "Javno ime", "Davčna številka", "EMŠO", "Tujec", "Naslov", "Naslov 2", "Poštna številka", "Kraj",
            "Občina", "Država");

    /**
     * The locale is only handed to the base exporter; this class does not use it itself.
     */
    public UsersExporter(Locale locale) {
        super(locale);
    }

    @Override
    protected String getSheetTitle() {
        return "Uporabniki";
    }

    @Override
    protected void addHeaderRow(ExcelExporter exporter) {
        addHeaderRow(exporter, COLUMNS);
    }

    @Override
    protected Row convertToRow(User user) {
        Row row = new Row();
        row.addCell(user.getName());
        row.addCell(user.getSurname());
        row.addCell(user.getDateOfBirth());
        row.addCell(user.getUsername());
        row.addCell(user.getPassword());
        row.addCell(user.getPublicName());
        row.addCell(user.getTaxNumber());
        row.addCell(user.getEmso());
        // The nine cells added up to here line up with the first nine entries of COLUMNS; the six
        // address columns follow from the address.
        row.addCell(user.isForeignCitizen());
        addGeographicAddress(row, user.getGeographicAddress());
        return row;
    }
}
