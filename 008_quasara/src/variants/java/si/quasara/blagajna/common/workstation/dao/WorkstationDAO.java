/*
 * Queries Workstation entities through the Hibernate session given to each instance, using
 * criteria, HQL and, for one lookup, plain JDBC. The count methods load the matching workstations
 * and tally them in memory by WorkstationType, with PC standing for cash registers. Single-result
 * lookups differ on no match: findByMobileDeviceId returns null, getWorkstationUuidThroughSql
 * returns an empty string and findByCode throws.
 */
package si.quasara.blagajna.common.workstation.dao;

import static org.hibernate.criterion.Restrictions.eq;
import static org.hibernate.criterion.Restrictions.in;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.data.Printer;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.dao.CatalogEntityDAO;

public class WorkstationDAO extends CatalogEntityDAO<Workstation, Long> {

    private WorkstationDAO(Session session) {

        super(Workstation.class, session);
    }

    public static WorkstationDAO getInstance(Session session) {

        return new WorkstationDAO(session);
    }

    public List<Workstation> findByPrinter(Printer printer) {

        return findByCriteria(eq("printer", printer));
    }

    public List<Workstation> findAll(Party organizationUnit) {
        // A null unit means no filter, so the per-unit counters below count every workstation when
        // given null.
        if (organizationUnit == null)
            return findAll();

        return createCriteria()
                .add(eq("organizationUnit", organizationUnit)).list();
    }

    public List<Workstation> findAll(Collection<Party> organizationUnits) {
        return createCriteria()
                .add(in("organizationUnit", organizationUnits)).list();
    }

    public Workstation findByMobileDeviceId(String mobileDeviceId) {
        List<Workstation> list = findByCriteria(eq("mobileDeviceId", mobileDeviceId));
        // Returns null when nothing matches and the first row when several do.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Workstation> findByCatalogProductShortcutPage(CatalogShortcutPage catalogShortcutPage) {
        // DISTINCT keeps each workstation once even if the join yields several matching rows;
        // deleted workstations are excluded.
        org.hibernate.Query q = getSession().createQuery("" +
            "SELECT DISTINCT w FROM Workstation w JOIN w.catalogShortcutPages cpsp\n" +
            "WHERE w.deleted = false AND cpsp = :cpsp");

        q.setParameter("cpsp", catalogShortcutPage);
        return (List<Workstation>)q.list();
    }

    public int numberOfWorkstations() {
        // Counts by loading every entity findAll returns rather than issuing a COUNT query.
        return findAll().size();
    }

    public int numberOfCashRegisters() {
        // Cash registers are counted as the workstations of type PC.
        return countByWorkstationType(WorkstationType.PC);
    }


    public int numberOfCashRegisters(Party organizationUnit) {
        return countByWorkstationType(findAll(organizationUnit), WorkstationType.PC);
    }

    public int numberOfAndroidWorkstations() {
        return countByWorkstationType(WorkstationType.ANDROID);
    }

    public int numberOfAndroidWorkstations(Party organizationUnit) {
        List<Workstation> allByOrgUnit = findAll(organizationUnit);
        return countByWorkstationType(allByOrgUnit, WorkstationType.ANDROID);
    }

    public int numberOfOrdermanWorkstations() {
        return countByWorkstationType(WorkstationType.ORDERMAN);
    }

    public int numberOfOrdermanWorkstations(Party organizationUnit) {
        List<Workstation> allByOrgUnit = findAll(organizationUnit);
        return countByWorkstationType(allByOrgUnit, WorkstationType.ORDERMAN);
    }

    private int countByWorkstationType(WorkstationType type) {
        return countByWorkstationType(findAll(), type);
    }

    /**
     * Enum constants are singletons, so == compares types correctly; a workstation with a null
     * type is never counted.
     */
    private int countByWorkstationType(List<Workstation> workstations, WorkstationType type) {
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

    /**
     * Reads the zz_string1 column for a workstation code with a parameterized statement, bypassing
     * the entity mapping.
     */
    public String getWorkstationUuidThroughSql(String workstationCode) {
        try {
            Connection connection = getSession().connection();
            PreparedStatement selectStatement = connection.prepareStatement("SELECT w.zz_string1 \n" +
                    "FROM workstations w \n" +
                    "WHERE w.code = ?");

            try {
                selectStatement.setString(1, workstationCode);
                ResultSet rset = selectStatement.executeQuery();
                try {
                    // No matching row yields an empty string; a row whose column is SQL NULL
                    // yields null from getString.
                    if (!rset.next()) return "";

                    return rset.getString(1);
                } finally {
                    // The nested finally blocks close the result set before the statement, even
                    // when reading throws.
                    rset.close();
                }
            } finally {
                selectStatement.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Workstation findByCode(String code, boolean includeDeleted) {
        Query query = getSession()
                .createQuery("FROM Workstation w WHERE w.code = :code "
                        + (includeDeleted ? " " : " AND w.deleted = false "));

        query.setParameter("code", code); query.setMaxResults(1);
        // With no match get(0) throws IndexOutOfBoundsException; setMaxResults(1) fetches a single
        // row even when codes repeat.
        return ((List<Workstation>)query.list()).get(0);
    }

}
