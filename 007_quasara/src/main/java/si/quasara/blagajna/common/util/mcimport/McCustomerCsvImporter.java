/*
 * Imports customers from a CSV source, one row at a time, through the importRow hook of
 * CsvImporter. Each row is split into seventeen named columns and turned into an address. The row
 * is then saved as either an Organization or a Person, and a Customer role is created for that
 * party and attached to it. The choice between Organization and Person depends on suffixes found
 * in priimek or ime, or on the text of davcna.
 */
package si.quasara.blagajna.common.util.mcimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.csvimport.AbstractPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.CsvImporter;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Person;

public class McCustomerCsvImporter extends CsvImporter {

	/**
	 * Matched with contains, so a suffix anywhere in priimek or ime counts. Both spaced and
	 * unspaced spellings are listed because contains compares text exactly.
	 */
	private Set<String> organizationSuffixes = new HashSet<>(Arrays.asList("d.o.o.", "d. o. o.", "d.n.o.",
			"d. n. o.", "s.p.", "s. p.", "k.d.", "k. d.", "d.d.", "d. d."));

	public McCustomerCsvImporter(String csvFile, Charset filesCharset) {
		super(csvFile, filesCharset);
	}

	@Override
	protected void importRow(Session session, String[] row) {
		// A row must have at least 17 columns, or this throws ArrayIndexOutOfBoundsException.
		// Non-numeric text in columns 0, 13 or 14 throws NumberFormatException. Columns 12 and 16
		// are true only for the exact text "1".
		Long id = Long.parseLong(row[0]);
		String priimek = row[1];
		String ime = row[2];
		// Columns 3 and 4 are joined with one space into a single street line, and columns 5 and 6
		// are joined the same way for the place line below.
		String ulica = row[3] + " " + row[4];
		String postnaStevilka = row[5];
		String kraj = row[6];
		String drzava = row[7];
		String telefon = row[8];
		String email = row[9];
		String maticniIndex = row[10];
		String davcna = row[11];
		boolean zavezanec = row[12].equals("1");
		int valuta = Integer.parseInt(row[13]);
		BigDecimal popust = new BigDecimal(row[14]);
		String opombe = row[15];
		boolean flag = row[16].equals("1");

		Country country = Country.getCountryByName(drzava, Country.SLOVENIA);
		GeographicAddress address = GeographicAddress.getGeographicAddress(GeographicAddressType.MAIN, ulica, country,
				postnaStevilka + " " + kraj);

		createCustomer(id, priimek, ime, address, telefon, email, maticniIndex, davcna, zavezanec, valuta, popust, opombe, flag, session);
	}

	private void createCustomer(Long id, String priimek, String ime, GeographicAddress address, String telefon, String email, String maticniIndex,
															String davcna, boolean zavezanec, int valuta, BigDecimal popust, String opombe, boolean flag,
															Session session) {
		Discount discount = new Discount(popust);

		boolean isOrganization = isOrganization(priimek, ime);
		// A davcna containing "SI" makes an Organization even without a suffix. For example,
		// priimek "Kovina d.o.o." with an empty ime gives the name "Kovina d.o.o., ".
		if (isOrganization || davcna.contains("SI")) {
			Organization organization = McOrganizationCsvImporter.createOrganization(id, priimek + ", " + ime, address, telefon, davcna,
					flag, zavezanec);
			organization.setDescription(opombe);
			organization.save(session);

			createNewCustomer(organization, discount, valuta, session);
		} else {
			Person person = AbstractPersonCsvImporter.createPerson(ime, priimek, null, null, null, davcna, null, address);
			person.setDescription(opombe);
			person.save(session);

			createNewCustomer(person, discount, valuta, session);
		}
	}

	/**
	 * The party is saved before its Customer, and the Customer is saved before addRole links it
	 * back to the party. Each customer starts with a zero maxDebtAllowed, an empty string
	 * argument, and valuta boxed as an Integer.
	 */
	private void createNewCustomer(Party party, Discount discount, int valuta, Session session) {
		Money maxDebtAllowed = new Money(new BigDecimal(0));
		Customer customer = new Customer(party, maxDebtAllowed, "", discount, Integer.valueOf(valuta));
		customer.save(session);

		party.addRole(customer);
	}

	/**
	 * Returns true on the first suffix found in either string. A null priimek or ime throws
	 * NullPointerException from contains.
	 */
	private boolean isOrganization(String priimek, String ime) {
		for (String organizationSuffix : organizationSuffixes) {
			if (priimek.contains(organizationSuffix) || ime.contains(organizationSuffix)) {
				return true;
			}
		}
		return false;
	}

}
