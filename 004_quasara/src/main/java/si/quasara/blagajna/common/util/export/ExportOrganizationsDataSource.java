/*
 * Loads every Organization that holds a supplier or customer role and wraps each one in an
 * ExportPartySummary.
 */
package si.quasara.blagajna.common.util.export;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.organization.Organization;

public class ExportOrganizationsDataSource extends ExportDataSource {

    public ExportOrganizationsDataSource(Session session) {
        super(session);
    }
    
    /**
     * The query joins roles twice. The alias pr is used only to filter by supplier or customer,
     * while r fetches all of the organization's roles. The fetch joins multiply the result rows,
     * and DISTINCT collapses them back to one entity per organization.
     */
    public List<ExportPartySummary> list() {
        Query query = getSession().createQuery(
                "SELECT DISTINCT org \n" +
                "FROM Organization org \n" +
                "JOIN org.roles pr \n" +
                "LEFT JOIN FETCH org.geographicAddresses ga \n" +
                "LEFT JOIN FETCH org.phoneNumbers pn \n" +
                "LEFT JOIN FETCH org.registeredIdentifiers ri \n" +
                "LEFT JOIN FETCH org.roles r \n" +
                "WHERE pr.id IN (SELECT supp.id FROM Supplier supp) OR pr.id IN (SELECT cust.id FROM Customer cust)");

        List<ExportPartySummary> summaries = new ArrayList<ExportPartySummary>();
        for (Object organization : query.list()) {
            summaries.add(new ExportPartySummary((Organization) organization));
        }
        return summaries;
    }

}
