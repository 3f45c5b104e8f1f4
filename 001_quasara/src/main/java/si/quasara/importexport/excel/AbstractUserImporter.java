/*
 * Maps a sheet row to a User by fixed columns: name, surname, birth date, username, password,
 * public name, tax number, EMSO, foreign-citizen flag and the six address cells from column 9. A
 * row needs both a name and a username.
 */
package si.quasara.importexport.excel;

import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.data.GeographicAddress;
import si.quasara.importexport.excel.data.User;

/**
 * Reads users from a sheet in the column layout of UsersExporter. A row needs a name and a
 * username.
 */
public abstract class AbstractUserImporter extends AbstractImporter<User> {

    @Override
    protected User convertRow(Row row) throws ImportValidationException {
        User user = new User();
        user.setName(getString(row, 0));
        user.setSurname(getString(row, 1));
        // The date is read before the required-field check, so a non-date cell in column 2 fails
        // the row even when the name is missing.
        user.setDateOfBirth(getDate(row, 2));
        user.setUsername(getString(row, 3));
        if (user.getName() == null || user.getUsername() == null) {
            throw new ImportValidationException("manjka ime ali uporabniško ime");
        }
        user.setPassword(getString(row, 4));
        user.setPublicName(getString(row, 5));
        user.setTaxNumber(getString(row, 6));
        user.setEmso(getString(row, 7));
        user.setForeignCitizen(getBoolean(row, 8));
        GeographicAddress address = getGeographicAddress(row, 9);
        // An address whose six cells are all empty is stored as null, found by identity with the
        // shared EMPTY instance.
        user.setGeographicAddress(address == GeographicAddress.EMPTY ? null : address);
        return user;
    }
}
