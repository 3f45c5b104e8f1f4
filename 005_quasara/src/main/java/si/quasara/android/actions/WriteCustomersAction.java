/*
 * Writes customers as CSV rows from a single HQL projection query, reading each result row by
 * position. Only customers that are not deleted are included, and their party must be an
 * Organization that is also not deleted.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Iterator;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteCustomersAction extends WriteAction {

	public WriteCustomersAction(CsvWriter csv) {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			// Each SELECT position fixes the index read below, from 0 (party id) to 9 (the
			// representation flag). Addresses come through a LEFT JOIN, so a party with several
			// geographic addresses yields one row per address.
			Query query = session.createQuery(
					"SELECT p.id, p.name, p.vatNumber, c.discount, ga.fields.addressLine, ga.fields.post.zipCode, ga.fields.post.city, ga.fields.country, c.canBeIssuedDispatchDocument, c.canBeIssuedRepresentation " +
					"FROM Customer c " +
					"LEFT JOIN c.party p " +
					"LEFT JOIN p.geographicAddresses ga " +
					"WHERE c.deleted = false " +
					"AND p.deleted = false " +
					"AND p.class = Organization");

			Iterator<Object[]> customers = query.iterate();
			while (customers.hasNext()) {
				Object[] customer = customers.next();
				csv.write(String.valueOf(customer[0]));
				csv.write((String) customer[1]);
				csv.write((String) customer[2]);
				// Index 3 is dereferenced directly, so each selected customer must carry a
				// non-null discount.
				csv.write(String.valueOf(((Discount) customer[3]).getPercentage()));
				csv.write((String) customer[4]);
				csv.write((String) customer[5]);
				csv.write((String) customer[6]);
				Country country = (Country) customer[7];
				// The country is null when the party has no address or the address has no country,
				// and the column is then empty.
				csv.write(country != null ? country.getName() : "");
				csv.write(String.valueOf(customer[8]));
				csv.write(String.valueOf(customer[9]));
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
