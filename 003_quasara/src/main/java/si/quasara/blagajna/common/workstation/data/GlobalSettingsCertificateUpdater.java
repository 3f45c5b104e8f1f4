/*
 * Template for storing a named certificate in the global settings, where subclasses locate it
 * through getExisting and setNew. updateIfNecessary opens its own session and compares the stored
 * certificate with the incoming one. When they differ or none is stored, it saves the new one in a
 * transaction and refreshes the cached global settings.
 */
package si.quasara.blagajna.common.workstation.data;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.common.hibernate.HibernateUtils;

abstract class GlobalSettingsCertificateUpdater {

    private static final Logger LOG = Logger.getLogger(GlobalSettingsCertificateUpdater.class);
    private final String certificateName;

    public GlobalSettingsCertificateUpdater(String certificateName) {
        this.certificateName = certificateName;
    }

    public void updateIfNecessary(CertData data) {
        Session session = HibernateUtils.createSession();
        try {
            GlobalSettings globalSettings = HibernateUtils.loadInSession(session,GlobalSettings.getInstance());
            CertData existingCertData = getExisting(globalSettings);

            // An empty stored certificate always counts as different, so it is replaced even when
            // it equals the incoming data.
            if (existingCertData != null && !existingCertData.isEmpty() && existingCertData.equals(data)) {
                LOG.info(certificateName + " certificate from CA server matches existing one.");
            } else {
                LOG.info("Updating " + certificateName + " certificate.");
                Transaction tx = session.beginTransaction();
                // setNew gets the settings and the incoming certificate, which the subclass
                // stores in them.
                setNew(globalSettings, data);
                globalSettings.save(session);
                tx.commit();
                // Runs after the commit so that the refreshed globals see the saved certificate.
                Globals.getInstance().refreshGlobalSettings();
            }
        } finally {
            // The session is closed on every path, including when save or commit throws.
            session.close();
        }
    }

    protected abstract void setNew(GlobalSettings globalSettings, CertData data);

    protected abstract CertData getExisting(GlobalSettings globalSettings);

}
