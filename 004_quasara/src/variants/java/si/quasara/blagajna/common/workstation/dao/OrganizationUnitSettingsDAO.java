/*
 * Hibernate DAO for OrganizationUnitSettings, with a new DAO made for each session. It reads the
 * settings record and the file server workstations that the settings rows point to.
 */
package si.quasara.blagajna.common.workstation.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.dao.GenericDAO;

public class OrganizationUnitSettingsDAO extends GenericDAO<OrganizationUnitSettings, Long> {

	private OrganizationUnitSettingsDAO(Session session) {
		super(OrganizationUnitSettings.class, session);
	}

	public static OrganizationUnitSettingsDAO getInstance(Session session) {
		return new OrganizationUnitSettingsDAO(session);
	}

	public OrganizationUnitSettings getOrganizationUnitSettings() {
		// Returns the first row the criteria give, and throws IndexOutOfBoundsException when the
		// table is empty.
		return findByCriteria().get(0);
	}

	public List<Workstation> findAllUpgradeServerWorkstations() {
		Session session = getSession();
		// The HQL returns the fileServerWorkstation of each settings row, so one workstation can
		// appear more than once if several rows point to it.
		Query invoicesQuery = session.createQuery("SELECT ous.fileServerWorkstation FROM OrganizationUnitSettings ous");
		return invoicesQuery.list();
	}
}
