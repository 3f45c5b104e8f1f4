/*
 * Hibernate DAO for the GlobalSettings entity, with a new DAO made for each session.
 * getGlobalSettings expects one row at most: uniqueResult gives null when there are no rows and
 * throws when there are several.
 */
package si.quasara.blagajna.common.workstation.dao;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.dao.GenericDAO;

public class GlobalSettingsDAO extends GenericDAO<GlobalSettings, Long> {

	private GlobalSettingsDAO(Session session) {
		super(GlobalSettings.class, session);
	}

	public static GlobalSettingsDAO getInstance(Session session) {
		return new GlobalSettingsDAO(session);
	}

	public GlobalSettings getGlobalSettings() {
		return (GlobalSettings) createCriteria().uniqueResult();
	}
}
