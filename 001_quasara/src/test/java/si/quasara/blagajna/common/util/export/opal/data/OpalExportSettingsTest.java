/*
 * Saves one settings object with each party coding type in turn on the program's global session,
 * committing each save in its own transaction. After every commit the settings are read back
 * through a new session, so the value comes from the database rather than from the saving session.
 * The database is created inside the test and dropped in a finally block.
 */
package si.quasara.blagajna.common.util.export.opal.data;

import static org.junit.Assert.assertEquals;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.util.export.PartyCodingType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The Opal export's settings saved with each party coding type, as its form saves them, and read
 * back in a session of their own.
 */
public class OpalExportSettingsTest {

	@Test
	public void everyPartyCodingTypeIsSavedAndReadBack() throws Exception {
		ProgramDatabase.start("t_opal_" + System.currentTimeMillis());
		try {
			ProgramDatabase.onEventThread(() -> {
				Session session = Globals.getInstance().getSession();
				OpalExportSettings settings = new OpalExportSettings();
				for (PartyCodingType partyCodingType : PartyCodingType.values()) {
					Transaction tx = session.beginTransaction();
					settings.setPartyCodingType(partyCodingType);
					settings.save(session);
					tx.commit();
					Session reading = HibernateUtils.createSession();
					try {
						// uniqueResult throws when the query returns more than one row, so every
						// save must update the same settings row instead of adding another.
						assertEquals(partyCodingType, ((OpalExportSettings) reading.createQuery("FROM OpalExportSettings")
								.uniqueResult()).getPartyCodingType());
					} finally {
						reading.close();
					}
				}
			});
		} finally {
			ProgramDatabase.drop();
		}
	}
}
