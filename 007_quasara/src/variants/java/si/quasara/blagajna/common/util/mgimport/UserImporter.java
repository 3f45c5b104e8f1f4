/*
 * Converts spreadsheet rows into User records, then creates a person and a login user for each row
 * within a single transaction, using the shared CSV importer helpers. Every user receives the same
 * default role. A runtime failure rolls back the whole batch, so either all rows are saved or
 * none. Validation errors from row conversion are rethrown as UserException.
 */
package si.quasara.blagajna.common.util.mgimport;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.util.csvimport.AbstractPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.UserCsvImporter;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.AbstractUserImporter;
import si.quasara.importexport.excel.data.User;

public class UserImporter extends AbstractUserImporter {

	private final Session session;
	private final Role defaultUserRole;

	public UserImporter(Role defaultUserRole, Session session) {
		this.session = session;
		// The role is reloaded into this session so that each saved user references an entity
		// attached to it.
		this.defaultUserRole = (Role) HibernateUtils.loadInSession(session, defaultUserRole);
	}

	@Override
	protected Locale getLocale() {
		return MyMediator.getInstance().getDefaultLocale();
	}

	@Override
	public void doImport(InputStream is) {
		try {
			List<User> users = convertRows(is);
			var tx = session.beginTransaction();
			try {
			for (User user : users) {
				// A row without an address gives a null address for the person.
				var address = convert(user.getGeographicAddress());
				var person = AbstractPersonCsvImporter.createPerson(user.getName(), user.getSurname(), null, user.getDateOfBirth(), user.getEmso(), user.getTaxNumber(), address, user.getPublicName());
				person.setForeignOperator(user.isForeignCitizen());
				// The person is saved before the user is created from it.
				person.save(session);
				var newUser = UserCsvImporter.createUser(person, user.getName(), user.getSurname(), defaultUserRole, user.getUsername());
				// The password is set only when the cell is not empty. Otherwise the user keeps
				// whatever createUser assigned.
				if (!StringUtils.isEmptyOrNull(user.getPassword())) {
					newUser.setPassword(user.getPassword());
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
		if (address == null) {
			return null;
		}
		return new GeographicAddress(GeographicAddressType.MAIN, address.getAddressLine1(), address.getZipCode(), address.getCity(), covert(address.getCountry()));
	}

	/**
	 * The country is matched by its code alone.
	 */
	private Country covert(si.quasara.importexport.excel.data.Country country) {
		return Country.getCountryByCode(country.getCode());
	}

}
