package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.person.Person;

public class PersonCsvImporter extends AbstractPersonCsvImporter {
    public PersonCsvImporter(String CSVFile, Charset fileCharset) {
        super(CSVFile, fileCharset);
    }

    @Override
    protected void importPerson(Session session, String[] row) {
        // Column 5 feeds both the address and createPerson. Columns 8 and 9 (discount and card
        // number) are read whenever the row has more than eight columns; a missing card column
        // counts as empty.
        GeographicAddress address = GeographicAddress.getGeographicAddress(row[6], row[5], row[7]);
        Person person = createPerson(row[0], row[1], row[2], row[3], row[4], row[5], address);
        if (row.length>8) {
            String discountStr = row[8];
            String cardNumber = row.length > 9 ? row[9] : "";
            importCustomer(person, discountStr, cardNumber);
        }
        person.save(session);
    }
}
