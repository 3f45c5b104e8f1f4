/*
 * Writes one CSV record per organization returned by findAllOrganizations(false): its VAT number,
 * its name with newlines turned into spaces, and this workstation's Android service URL. The URL
 * is the same in every record.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;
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

            for (Organization org : partyDAO.findAllOrganizations(false)) {
                csv.write(org.getVatNumber());
                // Turning newlines into spaces keeps the name on one line of text.
                csv.write(StringUtils.convertNewLinesToSpaces(org.getName()));
                csv.write(Workstation.currentWorkstation().getAndroidServiceUrl());
                csv.endRecord();
            }

        } finally {
            session.close();
        }
    }

}
