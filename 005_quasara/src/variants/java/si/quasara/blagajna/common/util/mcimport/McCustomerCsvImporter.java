/*
 * Imports customers from CSV, creating for each row either an Organization or a Person as the
 * party plus a Customer role for it. A row needs at least 17 columns. The party kind is chosen
 * from company-form suffixes in the name fields or an "SI" tax number, and organizations are built
 * through McOrganizationCsvImporter.createOrganization while persons are built through
 * AbstractPersonCsvImporter.createPerson. Each party is saved before its Customer is created and
 * attached.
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
     * Slovenian company-form abbreviations, each listed with and without spaces because matching
     * is by plain substring.
     */
    private Set<String> organizationSuffixes = new HashSet<>(Arrays.asList(
            "d.o.o.", "d. o. o.", "d.n.o.", "d. n. o.", "s.p.", "s. p.", "k.d.", "k. d.", "d.d.", "d. d."));

    public McCustomerCsvImporter(String csvFile, Charset filesCharset) {
        super(csvFile, filesCharset);
    }

    @Override
    protected void importRow(Session session, String[] row) {
        Long id = Long.parseLong(row[0]);
        String priimek = row[1];
        String ime = row[2];
        // The street line joins two columns with a space, and the city line below is built as
        // postal code, a space and place name, for example "1000 Ljubljana".
        String ulica = row[3] + " " + row[4];
        String postnaStevilka = row[5];
        String kraj = row[6];
        String drzava = row[7];
        String telefon = row[8];
        String email = row[9];
        String maticniIndex = row[10];
        String davcna = row[11];
        // Only the exact string "1" counts as true, and any other value, including an empty cell,
        // gives false.
        boolean zavezanec = row[12].equals("1");
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric currency cell.
        int valuta = Integer.parseInt(row[13]);
        BigDecimal popust = new BigDecimal(row[14]);
        String opombe = row[15];
        boolean flag = row[16].equals("1");

        // Unknown country names fall back to Country.SLOVENIA.
        Country country = Country.getCountryByName(drzava, Country.SLOVENIA);
        GeographicAddress address = GeographicAddress.getGeographicAddress(
                GeographicAddressType.MAIN,
                ulica,
                country,
                postnaStevilka + " " + kraj);

        createCustomer(id, priimek, ime, address, telefon, email, maticniIndex, davcna, zavezanec, valuta, popust, opombe, flag, session);
    }

    private void createCustomer(Long id, String priimek, String ime, GeographicAddress address, String telefon, String email, String maticniIndex, String davcna, boolean zavezanec, int valuta, BigDecimal popust, String opombe, boolean flag, Session session) {
        Discount discount = new Discount(popust);

        boolean isOrganization = isOrganization(priimek, ime);
        // A tax number containing "SI" also makes the row an organization, even without a suffix
        // in the name. The organization name joins surname and first name as "surname, name".
        if (isOrganization || davcna.contains("SI")) {
            Organization organization = McOrganizationCsvImporter.createOrganization(id, priimek + ", " + ime, address, telefon, davcna, flag, zavezanec);
            organization.setDescription(opombe);
            organization.save(session);
            createNewCustomer(organization, discount, valuta, session);
        } else {
            // Three person fields are passed as null, and the tax number and address come from the
            // row.
            Person person = AbstractPersonCsvImporter.createPerson(ime, priimek, null, null, null, davcna, address);
            person.setDescription(opombe);
            person.save(session);
            createNewCustomer(person, discount, valuta, session);
        }
    }

    /**
     * Every imported customer starts with a maximum allowed debt of zero, and the discount and
     * currency come from the row.
     */
    private void createNewCustomer(Party party, Discount discount, int valuta, Session session) {
        Money maxDebtAllowed = new Money(new BigDecimal(0));
        Customer customer = new Customer(party, maxDebtAllowed, "", discount, Integer.valueOf(valuta));
        customer.save(session);
        // The Customer is saved first and then registered as a role on its party.
        party.addRole(customer);
    }

    /**
     * Returns true if either name field contains any suffix anywhere. For example, "Mizarstvo
     * d.o.o." matches "d.o.o.", and a surname that merely contains "s.p." also matches.
     */
    private boolean isOrganization(String priimek, String ime) {
        for (String organizationSuffix : organizationSuffixes) {
            if (priimek.contains(organizationSuffix) || ime.contains(organizationSuffix)) return true;
        }
        return false;
    }
}
