/*
 * Reads organization unit settings through the Hibernate session bound to each DAO instance. It
 * returns a single settings entity and the file server workstations the settings reference. It
 * also fetches receipt headers with plain JDBC, first checking that the settings table exists so
 * the call still returns when the table is absent.
 */
package si.quasara.blagajna.common.workstation.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.hibernate.HibernateUtils;

public class OrganizationUnitSettingsDAO
        extends GenericDAO<OrganizationUnitSettings, Long> {

    private OrganizationUnitSettingsDAO(Session session) {

        super(OrganizationUnitSettings.class, session);
    }

    /**
     * Returns a new DAO on every call, wrapping the given session; no instance is cached.
     */
    public static OrganizationUnitSettingsDAO getInstance(Session session) {

        return new OrganizationUnitSettingsDAO(session);
    }

    public OrganizationUnitSettings getOrganizationUnitSettings() {
        // Takes the first entity findByCriteria returns; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return findByCriteria().get(0);
    }

    public List<Workstation> findAllUpgradeServerWorkstations() {
        Session session = getSession();
        Query invoicesQuery = session.createQuery("SELECT ous.fileServerWorkstation FROM OrganizationUnitSettings ous");
        return invoicesQuery.list();
    }

    public List<String> getReceiptHeadersThroughSql() {
        List<String> receiptHeaders = new ArrayList<>();

        try {
            // The JDBC connection belongs to the session, so only the statement and result set are
            // closed here.
            Connection connection = getSession().connection();
            // When the table is missing the method returns an empty list instead of running the
            // query.
            if (HibernateUtils.tableExists(connection, "organization_unit_settings")) {
                // Selects headers for the default party named in global_settings and for every
                // party linked to it as a SUB_UNIT client through party_relationships.
                try (Statement statement = connection.createStatement();
                     ResultSet rset = statement.executeQuery("SELECT receipt_header " +
                        "FROM organization_unit_settings " +
                        "WHERE organization_unit_id IN ( " +
                        " SELECT pr.client_party_id " +
                        "  FROM global_settings gs " +
                        "    JOIN parties p ON p.id = gs.default_party_id " +
                        "    JOIN party_relationships pr ON p.id = pr.supplier_party_id " +
                        "    JOIN party_relationship_types prt ON prt.id = pr.type_id AND prt.type = 'SUB_UNIT') " +
                        "  OR organization_unit_id IN (SELECT gs.default_party_id FROM global_settings gs);")) {

                    while (rset.next()) {
                        receiptHeaders.add(rset.getString(1));
                    }
                }
            }

            return receiptHeaders;
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

}
