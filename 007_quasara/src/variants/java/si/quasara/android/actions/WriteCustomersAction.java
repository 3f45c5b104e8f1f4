package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Iterator;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Writes one CSV record per customer row of the query, with columns in the SELECT order.
 */
public class WriteCustomersAction extends WriteAction {

    public WriteCustomersAction(CsvWriter csv) {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            // LEFT JOINs keep customers without an address, whose address columns come back null.
            // A customer with several geographic addresses gives one row per address, so the same
            // id can repeat. Persons of type QUASARA are left out. The row indexes below must
            // follow the SELECT list order.
            Query query = session.createQuery("SELECT p.id, p.name, p.vatNumber, c.discount, ga.fields.addressLine, ga.fields" +
                    ".post.zipCode, ga.fields.post.city, ga.fields.country, c.canBeIssuedDispatchDocument, c.canBeIssuedRepresentation FROM " +
                    "Customer c LEFT JOIN c.party p LEFT JOIN p.geographicAddresses ga WHERE c.deleted = false AND p.deleted = false AND p.id NOT IN (SELECT ps.id FROM Person ps WHERE ps.personType = 'QUASARA')");
            Iterator itt = query.iterate();

            while (itt.hasNext()) {
                Object[] row = (Object[]) itt.next();

                this.csv.write(String.valueOf(row[0]));
                this.csv.write((String) row[1]);
                this.csv.write((String) row[2]);
                // The discount is read without a null check, so every exported customer must have
                // one.
                this.csv.write(String.valueOf(((Discount) row[3]).getPercentage()));
                this.csv.write((String) row[4]);
                this.csv.write((String) row[5]);
                this.csv.write((String) row[6]);
                Country country = (Country) row[7];
                // A missing country is written as an empty field.
                this.csv.write(country != null ? country.getName() : "");
                this.csv.write(String.valueOf(row[8]));
                this.csv.write(String.valueOf(row[9]));
                this.csv.endRecord();
            }


        } finally {
            session.close();
        }
    }

}
