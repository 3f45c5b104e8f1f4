/*
 * Base class for CSV importers that create Person records. Each row goes through importRow to the
 * subclass's importPerson. Static helpers parse gender text, build a Person with an optional
 * receipt label, and attach a Customer role carrying a discount and/or card number.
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
     * A null or empty string gives NOTSPECIFIED. Any other value is upper-cased and must match a
     * constant name exactly, so "female" gives FEMALE. Surrounding spaces are not trimmed, so "
     * male" is rejected with the localized message.
     */
    static Gender parseGender(String genderString) {
        if (genderString == null || genderString.isEmpty()) {
            return Gender.NOTSPECIFIED;
        }
        try {
            return Gender.valueOf(genderString.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(I18n.i18n("CSVImportUtils.InvalidGender",
                    "{0} is not a valid gender. Valid values are: MALE, FEMALE, NOTKNOWN, NOTSPECIFIED",
                    genderString));
        }
    }

    /**
     * The Customer role is created only when at least one of discount or card number is non-blank.
     * A discount such as "10%" has the percent sign removed and is parsed as BigDecimal 10. Any
     * other non-numeric text fails and aborts the row.
     */
    protected void importCustomer(Person person, String discountStr, String cardNumber) {
        if (isDefined(discountStr) || isDefined(cardNumber)) {
            Customer customer = new Customer(person);
            if (isDefined(discountStr)) {
                try {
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
    }

    /**
     * Whitespace-only strings count as undefined, the same as null.
     */
    protected boolean isDefined(String str) {
        return str != null && !str.trim().isEmpty();
    }

	@Override
	protected void importRow(Session session, String[] row) {
		importPerson(session, row);
	}

	/**
     * @param birthDateString date in the German short date format
     */
    public static Person createPerson(String firstName, String lastName,
                                      String genderString, String birthDateString, String emso, String vatNumber, String publicName, GeographicAddress address) {
        // A null birth date string stays null. Anything else goes through the strict German
        // short-date parser in CsvImporter, for example "24.12.80".
        return createPerson(firstName, lastName, genderString,
                birthDateString == null ? null : parseDate(birthDateString), emso, vatNumber, address, publicName);
    }

    /**
     * @param genderString allowed gender strings are MALE, FEMALE, NOTKNOWN and NOTSPECIFIED (case-insensitive); empty means NOTSPECIFIED
     */
    public static Person createPerson(String firstName, String lastName,
                                      String genderString, Date birthdate, String emso, String vatNumber, GeographicAddress address, String publicName) {
        // An invalid gender throws here, before any Person is built.
        Gender gender = parseGender(genderString);
        Person person = Person.createPerson(firstName, lastName, emso, vatNumber, address, gender, birthdate);

        // The receipt label is set only for a non-empty public name; otherwise the Person keeps
        // its default label.
        if (publicName != null && !publicName.isEmpty()) {
            person.setLabelOnReceipt(publicName);
        }

        return person;
    }

    public static Person createPerson(String firstName, String lastName) {
        // Without the cast, the all-null call would be ambiguous between the two eight-argument
        // overloads. The GeographicAddress cast selects the String birth-date overload, which then
        // passes a null date on.
        return createPerson(firstName, lastName, null, null, null, null, null, (GeographicAddress) null);
    }

    protected abstract void importPerson(Session session, String[] row);
}
