/*
 * Imports users from a spreadsheet stream: for each parsed row it builds and saves a person with
 * an optional address, then a user linked to that person with the one default role. All rows share
 * a single transaction, so any runtime failure rolls back every user of the run, while row
 * validation failures reach the caller as a UserException.
 */
package si.quasara.blagajna.common.util.mgimport;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.util.csvimport.AbstractPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.UserCsvImporter;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.AbstractUserImporter;
import si.quasara.importexport.excel.data.User;

public class UserImporter extends AbstractUserImporter {

  private final Role defaultUserRole;
  private final Session session;

  public UserImporter(Role defaultUserRole, Session session) {
    this.session = session;
    // The role is loaded into this session once, so every new user refers to the same
    // session-bound instance.
    this.defaultUserRole = HibernateUtils.loadInSession(session, defaultUserRole);
  }

  @Override
  protected Locale getLocale() {
    return MyMediator.getInstance().getDefaultLocale();
  }

  public void doImport(InputStream inputStream) {
    try {
      final List<User> users = convertRows(inputStream);
      Transaction tx = session.beginTransaction();
      try {
      for (User user : users) {
        GeographicAddress address = convert(user.getGeographicAddress());

        Person person = AbstractPersonCsvImporter.createPerson(user.getName(), user.getSurname(), null,
            user.getDateOfBirth(), user.getEmso(), user.getTaxNumber(),
            address,user.getPublicName());
        person.setForeignOperator(user.isForeignCitizen());

        // Saved before the user that refers to it is created.
        person.save(session);

        si.quasara.blagajna.user.data.User newUser = UserCsvImporter.createUser(person, user.getName(), user.getSurname(), defaultUserRole, user.getUsername());

        // Only a non-empty password is set, and only then is password login enabled; otherwise the
        // settings from createUser stand.
        if(!StringUtils.isEmptyOrNull(user.getPassword()) ){
          newUser.setPassword(user.getPassword());
          newUser.setLoginWithPasswordEnabled(true);
        }
        newUser.save(session);
      }
      tx.commit();
      } catch (RuntimeException e) {
        tx.rollback();
        throw e;
      }
    } catch (ImportValidationException e) {
      throw new UserException(e.getMessage());
    }
  }

  private GeographicAddress convert(si.quasara.importexport.excel.data.GeographicAddress address) {
    // A row without an address gives a person with no address; a present one becomes the main
    // address, with its country found by code.
    if (address == null) return null;
    return new GeographicAddress(GeographicAddressType.MAIN,address.getAddressLine1(), address.getZipCode(),address.getCity(),covert(address.getCountry()));
  }

  private Country covert(si.quasara.importexport.excel.data.Country country) {
    return Country.getCountryByCode(country.getCode());
  }

}
