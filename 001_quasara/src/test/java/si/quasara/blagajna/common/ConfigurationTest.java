/*
 * Writes a conf file with a space around the first '=', then moves its settings into the database
 * as the start does, checking that the rewritten file marks them as stored but keeps the host line
 * as written. The workstation and both settings objects are loaded into the same session that the
 * move writes with.
 */
package si.quasara.blagajna.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * A conf file whose settings are not yet stored in the database, moved there as the program's start does.
 */
public class ConfigurationTest {

	@After
	public void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void movingTheConfFileToTheDatabaseKeepsSettingsWrittenWithSpaces() throws Exception {
		String databaseName = "t_conf_move_" + System.currentTimeMillis();
		ProgramDatabase.start(databaseName);
		File conf = Configuration.getConfFile();
		try (FileWriter writer = new FileWriter(conf)) {
			// Only the hostname line has spaces around '='; the other lines have none, so the
			// check below can see that the spaced line is kept word for word.
			writer.write("database.hostname = 127.0.0.1\ndatabase.port=5432\ndatabase.name=" + databaseName
					+ "\nworkstation.code=default\n");
		}
		Configuration.load(conf);

		Session session = HibernateUtils.createSession();
		try {
			Configuration.writePropertiesToDatabaseIfNeeded(session,
					HibernateUtils.loadInSession(session, Workstation.currentWorkstation()),
					HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance()),
					HibernateUtils.loadInSession(session, GlobalSettings.getInstance()));
		} finally {
			session.close();
		}

		// The next start reads the rewritten file, so it must still name the database host.
		String rewritten = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// The rewritten file must begin with the stored-in-database marker.
		assertTrue(rewritten, rewritten.startsWith("StoredInDatabase=true"));
		assertTrue(rewritten, rewritten.contains("database.hostname = 127.0.0.1"));
	}
}
