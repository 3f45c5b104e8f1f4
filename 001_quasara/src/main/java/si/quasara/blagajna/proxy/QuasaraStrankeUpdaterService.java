/*
 * Keeps customer workstation records in the local database in step with workstation data reported
 * by a remote proxy web service. A daemon timer runs a task every ten minutes, first one minute
 * after start. Each run fetches the latest workstation data keyed by UUID, then in this order
 * unmaps or deletes known workstations, maps unknown ones by VPN IP, and updates every mapped
 * local workstation. Each run opens its own Hibernate session and closes it in finally, and
 * exceptions are caught inside the task, so one failed run does not cancel later runs.
 */
package si.quasara.blagajna.proxy;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.advantik.proxy.AdvantikProxyWebService;
import si.quasara.advantik.proxy.data.DisplayingWorkstationData;
import si.quasara.advantik.proxy.data.WorkstationData;
import si.quasara.blagajna.party.data.common.CustomerWorkstation;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class QuasaraStrankeUpdaterService {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static QuasaraStrankeUpdaterService instance;

    /**
     * One day in milliseconds (86,400,000); it is only compared with the period to choose a 04:00
     * daily start.
     */
    private static final long DAILY_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Ten minutes in milliseconds (600,000), the period getPeriod currently returns.
     */
    private static final long INTERVAL = 1000 * 60 * 10;

    private static final Logger LOG = Logger.getLogger(QuasaraStrankeUpdaterService.class);

    public static QuasaraStrankeUpdaterService getInstance() {
        if (instance == null) {
            instance = new QuasaraStrankeUpdaterService();
        }
        return instance;
    }

    private QuasaraStrankeUpdaterService() {
    }

    public void start() {
        // The true flag makes the timer thread a daemon thread.
        Timer timer = new Timer("QuasaraStrankeUpdaterServiceTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    AdvantikProxyWebService webService = AdvantikProxyClient.getAdvantikProxyWebService();
                    Session session = HibernateUtils.createSession();
                    try {
                        // Indexing by UUID lets the mapping and update steps find each
                        // workstation's latest data directly; if a UUID appears twice, the entry
                        // returned last wins.
                        Map<String, DisplayingWorkstationData> latestDatas = new HashMap<String, DisplayingWorkstationData>();
                        for (DisplayingWorkstationData workstationData : webService.getLatestWorkstationsData()) {
                            latestDatas.put(workstationData.getUuid(), workstationData);
                        }
                        unmapAndDeleteKnownIfNecessary(session, webService);
                        mapUnknownIfPossible(session, webService, latestDatas);
                        updateKnown(session, webService, latestDatas);
                    } finally {
                        session.close();
                    }
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }, getFirstExecutionTime(), getPeriod());
        LOG.info("QuasaraStrankeUpdaterService started.");
    }

    /**
     * The period is fixed at ten minutes, so isDailyPeriod is false and the first run comes one
     * minute after start.
     */
    private long getPeriod() {
        return INTERVAL;
    }

    private boolean isDailyPeriod() {
        return getPeriod() == DAILY_INTERVAL;
    }

    @NotNull
    private Date getFirstExecutionTime() {
        // With a daily period the first run is today at 04:00:00.000, or tomorrow at that time if
        // now is at or past it; started at 09:15, the first run would be 04:00 the next day.
        if (isDailyPeriod()) {
            Calendar cal4Am = Calendar.getInstance();
            cal4Am.set(Calendar.HOUR_OF_DAY, 4);
            cal4Am.set(Calendar.MINUTE, 0);
            cal4Am.set(Calendar.SECOND, 0);
            cal4Am.set(Calendar.MILLISECOND, 0);

            Date date = cal4Am.getTime();
            return DateUtils.isAfterOrEqual(new Date(), date) ? DateUtils.addDays(date, 1) : date;
        } else {
            return DateUtils.addMinutes(new Date(), 1);
        }
    }

    private void unmapAndDeleteKnownIfNecessary(Session session, AdvantikProxyWebService webService) {
        List<WorkstationData> knownWorkstations = webService.getKnownWorkstations(true);
        for (WorkstationData data : knownWorkstations) {
            String uuid = data.getUuid();
            Long mgStrankeWorkstationId = data.getMgStrankeWorkstationId();
            // Looks up the local record by the id the proxy stores; if no row has that id the
            // result is null.
            CustomerWorkstation customerWorkstation = (CustomerWorkstation) session.createQuery("FROM CustomerWorkstation WHERE id = :id")
                    .setParameter("id", mgStrankeWorkstationId).uniqueResult();
            // There are three outcomes. If the record exists and the proxy marks it deleted, it is
            // deleted locally and unmapped. If the local record is gone, it is only unmapped. If
            // it exists and is not marked deleted, nothing happens here.
            if (customerWorkstation != null && data.isDeleted()) {
                handleWorkstationDataSetAsDeleted(uuid, data, session, customerWorkstation, webService);
            } else if (customerWorkstation == null) {
                handleWorkstationDeletedInQuasaraDatabase(mgStrankeWorkstationId, webService);
            }
        }
    }

    private void updateKnown(Session session, AdvantikProxyWebService webService, Map<String, DisplayingWorkstationData> latestDatas) {
        QuasaraStrankeUpdater updater = new QuasaraStrankeUpdater();
        for (CustomerWorkstation customerWorkstation : findAllMappedCustomerWorkstations(session)) {
            // A mapped workstation whose UUID has no entry in the latest data is passed null as
            // its data.
            updater.update(customerWorkstation, session, latestDatas.get(customerWorkstation.getQuasaraUuid()));
        }
    }

    private void mapUnknownIfPossible(Session session, AdvantikProxyWebService webService, Map<String, DisplayingWorkstationData> latestDatas) {
        QuasaraStrankeUpdater updater = new QuasaraStrankeUpdater();
        // A workstation is mapped only if it has latest data with a non-empty VPN IP that matches
        // exactly one active customer workstation; otherwise it stays unknown and is tried again
        // on the next run.
        for (WorkstationData workstationData : webService.getUnknownWorkstations()) {
            DisplayingWorkstationData latestWorkstationData = latestDatas.get(workstationData.getUuid());
            if (latestWorkstationData != null) {
                String vpnIp = latestWorkstationData.getVpnIp();
                if (!StringUtils.isEmptyOrNull(vpnIp)) {
                    CustomerWorkstation customerWorkstation = findMgCustomerWorkstation(vpnIp, session);
                    if (customerWorkstation != null) {
                        String uuid = latestWorkstationData.getUuid();
                        // The UUID links the local record to the proxy workstation, and the proxy
                        // is then given the local id, so later runs list it among the known
                        // workstations.
                        customerWorkstation.setQuasaraUuid(uuid);
                        updater.update(customerWorkstation, session, latestWorkstationData);
                        webService.setWorkstationKnown(uuid, customerWorkstation.getId());
                    }
                }
            }
        }
    }

    private void updateAdvantikIdsOnProxy(Session session, AdvantikProxyWebService webService, WorkstationData workstationData) {
        // Only the first local record with a matching UUID is reported to the proxy; with no match
        // nothing is sent.
        List<CustomerWorkstation> list = session.createQuery("FROM CustomerWorkstation WHERE quasaraUuid = :uuid")
                .setParameter("uuid", workstationData.getUuid()).list();
        if (!list.isEmpty()) {
            CustomerWorkstation customerWorkstation = list.get(0);
            LOG.info("SETTING WORKSTATION KNOWN - WorkstationData(uuid:" + workstationData.getUuid() + ",name: " + workstationData.getName()
                    + ") CustomerWorkstation(id: " + customerWorkstation.getId() + ")");
            webService.setWorkstationKnown(customerWorkstation.getQuasaraUuid(), customerWorkstation.getId());
        }
    }

    private List<CustomerWorkstation> findAllMappedCustomerWorkstations(Session session) {
        // A workstation counts as mapped only when its UUID is neither null nor an empty string.
        Query query = session.createQuery("FROM CustomerWorkstation WHERE quasaraUuid IS NOT null AND quasaraUuid != ''");
        return query.list();
    }

    private CustomerWorkstation findMgCustomerWorkstation(String vpnIp, Session session) {
        // Workstations of customers or parties flagged as deleted are excluded from the match.
        Query query = session.createQuery("SELECT cw FROM QuasaraCustomer mc JOIN mc.customerWorkstations cw JOIN mc.party p WHERE cw.serviceIpAddress = :vpnIp AND mc.deleted = false AND p.deleted = false");
        query.setParameter("vpnIp", vpnIp);
        List<CustomerWorkstation> workstations = query.list();

        // Exactly one match is required; zero or several matches return null, so an ambiguous IP
        // never maps a workstation.
        if (workstations.size() == 1) {
            return workstations.get(0);
        }

        if (workstations.size() > 1) {
            LOG.info("Multiple customer workstations with service IP " + vpnIp + " in MG database.");
        }

        return null;
    }

    private void handleWorkstationDataSetAsDeleted(String uuid, WorkstationData workstationData, Session session,
                                                   CustomerWorkstation customerWorkstation, AdvantikProxyWebService webService) {
        // The deleted flag is checked again here, so calling this for data not marked deleted does
        // nothing.
        if (!workstationData.isDeleted()) {
            return;
        }
        Long id = customerWorkstation.getId();
        // If the local record now carries a different UUID, it is only logged and kept, so a
        // record mapped to another workstation is not deleted.
        if (!workstationData.getUuid().equals(customerWorkstation.getQuasaraUuid())) {
            LOG.info(
                    "Miss match of WorkstationData (UUID - " + uuid + ", CustomerWorkstationId - "
                            + workstationData.getMgStrankeWorkstationId() + ") and CustomerWorkstation (UUID - "
                            + customerWorkstation.getQuasaraUuid() + ", ID - " + id + ")");
            return;
        }
        LOG.info("DELETING for tax number " + workstationData.getTaxNumber() + " CustomerWorkstation(id:" + id + ", name:" + customerWorkstation.getName()
                + ", uuid:" + customerWorkstation.getQuasaraUuid() + ", svpn:" + customerWorkstation.getServiceIpAddress()
                + ", tvId:" + customerWorkstation.getTeamViewerId() + ")");
        // The delete is committed in its own transaction before the proxy is told to unmap; if the
        // delete or commit throws, the run aborts and the mapping on the proxy stays.
        Transaction tx = session.beginTransaction();
        customerWorkstation.delete(session);
        tx.commit();

        handleWorkstationDeletedInQuasaraDatabase(id, webService);
    }

    private void handleWorkstationDeletedInQuasaraDatabase(Long mgStrankeWorkstationId, AdvantikProxyWebService webService) {
        LOG.info("UNMAPPING mgStrankeWorkstationId " + mgStrankeWorkstationId);
        // Workstations the proxy then lists as unknown are candidates for mapUnknownIfPossible on
        // later runs.
        webService.setWorkstationUnknown(mgStrankeWorkstationId);
    }
}
