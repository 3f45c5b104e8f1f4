/*
 * Saves a services-file path into the organization unit settings through a separate session, then
 * reloads the program's cached settings. It then expects GastrodatPlugin to report that path as
 * its output file. The database is created inside the test and dropped in finally.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import static org.junit.Assert.assertEquals;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The Gastrodat room charge writes its services file where the organization unit's setting names
 * it, the setting that the start moves the conf's GastrodatLeistungFilename into.
 */
public class GastrodatPluginTest {

    @Test
    public void servicesFileIsTheOrganizationUnitsSetting() throws Exception {
        ProgramDatabase.start("t_gastrodat_" + System.currentTimeMillis());
        try {
            ProgramDatabase.onEventThread(() -> {
                Session session = HibernateUtils.createSession();
                Transaction tx = session.beginTransaction();
                // loadInSession binds the current settings object to this new session, so the save
                // below writes that settings row.
                OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
                settings.setPmsServiceGastrodatLeistungFilename("/tmp/leistung.txt");
                settings.save(session);
                tx.commit();
                session.close();
                // The reload runs only after the commit and the close, so it reads the row as
                // saved.
                Globals.getInstance().refreshOrganizationUnitSettings();

                // The plug-in is queried after the reload, so it must take the file name from the
                // refreshed settings.
                assertEquals("/tmp/leistung.txt", GastrodatPlugin.getOutputFileName());
            });
        } finally {
            ProgramDatabase.drop();
        }
    }
}
