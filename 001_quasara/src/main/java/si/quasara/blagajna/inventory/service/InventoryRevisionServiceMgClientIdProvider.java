/*
 * Supplies the client ID that the revision service passes to its API calls and pairing token
 * bodies. get(Party) loads the unit in its own short-lived Hibernate session and reads that unit's
 * settings, while get() reads the current OrganizationUnitSettings instance. Both reject a null or
 * empty ID instead of returning it.
 */
package si.quasara.blagajna.inventory.service;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class InventoryRevisionServiceMgClientIdProvider {
	
	private static InventoryRevisionServiceMgClientIdProvider instance;
	
	private InventoryRevisionServiceMgClientIdProvider() {
	}
	
	public static InventoryRevisionServiceMgClientIdProvider getInstance() {
		if (instance == null) {
			instance = new InventoryRevisionServiceMgClientIdProvider();
		}
		return instance;
	}
	
	public String get() {
		String s = OrganizationUnitSettings.getInstance().getInventoryRevisionServiceMgClientId();
		if (StringUtils.isEmptyOrNull(s)) {
			// The no-argument form reports a missing ID with a plain RuntimeException that names
			// no unit.
			throw new RuntimeException("Inventory revision service quasara client ID is not set");
		}
		return s;
	}
	
	public String get(Party organizationUnit) {
		Session session = HibernateUtils.createSession();
		try {
			// The unit is loaded in this session before its settings are read. The finally closes
			// the session on every outcome, including the UserException below.
			OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, organizationUnit).getOrganizationUnitSettings();
			String mgClientId = settings.getInventoryRevisionServiceMgClientId();
			if (StringUtils.isEmptyOrNull(mgClientId)) {
				throw new UserException("Inventory revision service quasara client ID is not set for organization unit " + organizationUnit.getName());
			}
			return mgClientId;
		} finally {
			session.close();
		}
	}
}
