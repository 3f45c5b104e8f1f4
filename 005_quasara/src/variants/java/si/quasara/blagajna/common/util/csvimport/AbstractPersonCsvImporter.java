/*
 * Base for CSV importers that turn rows into persons. Subclasses implement importPerson, which
 * importRow calls for each row. The shared helpers turn CSV text into a gender, a birth date and
 * an optional customer role.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;

public abstract class AbstractPersonCsvImporter extends CsvImporter {

    public AbstractPersonCsvImporter(String csvFile, Charset filesCharset) {
        super(csvFile, filesCharset);
    }

    /**
     * @param genderString string from CSV file, which should indicate gender.
     * @return parsed gender, or NOTSPECIFIED if the string is empty
     */
    static Gender parseGender(String genderString) {

        // Null or empty gives NOTSPECIFIED; any other text is upper-cased before the enum lookup,
        // so "female" gives FEMALE and "F" fails.
        if (genderString == null || genderString.isEmpty()) {
            return Gender.NOTSPECIFIED;
        }

        try {
            return Gender.valueOf(genderString.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(I18n.i18n("CSVImportUtils.InvalidGender", "{0} is not a valid gender. Valid values are: MALE, FEMALE, NOTKNOWN, NOTSPECIFIED", genderString));
        }
    }

    protected void importCustomer(Person person, String discountStr, String cardNumber) {

        // When both values are blank or whitespace, the person gets no customer role at all.
        if (!isDefined(discountStr) && !isDefined(cardNumber)) {
            return;
        }

        Customer customer = new Customer(person);

        if (isDefined(discountStr)) {
            try {
                // A trailing percent sign is stripped, so "10%" becomes the discount 10, while
                // "10,5" fails and becomes a RuntimeException.
                customer.setDiscount(new Discount(new BigDecimal(discountStr.replace("%", ""))));
            } catch (NumberFormatException ex) {
                throw new RuntimeException("Discount number is not formatted correctly (" + discountStr + ")");
            }
        }

        if (isDefined(cardNumber)) {
            customer.setCardNumber(cardNumber);
        }

        person.addRole(customer);
    }

    protected boolean isDefined(String str) {
        return str != null && !str.trim().isEmpty();
    }

    @Override
    protected void importRow(Session session, String[] row) {
        importPerson(session, row);
    }

    public static Person createPerson(String firstName, String lastName, String genderString, String birthDateString, String emso, String vatNumber, GeographicAddress address) {
        Gender gender = parseGender(genderString);
        // A null date string skips parsing, and parseDate also returns null for blank text, so
        // both mean no birth date.
        Date birthDate = birthDateString == null ? null : parseDate(birthDateString);
        return Person.createPerson(firstName, lastName, emso, vatNumber, address, gender, birthDate);
    }

    protected static Person createPerson(String firstName, String lastName) {
        // With every optional value null, the person gets gender NOTSPECIFIED, no birth date and
        // no address.
        return createPerson(firstName, lastName, null, null, null, null, null);
    }

    protected abstract void importPerson(Session session, String[] row);
}
