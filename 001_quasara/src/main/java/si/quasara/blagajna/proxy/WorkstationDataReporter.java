/*
 * Periodically reports workstation details to a remote proxy web service. start() runs a
 * background thread that gets the service client and, only if that works, schedules a daemon
 * timer. The timer calls report() 10 seconds later and then every hour. On the first run that
 * succeeds, report() sends one record for each workstation the local database returns. Every run
 * then sends an extended record for the current workstation, built from database fields, system
 * properties, disk space, uptime, a VPN address and a 30-day receipt count. The single shared
 * instance keeps the service client and the sent-once flag between runs.
 */
package si.quasara.blagajna.proxy;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.advantik.proxy.AdvantikProxyWebService;
import si.quasara.advantik.proxy.data.ExtendedWorkstationData;
import si.quasara.advantik.proxy.data.WorkstationData;
import si.quasara.advantik.proxy.data.WorkstationType;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.NetworkGroup;
import si.quasara.common.util.NetworkGroupResolver;

public class WorkstationDataReporter {

    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, one hour, used as the timer period.
     */
    private static final long DEFAULT_REPORT_INTERVAL = 60 * 60 * 1000;

    public static final Logger LOG = Logger.getLogger(WorkstationDataReporter.class);

    private static WorkstationDataReporter instance;

    /**
     * Set only by the starter thread after the timer is scheduled, so it stays false when the
     * service lookup fails and start() may then be called again.
     */
    private boolean running = false;

    /**
     * Set only after reportWorkstationsData returns. If that call throws, the full list is tried
     * again on the next tick, and the current-workstation report for that tick is skipped.
     */
    private boolean allWorkstationsDataSent = false;

    /**
     * Assigned on the starter thread before the timer exists, then read from the timer thread on
     * every run.
     */
    private AdvantikProxyWebService service;

    private WorkstationDataReporter() {
    }

    public static WorkstationDataReporter getInstance() {
        if (instance == null) {
            instance = new WorkstationDataReporter();
        }
        return instance;
    }

    public void start() {
        // This guard only catches a second start after an earlier start has finished its setup,
        // because running is set inside the background thread.
        if (running) {
            throw new RuntimeException("Instance of WorkstationDataReporter already running.");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service = AdvantikProxyClient.getAdvantikProxyWebService();
                } catch (Exception ignored) {
                    // A failed client lookup ends the thread here, so no timer is created and
                    // nothing is ever reported.
                    LOG.error(ignored);
                    return;
                }
                // A daemon timer thread does not keep the JVM alive on its own.
                Timer timer = new Timer("WorkstationDataReporterTimer", true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Catching everything matters because an uncaught exception would end the
                        // java.util.Timer thread and stop all later reports.
                        try {
                            report();
                        } catch (Exception ignored) {
                            LOG.error(ignored);
                        }
                    }
                }, 10000, DEFAULT_REPORT_INTERVAL);
                running = true;
                LOG.info("WorkstationDataReporter started.");
            }
        }).start();
    }

    private void report() throws KeyManagementException, NoSuchAlgorithmException {
        if (!allWorkstationsDataSent) {
            service.reportWorkstationsData(getAllWorkstationsData());
            allWorkstationsDataSent = true;
        }
        Workstation workstation = Workstation.currentWorkstation();
        service.reportWorkstationData(workstation.getQuasaraUuid(), convertToExtended(workstation));
    }

    private List<WorkstationData> getAllWorkstationsData() {
        Session session = HibernateUtils.createSession();
        try {
            List<WorkstationData> list = new ArrayList<>();
            for (Workstation workstation : WorkstationDAO.getInstance(session).findAll()) {
                list.add(convert(workstation));
            }
            return list;
        }
        finally {
            session.close();
        }
    }

    /**
     * Unlike convert, the receipt header comes from the current organization unit, not the
     * workstation's own. Uptime is the whole minutes since the application start time.
     */
    private ExtendedWorkstationData convertToExtended(Workstation workstation) {
        Properties props = System.getProperties();
        return new ExtendedWorkstationData(
            workstation.getQuasaraUuid(),
            getDecoratedWorkstationName(workstation),
            workstation.getCode(),
            getReceiptHeader(),
            Party.defaultParty().getVatNumber(),
            convert(workstation.getWorkstationType()),
            Application.VERSION.getVersionWithoutBuild(),
            AdvantikDatabaseUtils.getPostgresqlVersion(),
            getFreeSpacePercentage(),
            getFreeSpace(),
            Application.RUNTIME_INSTANCE_ID,
            new Long(DateUtils.getMinutesDiff(Application.START_TIME, new Date())).intValue(),
            props.get("os.name") + " (arch: " + props.get("os.arch") + " , version: " + props.get("os.version") + ")",
            props.get("java.version").toString(),
            workstation.getOrganizationUnit().getName(),
            getVpnIp(),
            getLast30DaysReceiptCount(workstation)
        );
    }

    /**
     * Counts invoices for this workstation whose documentTimestamp is strictly later than now
     * minus 30 days. Any failure, including a null count, is logged and gives null instead of a
     * number.
     */
    private Integer getLast30DaysReceiptCount(Workstation workstation) {
        Session session = HibernateUtils.createSession();
        try {
            Query query = session.createQuery("SELECT count(i) FROM Invoice i WHERE i.workstation.id = :workstationId AND i.documentTimestamp > :nowMinus30d ");
            query.setParameter("workstationId", workstation.getId());
            query.setParameter("nowMinus30d", DateUtils.addDays(new Date(), -30));
            Long count = (Long)query.uniqueResult();
            return count.intValue();
        } catch (Throwable ignored) {
            LOG.error("Can not execute query.", ignored);
        } finally {
            session.close();
        }
        return null;
    }

    @NotNull
    private String getDecoratedWorkstationName(Workstation workstation) {
        return (Branding.isMicroPos() ? "MICROPOS : " : "") + workstation.getName();
    }

    /**
     * Returns the first address, in interface enumeration order, that the resolver places in the
     * SVPN group. Returns null when no address matches or when listing the interfaces fails.
     */
    private String getVpnIp() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : Collections.list(networkInterfaces)) {
                Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                for (InetAddress ia : Collections.list(inetAddresses)) {
                    String address = ia.getHostAddress();
                    NetworkGroup networkGroup = new NetworkGroupResolver().resolve(address);
                    if (networkGroup == NetworkGroup.SVPN) {
                        return address;
                    }
                }
            }
            return null;
        }
        catch (Exception e) {
            LOG.error("Can not retrieve VPN IP - " + e);
            return null;
        }
    }

    private Integer getFreeSpace() {
        try {
            // Bytes are divided twice by 1024 to give whole mebibytes, for example 5,368,709,120
            // free bytes → 5120.
            return new Long(new File("/").getFreeSpace() / 1024 / 1024).intValue();
        }
        catch (Exception e) {
            return null;
        }
    }

    private Integer getFreeSpacePercentage() {
        try {
            File file = new File("/");
            // Multiplying before dividing keeps integer division from giving 0, for example 25 GiB
            // free of 100 GiB → 25. A total space of 0 causes an ArithmeticException, so the
            // method returns null.
            return new Long(file.getFreeSpace() * 100 / file.getTotalSpace()).intValue();
        }
        catch (Exception e) {
            return null;
        }
    }

    @NotNull
    private WorkstationData convert(Workstation workstation) {
        Party organizationUnit = workstation.getOrganizationUnit();
        return new WorkstationData(
            workstation.getQuasaraUuid(),
            getDecoratedWorkstationName(workstation),
            workstation.getCode(),
            getReceiptHeader(organizationUnit),
            Party.defaultParty().getVatNumber(),
            convert(workstation.getWorkstationType()),
            workstation.getApplicationVersion(),
            organizationUnit.getName(),
            workstation.isDeleted()
        );
    }

    private String getReceiptHeader() {
        return getReceiptHeader(Party.currentOrganizationUnit());
    }

    private String getReceiptHeader(Party organizationUnit) {
        return OrganizationUnitSettings.get(organizationUnit).getReceiptHeader();
    }

    /**
     * Null and any type not listed here map to the PC type.
     */
    private WorkstationType convert(si.quasara.blagajna.common.workstation.data.WorkstationType workstationType) {
        if (workstationType == null) return WorkstationType.ADVANTIK_PC;
        switch (workstationType) {
            case ANDROID: return WorkstationType.ADVANTIK_ANDROID;
            case ORDERMAN: return WorkstationType.ADVANTIK_ORDERMAN;
            default: return WorkstationType.ADVANTIK_PC;
        }
    }
}
