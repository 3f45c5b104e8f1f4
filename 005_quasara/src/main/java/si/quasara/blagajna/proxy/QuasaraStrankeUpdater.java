/*
 * Copies the latest operating system and application version reported for a workstation onto its
 * CustomerWorkstation record, but only when either value differs. The changed record is saved and
 * committed in its own transaction.
 */
package si.quasara.blagajna.proxy;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.advantik.proxy.data.DisplayingWorkstationData;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.common.util.StringUtils;

public class QuasaraStrankeUpdater {

    private final static Logger LOG = Logger.getLogger(QuasaraStrankeUpdater.class);

    /**
     * Missing data, the EMPTY marker and unchanged values all leave the record untouched, with no
     * transaction.
     */
    public void update(CustomerWorkstation customerWorkstation, Session session, DisplayingWorkstationData latestWorkstationData) {
        if (latestWorkstationData == null || latestWorkstationData.equals(DisplayingWorkstationData.EMPTY) || !isDataChanged(customerWorkstation, latestWorkstationData)) {
            return;
        }

        updateCustomerWorkstationData(latestWorkstationData, customerWorkstation, session);
    }

    private boolean isDataChanged(CustomerWorkstation customerWorkstation, DisplayingWorkstationData latestWorkstationData) {
        // Nulls compare as empty strings, so null against "" does not count as a change.
        return !StringUtils.emptyIfNull(customerWorkstation.getProgramVersion())
                .equals(StringUtils.emptyIfNull(latestWorkstationData.getAppVersion()))
                || !StringUtils.emptyIfNull(customerWorkstation.getOperatingSystem())
                .equals(StringUtils.emptyIfNull(latestWorkstationData.getOperatingSystem()));
    }

    private void updateCustomerWorkstationData(DisplayingWorkstationData latestWorkstationData, CustomerWorkstation customerWorkstation, Session session) {
        // The old values are logged before they are overwritten.
        LOG.info("Updating CustomerWorkstation(id=" + customerWorkstation.getId()
                + ", os=" + customerWorkstation.getOperatingSystem()
                + ", appVersion=" + customerWorkstation.getProgramVersion() + ")");
        customerWorkstation.setOperatingSystem(latestWorkstationData.getOperatingSystem());
        customerWorkstation.setProgramVersion(latestWorkstationData.getAppVersion());
        saveCustomerWorkstation(session, customerWorkstation);
    }

    private void saveCustomerWorkstation(Session session, CustomerWorkstation customerWorkstation) {
        // Every changed workstation is committed separately, so an earlier update stays saved if a
        // later one fails.
        Transaction tx = session.beginTransaction();
        customerWorkstation.save(session);
        tx.commit();
    }
}
