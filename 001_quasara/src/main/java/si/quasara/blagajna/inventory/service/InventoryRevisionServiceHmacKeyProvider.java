/*
 * Supplies the HMAC key for revision service requests, and each lookup fails fast when the key is
 * empty or null. The no-argument form reads the current OrganizationUnitSettings instance and is
 * what MyHmacSecurityFilter falls back to. The Party form reads the given unit's own settings
 * through a fresh Hibernate session.
 */
package si.quasara.blagajna.inventory.service;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class InventoryRevisionServiceHmacKeyProvider {
	
	private static InventoryRevisionServiceHmacKeyProvider instance;
	
	private InventoryRevisionServiceHmacKeyProvider() {
	}
	
	public static InventoryRevisionServiceHmacKeyProvider getInstance() {
		if (instance == null) {
			instance = new InventoryRevisionServiceHmacKeyProvider();
		}
		return instance;
	}
	
	public String get() {
		String hmacKey = OrganizationUnitSettings.getInstance().getInventoryRevisionServiceHmacKey();
		if (StringUtils.isEmptyOrNull(hmacKey)) {
			// A plain RuntimeException here, unlike the UserException naming the unit in the Party
			// form.
			throw new RuntimeException("Inventory revision service HMAC key is not set");
		}
		return hmacKey;
	}
	
	public String get(Party organizationUnit) {
		// A new session per call, closed in finally even when the key is missing, so the unit's
		// settings are read through this session rather than any caller's.
		Session session = HibernateUtils.createSession();
		try {
			OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, organizationUnit).getOrganizationUnitSettings();
			String hmacKey = settings.getInventoryRevisionServiceHmacKey();
			if (StringUtils.isEmptyOrNull(hmacKey)) {
				throw new UserException("Inventory revision service HMAC key is not set for organization unit " + organizationUnit.getName());
			}
			return hmacKey;
		} finally {
			session.close();
		}
	}
}
