/*
 * Creates one user per CSV row, each backed by a new person, with the role given to the
 * constructor and listed in the user list.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;

public class UserCsvImporter extends CsvImporter {
    private final Role defaultRole;

    public UserCsvImporter(String CSVFile, Role defaultRole, Charset fileCharset) {
        super(CSVFile, fileCharset);
        this.defaultRole = defaultRole;
    }

    /**
     * The username is last name plus first initial, with spaces removed: "Le Roux" and "Ana" give
     * "LeRouxA". The same value is passed twice to User. An empty first name gives the last name
     * alone.
     */
    protected static User createUser(String firstName, String lastName, String birthDate, String EMSO, String VATNumber,
                              String buttonCode, Role role, boolean displayInUserList, String gender,
                              GeographicAddress address) {
        Person person = AbstractPersonCsvImporter.createPerson(firstName, lastName, gender, birthDate, EMSO, VATNumber, address);
        String username = (lastName+(firstName.isEmpty() ? "" : firstName.substring(0, 1))).replace(" ", "");
        User user = new User(username, username, displayInUserList, null, person);
        // A null button code leaves the user's button code unset.
        if (buttonCode!=null)
            user.setButtonCode(buttonCode);
        user.getRoles().add(role);
        return user;
    }

    @Override
    protected void importRow(Session session, String[] row) {
        importUser(defaultRole, session, row);
    }

    private void importUser(Role defaultRole, Session session, String[] row) {
        // Columns 0 to 4 give first name, last name, birth date, EMSO and VAT number. Column 4
        // also feeds the address together with columns 5 and 6. Button code and gender are passed
        // as null.
        GeographicAddress address = GeographicAddress.getGeographicAddress(row[5], row[4], row[6]);
        User user = createUser(row[0], row[1], row[2], row[3], row[4], null, defaultRole, true, null, address);
        user.save(session);
    }
}
