/*
 * Hibernate DAO for Workstation, with a new DAO made for each session. Most lookups use criteria
 * or HQL. The uuid lookup instead runs plain SQL on the session's JDBC connection, reading the
 * zz_string1 column directly.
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

public class WorkstationDAO extends CatalogEntityDAO<Workstation, Long> {

	private WorkstationDAO(Session session) {
		super(Workstation.class, session);
	}

	public static WorkstationDAO getInstance(Session session) {
		return new WorkstationDAO(session);
	}

	public List<Workstation> findByPrinter(Printer printer) {
		return findByCriteria(Restrictions.eq("printer", printer));
	}

	/**
	 * A null organization unit means no filter, so every workstation findAll returns is given.
	 */
	public List<Workstation> findAll(Party organizationUnit) {
		if (organizationUnit == null) {
			return findAll();
		}

		return createCriteria()
			.add(Restrictions.eq("organizationUnit", organizationUnit))
			.list();
	}

	public List<Workstation> findAll(Collection<Party> organizationUnits) {
		return createCriteria()
			.add(Restrictions.in("organizationUnit", organizationUnits))
			.list();
	}

	/**
	 * Returns the first match, or null when no workstation has that mobile device id.
	 */
	public Workstation findByMobileDeviceId(String mobileDeviceId) {
		List<Workstation> list = findByCriteria(Restrictions.eq("mobileDeviceId", mobileDeviceId));
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Workstation> findByCatalogProductShortcutPage(CatalogShortcutPage catalogShortcutPage) {
		// Only workstations that are not deleted and that list the given shortcut page are
		// returned, and DISTINCT gives each workstation once even if the join yields it more than
		// once.
		Query q = getSession().createQuery("SELECT DISTINCT w FROM Workstation w JOIN w.catalogShortcutPages cpsp\n" +
			"WHERE w.deleted = false AND cpsp = :cpsp");
		q.setParameter("cpsp", catalogShortcutPage);
		return q.list();
	}

	public int numberOfWorkstations() {
		return findAll().size();
	}

	/**
	 * Loads every workstation and counts only those whose type is WorkstationType.PC.
	 */
	public int numberOfCashRegisters() {
		int count = 0;
		for (Workstation workstation : findAll()) {
			if (workstation.getWorkstationType() == WorkstationType.PC) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns "" when no workstation has the code and null when the column itself is null.
	 * SQLException is wrapped in a RuntimeException.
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

				if (!rset.next()) {
					return "";
				}

				return rset.getString(1);
			} finally {
				// Closing the statement in finally also releases its result set, including on the
				// early return of "".
				selectStatement.close();
			}

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unless includeDeleted is set, deleted workstations are filtered out. Results are limited to
	 * one row, and get(0) throws IndexOutOfBoundsException when nothing matches.
	 */
	public Workstation findByCode(String code, boolean includeDeleted) {
		Query query = getSession().createQuery("FROM Workstation w WHERE w.code = :code " +
			(includeDeleted ? " " : " AND w.deleted = false "));
		query.setParameter("code", code);
		query.setMaxResults(1);

		return (Workstation) query.list().get(0);
	}
}
