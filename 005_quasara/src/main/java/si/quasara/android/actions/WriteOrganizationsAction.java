/*
 * Writes every organization from findAllOrganizations(false) as a CSV row of VAT number, name and
 * the configured AndroidServiceUrl property.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class WriteOrganizationsAction extends WriteAction {

	public WriteOrganizationsAction(CsvWriter csv) {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			PartyDAO partyDAO = PartyDAO.getInstance(session);
			for (Organization organization : partyDAO.findAllOrganizations(false)) {
				csv.write(organization.getVatNumber());
				// Line breaks in the name become spaces, so a multi-line name stays inside one
				// field on one line.
				csv.write(StringUtils.convertNewLinesToSpaces(organization.getName()));
				// The property is read again for each row, and all rows carry the same service
				// URL.
				csv.write(Configuration.getProperty("AndroidServiceUrl"));
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
