/*
 * Keeps one process-wide workstation, loaded once by init and handed to every request through
 * getWorkstation. init must run before the first time and attendance request, otherwise
 * getWorkstation throws.
 */
package si.quasara.timeandattendance;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Lazily created singleton holding the workstation used by the time and attendance service.
 */
public class WorkstationProvider {

    private static WorkstationProvider instance;
    private Workstation workstation;

    private WorkstationProvider() {
    }

    public static WorkstationProvider getInstance() {
        if (instance == null) {
            instance = new WorkstationProvider();
        }
        return instance;
    }

    /**
     * Reattaches the given workstation to a short-lived session and loads its frequently used
     * collections while that session is still open, so the stored object can be read after the
     * session is closed.
     */
    public void init(Workstation workstation) {
        Session session = HibernateUtils.createSession();
        try {
            this.workstation = HibernateUtils.loadInSession(session, workstation);
            this.workstation.loadFrequentlyUsedCollections();
        } finally {
            session.close();
        }
    }

    public Workstation getWorkstation() {
        if (workstation == null) {
            throw new RuntimeException("Provider not initialized. Call init() first.");
        }
        return workstation;
    }

}
