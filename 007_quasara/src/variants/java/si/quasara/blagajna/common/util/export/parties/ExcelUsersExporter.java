/*
 * Exports every user returned by the user DAO to a spreadsheet. Each user's login fields and the
 * personal data of its linked party are mapped into one row object. The collected list is then
 * written once through the inherited exportToExcelFile.
 */
package si.quasara.blagajna.common.util.export.parties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.importexport.excel.UsersExporter;
import si.quasara.importexport.excel.data.Country;
import si.quasara.importexport.excel.data.User;

public class ExcelUsersExporter extends UsersExporter {

    public ExcelUsersExporter() {
        super(MyMediator.getInstance().getDefaultLocale());
    }

    public void exportUsers(File file, Session session) throws IOException {
        List<User> users = new ArrayList<>();

        List<si.quasara.blagajna.user.data.User> userList = UserDAO.getInstance(session).findAll(false, false);
        for (si.quasara.blagajna.user.data.User systemUser : userList) {

            User user = new User();
            // Each user's party must be a Person. Any other party type makes this cast throw
            // ClassCastException, which aborts the export before the file is written.
            Person person = (Person) systemUser.getParty();
            user.setName(person.getFirstName());
            user.setSurname(person.getLastName());
            user.setDateOfBirth(person.getBirthDate());
            user.setUsername(systemUser.getUsername());
            user.setPublicName(systemUser.getPublicName());
            // The tax number is exported as its decimal string, or as null when absent.
            user.setTaxNumber(person.getTaxNumber() != null ? String.valueOf(person.getTaxNumber()) : null);
            // The EMSO identifier is optional; without it the field stays unset.
            RegisteredIdentifier emso = person.getRegisteredIdentifier(RegisteredIdentifierType.EMSO);
            if (emso != null) {
                user.setEmso(emso.getIdentifier());
            }
            setGeographicAddresses(person, user);
            users.add(user);
        }
        exportToExcelFile(file, users);
    }

    /**
     * Only the main address is used. Each optional part is null-checked, so a missing post,
     * municipality or country leaves that column empty; the mapping matches the parties exporter
     * field for field.
     */
    private void setGeographicAddresses(Person person, User user) {
        GeographicAddress mainGeographicAddress = person.getMainGeographicAddress();
        if (mainGeographicAddress != null) {
            user.setGeographicAddress(
                    new si.quasara.importexport.excel.data.GeographicAddress(
                            mainGeographicAddress.getAddressLine(),
                            mainGeographicAddress.getAdditionalAddressLine(),
                            mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getZipCode() : null,
                            mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getCity() : null,
                            mainGeographicAddress.getMunicipality() != null ? mainGeographicAddress.getMunicipality().getName() : null,
                            mainGeographicAddress.getCountry() != null ? Country.getCountryByCode(mainGeographicAddress.getCountry()
                                    .getCode()) : null
                    ));
        }
    }

}
