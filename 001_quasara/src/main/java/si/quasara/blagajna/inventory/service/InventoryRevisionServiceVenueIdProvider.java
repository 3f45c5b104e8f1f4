/*
 * Supplies the venue ID that QuasaraClientVenueIdHeaderFilter sends as a request header. The Party
 * form serves the revision service for a specific organization unit and opens, then always closes,
 * its own Hibernate session. The no-argument form reads the current OrganizationUnitSettings
 * instance and is the filter's fallback when no venue ID was set for the request.
 */
package si.quasara.blagajna.inventory.service;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class InventoryRevisionServiceVenueIdProvider {
	
	private static InventoryRevisionServiceVenueIdProvider instance;
	
	private InventoryRevisionServiceVenueIdProvider() {
	}
	
	public static InventoryRevisionServiceVenueIdProvider getInstance() {
		if (instance == null) {
			instance = new InventoryRevisionServiceVenueIdProvider();
		}
		return instance;
	}
	
	public String get(Party organizationUnit) {
		Session session = HibernateUtils.createSession();
		try {
			OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, organizationUnit).getOrganizationUnitSettings();
			String id = settings.getInventoryRevisionServiceVenueId();
			if (StringUtils.isEmptyOrNull(id)) {
				// Empty or null IDs are rejected with a UserException naming the unit; the
				// no-argument form uses a plain RuntimeException instead.
				throw new UserException("Inventory revision service venue ID is not set for organization unit " + organizationUnit.getName());
			}
			return id;
		} finally {
			session.close();
		}
	}
	
	public String get() {
		String s = OrganizationUnitSettings.getInstance().getInventoryRevisionServiceVenueId();
		if (StringUtils.isEmptyOrNull(s)) {
			throw new RuntimeException("Inventory revision service venue ID is not set");
		}
		return s;
	}
}
