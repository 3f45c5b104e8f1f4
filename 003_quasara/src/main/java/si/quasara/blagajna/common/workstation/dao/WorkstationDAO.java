/*
 * Queries workstations through the bound Hibernate session, using criteria, HQL and, for the UUID
 * lookup, plain JDBC. Counting methods load the workstations and count them by type in memory,
 * optionally limited to one organization unit through findAll(Party). Lookups differ when nothing
 * matches: findByMobileDeviceId returns null, getWorkstationUuidThroughSql returns an empty string
 * and findByCode throws.
 */
package si.quasara.blagajna.common.workstation.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.data.Printer;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.dao.CatalogEntityDAO;

public class WorkstationDAO
extends CatalogEntityDAO<Workstation,Long> {

    private WorkstationDAO(Session session) {
        super(Workstation.class,session);
    }

    public static WorkstationDAO getInstance(Session session) {
        return new WorkstationDAO(session);
    }

    public List<Workstation> findByPrinter(Printer printer) {
        return findByCriteria(Restrictions.eq("printer",printer));
    }

    public List<Workstation> findAll(Party organizationUnit) {
        // A null unit means no filter, so the unit-scoped counts then cover every workstation.
        if (organizationUnit == null) return findAll();

        return createCriteria()
            .add(Restrictions.eq("organizationUnit",organizationUnit))
            .list();
    }

    public List<Workstation> findAll(Collection<Party> organizationUnits) {
        return createCriteria()
            .add(Restrictions.in("organizationUnit",organizationUnits))
            .list();
    }

    public Workstation findByMobileDeviceId(String mobileDeviceId) {
        List<Workstation> list = findByCriteria(Restrictions.eq("mobileDeviceId",mobileDeviceId));
        // Returns null when nothing matches, and the first row when several share the id.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * DISTINCT collapses the repeated rows the join produces; deleted workstations are left out.
     */
    public List<Workstation> findByCatalogProductShortcutPage(CatalogShortcutPage catalogShortcutPage) {
        Query q = getSession().createQuery(
            "SELECT DISTINCT w FROM Workstation w JOIN w.catalogShortcutPages cpsp\n"
            + "WHERE w.deleted = false AND cpsp = :cpsp"
        );
        q.setParameter("cpsp",catalogShortcutPage);
        return q.list();
    }

    /**
     * Counts by loading every row rather than with a count query.
     */
    public int numberOfWorkstations() {
        return findAll().size();
    }

    /**
     * Cash registers are the workstations of type PC.
     */
    public int numberOfCashRegisters() {
        return countByWorkstationType(WorkstationType.PC);
    }

    public int numberOfCashRegisters(Party organizationUnit) {
        return countByWorkstationType(findAll(organizationUnit),WorkstationType.PC);
    }

    public int numberOfAndroidWorkstations() {
        return countByWorkstationType(WorkstationType.ANDROID);
    }

    public int numberOfAndroidWorkstations(Party organizationUnit) {
        return countByWorkstationType(findAll(organizationUnit),WorkstationType.ANDROID);
    }

    public int numberOfOrdermanWorkstations() {
        return countByWorkstationType(WorkstationType.ORDERMAN);
    }

    public int numberOfOrdermanWorkstations(Party organizationUnit) {
        return countByWorkstationType(findAll(organizationUnit),WorkstationType.ORDERMAN);
    }

    private int countByWorkstationType(WorkstationType type) {
        return countByWorkstationType(findAll(),type);
    }

    /**
     * Enum constants are singletons, so identity comparison is exact; a workstation with a null
     * type never matches.
     */
    private int countByWorkstationType(List<Workstation> workstations,WorkstationType type) {
        int count = 0;
        for (Workstation workstation : workstations) {
            if (workstation.getWorkstationType() == type) count++;
        }
        return count;
    }

    private int numberOfAndroidWorkstations(List<Workstation> workstations) {
        int count = 0;
        for (Workstation workstation : workstations) {
            if (workstation.getWorkstationType() == WorkstationType.PC) count++;
        }
        return count;
    }

    public String getWorkstationUuidThroughSql(String workstationCode) {
        // Declared outside the try so that the finally block can close it on both the success and
        // the failure path.
        PreparedStatement selectStatement = null;
        try {
            // The connection belongs to the session and is not closed here.
            Connection connection = getSession().connection();
            selectStatement =
            connection.prepareStatement(
                "SELECT w.quasara_uuid \n"
                + "FROM workstations w \n"
                + "WHERE w.code = ?"
            );
            selectStatement.setString(1,workstationCode);

            ResultSet rset = selectStatement.executeQuery();

            // A code with no workstation yields an empty string rather than null.
            if (!rset.next()) return "";

            return rset.getString(1);
        } catch(SQLException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the statement also closes its result set.
            if (selectStatement != null) {
                try {
                    selectStatement.close();
                } catch(SQLException e) {
                    // ignore, the result or original error is already determined
                }
            }
        }
    }

    public Workstation findByCode(String code, boolean includeDeleted) {
        Query query =
        getSession().createQuery(
            "FROM Workstation w WHERE w.code = :code "
            + (includeDeleted ? " " : " AND w.deleted = false ")
        );
        query.setParameter("code",code);
        query.setMaxResults(1);
        // With no match the list is empty, and get(0) throws IndexOutOfBoundsException.
        return (Workstation)query.list().get(0);
    }

}
