/*
 * Writes every user returned by the user DAO to an Excel sheet, one row per user. The personal
 * data comes from the user's party, read as a person. The username and public name come from the
 * user itself. The main address is copied into the export's own address type through a helper,
 * with missing parts left null.
 */
package si.quasara.blagajna.common.util.export.parties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.util.export.Exporter;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.excel.UsersExporter;
import si.quasara.importexport.excel.data.Country;
import si.quasara.importexport.excel.data.User;

public class ExcelUsersExporter extends UsersExporter implements Exporter {

    public ExcelUsersExporter() {
        super(MyMediator.getInstance().getDefaultLocale());
    }

    @Override
    public void export(File file, Session session) throws IOException {
        List<User> users = new ArrayList<>();
        // Rows follow the DAO's order.
        for (si.quasara.blagajna.user.data.User user : UserDAO.getInstance(session).findAll(false, false)) {
            // The export's User is fully qualified here because the domain User in the loop has
            // the same simple name.
            User newUser = new si.quasara.importexport.excel.data.User();
            // The cast throws ClassCastException if a user's party is not a Person, which aborts
            // the whole export.
            Person person = (Person) user.getParty();
            newUser.setName(person.getFirstName());
            newUser.setSurname(person.getLastName());
            newUser.setDateOfBirth(person.getBirthDate());
            newUser.setUsername(user.getUsername());
            newUser.setPublicName(user.getPublicName());
            newUser.setTaxNumber(person.getTaxNumber() != null ? String.valueOf(person.getTaxNumber()) : null);
            // The EMSO column is filled only for a non-empty registration number.
            if (!StringUtils.isEmptyOrNull(person.getRegistrationNumber())) {
                newUser.setEmso(person.getRegistrationNumber());
            }
            setGeographicAddresses(person, newUser);
            users.add(newUser);
        }
        exportToExcelFile(file, users);
    }

    private void setGeographicAddresses(Person person, User user) {
        GeographicAddress mainGeographicAddress = person.getMainGeographicAddress();
        if (mainGeographicAddress != null) {
            // A missing post leaves both zip code and city null; a country is mapped into the
            // export's Country through its code.
            user.setGeographicAddress(new si.quasara.importexport.excel.data.GeographicAddress(
                    mainGeographicAddress.getAddressLine(), mainGeographicAddress.getAdditionalAddressLine(),
                    mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getZipCode() : null,
                    mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getCity() : null,
                    mainGeographicAddress.getMunicipality() != null ? mainGeographicAddress.getMunicipality().getName() : null,
                    mainGeographicAddress.getCountry() != null ? Country.getCountryByCode(mainGeographicAddress.getCountry().getCode()) : null
            ));
        }
    }

}
