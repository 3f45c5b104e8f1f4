/*
 * Periodically reports workstation details from the running application to a remote proxy web
 * service. A lazily created singleton is started once: start obtains the web service client and
 * schedules a daemon timer that calls report after 10 seconds and then every hour. Until the full
 * workstation list has been delivered, each run first sends a summary of every workstation in the
 * database. Every run also sends extended data for the current workstation, with system, disk,
 * runtime and network values measured at that moment. Errors in a run are logged and the timer
 * keeps going.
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

/**
 * Class running in Advantik, periodically reporting Advantik workstation data to AdvantikProxy.
 */
public class WorkstationDataReporter {

    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final long DEFAULT_REPORT_INTERVAL = 1000 * 60 * 60;

    public static final Logger LOG = Logger.getLogger(WorkstationDataReporter.class);

    private static WorkstationDataReporter instance;

    private boolean running = false;
    /**
     * Stays false until the bulk report call returns, so a failed bulk report is retried on the
     * next timer run.
     */
    private boolean allWorkstationsDataSent = false;

    private AdvantikProxyWebService service;

    private WorkstationDataReporter() {
    }

    public static WorkstationDataReporter getInstance() {
        if (instance == null) {
            instance = new WorkstationDataReporter();
        }
        return instance;
    }

    /**
     * If the client cannot be created, the error is logged and nothing is scheduled. running stays
     * false, so a later start can try again. A second start after a successful one throws instead
     * of scheduling a second timer.
     */
    public void start() {
        try {
            service = AdvantikProxyClient.getAdvantikProxyWebService();
        } catch (Exception ignored) {
            LOG.error(ignored);
            return;
        }

        if (running) {
            throw new RuntimeException("Instance of WorkstationDataReporter already running.");
        }

        // A daemon timer thread does not keep the JVM alive once the other threads finish.
        Timer timer = new Timer("WorkstationDataReporterTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Catching everything matters here: an exception escaping run would kill the Timer
                // thread and stop all later reports.
                try {
                    WorkstationDataReporter.this.report();
                } catch (Exception ignored) {
                    LOG.error(ignored);
                }
            }
        }, 10 * 1000, DEFAULT_REPORT_INTERVAL);
        running = true;
        LOG.info("WorkstationDataReporter started.");
    }

    private void report() throws KeyManagementException, NoSuchAlgorithmException {
        // The bulk list is sent before the current workstation's own report, and the flag is set
        // only after that call returns without throwing.
        if (!allWorkstationsDataSent) {
            service.reportWorkstationsData(getAllWorkstationsData());
            allWorkstationsDataSent = true;
        }

        Workstation workstation = Workstation.currentWorkstation();
        service.reportWorkstationData(workstation.getQuasaraUuid(), convertToExtended(workstation));
    }

    /**
     * Uses its own session, closed in finally. The list includes every workstation findAll
     * returns, and deleted ones are marked through isDeleted.
     */
    private List<WorkstationData> getAllWorkstationsData() {
        Session session = HibernateUtils.createSession();
        try {
            List<WorkstationData> list = new ArrayList<>();
            for (Workstation workstation : WorkstationDAO.getInstance(session).findAll()) {
                list.add(convert(workstation));
            }
            return list;
        } finally {
            session.close();
        }
    }

    /**
     * Unlike convert, this takes the receipt header from the current organization unit and the
     * version from the running application, and it adds values measured on this machine. Uptime is
     * the number of minutes between application start and now. The OS text has the form "Linux
     * (arch: amd64 , version: 5.4)".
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
                getVpnIp()
        );
    }

    @NotNull
    private String getDecoratedWorkstationName(Workstation workstation) {
        return (Branding.isMicroPos() ? "MICROPOS : " : "") + workstation.getName();
    }

    /**
     * Returns the first address, in interface enumeration order, whose text contains "10.198.". It
     * returns null when nothing matches or the lookup throws.
     */
    private String getVpnIp() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : Collections.list(networkInterfaces)) {
                Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                for (InetAddress ia : Collections.list(inetAddresses)) {
                    String address = ia.getHostAddress();
                    if (address.contains("10.198.")) {
                        return address;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            LOG.error("Can not retrieve VPN IP - " + e);
            return null;
        }
    }

    private Integer getFreeSpace() {
        try {
            // Free bytes on the root path converted to whole mebibytes, e.g. 5,368,709,120 / 1024
            // / 1024 = 5120.
            return new Long(new File("/").getFreeSpace() / 1024 / 1024).intValue();
        } catch (Exception ignored) {
            return null;
        }
    }

    private Integer getFreeSpacePercentage() {
        try {
            File file = new File("/");
            // Multiplying by 100 before dividing keeps the integer percentage from collapsing to
            // 0; for example, 20 GB free of 80 GB gives 25. A total space of 0 makes the division
            // throw, so null is returned.
            return new Long((file.getFreeSpace() * 100) / file.getTotalSpace()).intValue();
        } catch (Exception ignored) {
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
     * Any type other than ANDROID or ORDERMAN also maps to ADVANTIK_PC.
     */
    private WorkstationType convert(si.quasara.blagajna.common.workstation.data.WorkstationType workstationType) {
        if (workstationType == null) {
            // Workstations without a type are treated as PC workstations.
            return WorkstationType.ADVANTIK_PC;
        }
        switch (workstationType) {
            case ANDROID:
                return WorkstationType.ADVANTIK_ANDROID;
            case ORDERMAN:
                return WorkstationType.ADVANTIK_ORDERMAN;
            default:
                return WorkstationType.ADVANTIK_PC;
        }
    }
}
