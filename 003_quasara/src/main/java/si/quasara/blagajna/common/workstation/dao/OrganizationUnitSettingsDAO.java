/*
 * Data access for organization unit settings, bound to the Hibernate session given to getInstance.
 * Most lookups use the generic DAO's criteria helpers or HQL. Receipt headers are read with raw
 * SQL on the session's JDBC connection, after checking that the table exists.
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
extends GenericDAO<OrganizationUnitSettings,Long> {

    private OrganizationUnitSettingsDAO(Session session) {
        super(OrganizationUnitSettings.class,session);
    }

    public static OrganizationUnitSettingsDAO getInstance(Session session) {
        return new OrganizationUnitSettingsDAO(session);
    }

    /**
     * Expects at least one settings row; when there are several, the first one returned is used.
     */
    public OrganizationUnitSettings getOrganizationUnitSettings() {
        return findByCriteria().get(0);
    }

    /**
     * Yields one workstation per settings row, so a workstation shared by several rows appears
     * more than once.
     */
    public List<Workstation> findAllUpgradeServerWorkstations() {
        Session session = getSession();
        Query invoicesQuery = session.createQuery(
            "SELECT ous.fileServerWorkstation "
            + "FROM OrganizationUnitSettings ous"
        );
        return invoicesQuery.list();
    }

    public List<String> getReceiptHeadersThroughSql() {
        List<String> receiptHeaders = new ArrayList<>();

        try {
            Connection connection = getSession().connection();
            // If the table is absent, the empty list is returned instead of running a query that
            // would fail.
            if (HibernateUtils.tableExists(connection,"organization_unit_settings")) {
                // Selects headers for the default party and for every party related to it as
                // supplier through a SUB_UNIT relationship; the session's connection is left open.
                try (Statement statement = connection.createStatement();
                    ResultSet rset = statement
                .executeQuery("SELECT receipt_header "
                    + "FROM organization_unit_settings "
                    + "WHERE organization_unit_id IN ( "
                    + " SELECT pr.client_party_id "
                    + "  FROM global_settings gs "
                    + "    JOIN parties p ON p.id = gs.default_party_id "
                    + "    JOIN party_relationships pr ON p.id = pr.supplier_party_id "
                    + "    JOIN party_relationship_types prt ON prt.id = pr.type_id AND prt.type = 'SUB_UNIT') "
                    + "  OR organization_unit_id IN (SELECT gs.default_party_id FROM global_settings gs);")) {

                while (rset.next()) {
                    receiptHeaders.add(rset.getString(1));
                }
                }
            }
            return receiptHeaders;
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isInventoryRevisionServiceEnabled() {
        // With no settings rows the result is false.
        return findAll().stream().anyMatch(OrganizationUnitSettings::isInventoryRevisionServiceIntegrated);
    }
}
