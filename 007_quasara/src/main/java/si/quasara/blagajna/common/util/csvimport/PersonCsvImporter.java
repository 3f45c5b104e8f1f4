/*
 * Turns each CSV row into a person with an address, an optional phone number and optional customer
 * data, then saves it through the given session. Columns are read by position, and columns 9 to 11
 * are read only when the row is long enough to hold them.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.util.StringUtils;

/**
 * Imports customer data from CSV file and stores the records to database,
 * using provided hibernate session.
 */
public class PersonCsvImporter extends AbstractPersonCsvImporter {

    /**
     * Creates new instance.
     *
     * @param CSVFile CSV File Name
     */
    public PersonCsvImporter(String CSVFile, Charset fileCharset) {
        super(CSVFile, fileCharset);
    }

    @Override
    protected void importPerson(Session session, String[] row) {
        // Column 7 feeds both the address lookup and the additional address line.
        GeographicAddress address = GeographicAddress.getGeographicAddress(row[6], row[7], row[8]);
        address.setAdditionalAddressLine(row[7]);
        Person person = createPerson(row[0], row[1], row[2], row[3], row[4], row[5], null, address);

        // A row of only nine columns skips both the phone and the customer steps. A null or blank
        // phone is never added.
        if (row.length > 9) {
            String phoneNumber = StringUtils.emptyIfNull(row[9]);
            if (!phoneNumber.isEmpty()) {
                person.addPhoneNumberWhenNotYetAdded(phoneNumber);
            }
        }

        if (row.length > 10) {
            String discountStr = row[10];
            // A row that has a discount column but no column 11 passes an empty card number.
            String cardNumber = row.length > 11 ? row[11] : "";

            importCustomer(person, discountStr, cardNumber);
        }

        person.save(session);
    }
}
