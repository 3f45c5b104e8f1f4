/*
 * Polls every configured Nektar machine on a background thread. About once a second it sends CHECK
 * to each connection, passes a non-empty reply to that connection's handler, waits half a second
 * and sends OK. Each pass reports RUNNING or ERROR to the shared listener set, and stop reports
 * STOPPED. The running flag is volatile because the poll thread reads it while start, stop and I/O
 * failures write it.
 */
package si.quasara.blagajna.device.vending.nektar;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import si.quasara.blagajna.device.vending.nektar.data.NektarCommand;
import si.quasara.blagajna.device.vending.nektar.data.NektarResponse;

public class NektarVendingMachinesService {

    private static Logger LOG = Logger.getLogger(NektarVendingMachinesService.class);

    private static final int PERIOD_MILLIS = 1000;
    private static final int DELAY_MILLIS_TO_CONFIRM = 500;
    
    private Thread thread;
    private Map<String, NektarConnection> connections;
    private Set<StatusChangedListener> statusChangedListeners;
    private NektarVendingMachineStatus status = NektarVendingMachineStatus.STOPPED;
    private volatile boolean running;
    

    public NektarVendingMachinesService(Map<String, NektarConnection> connections, Set<StatusChangedListener> statusChangedListeners) {
        this.connections = connections;
        this.statusChangedListeners = statusChangedListeners;
    }

    public void start() {
        thread = new DebetOperationThread();
        running = true;
        thread.start();
        LOG.info("Nektar vending machine service started.");
    }

    public void stop() {
        running = false;
        statusChanged(NektarVendingMachineStatus.STOPPED);
        LOG.info("Nektar vending machine service stopped.");
    }
    
    /**
     * An IOException on any machine reports ERROR and clears running, which ends the loop after
     * this pass; the remaining connections are still checked in the current pass. Other
     * exceptions, such as a VendingMachineException from the handler, only report ERROR, and
     * polling continues. OK is sent only after the handler returns, so it is skipped when the
     * CHECK or the handler throws.
     */
    private void checkVendingMachines() {
        for (NektarConnection nektarConnection : connections.values()) {
            try {
                NektarResponse check = nektarConnection.sendAndReceive(NektarCommand.CHECK);
                if (!check.isEmpty()) {
                    nektarConnection.getHandler().onDispensed(check);
                }
                Thread.sleep(DELAY_MILLIS_TO_CONFIRM);
                nektarConnection.send(NektarCommand.OK);
                // After stop, a pass still in progress does not report RUNNING over the STOPPED
                // that stop sent.
                if (running) {
                    statusChanged(NektarVendingMachineStatus.RUNNING);
                }
            } catch (IOException e) {
                statusChanged(NektarVendingMachineStatus.ERROR);
                running = false;
            } catch (Exception e) {
                LOG.info("Error with Nektar vending machine: " + e.getMessage());
                statusChanged(NektarVendingMachineStatus.ERROR);
            }
        }
    }
    
    /**
     * Listeners run on the calling thread, which is the poll thread for RUNNING and ERROR. RUNNING
     * is reported again on every successful pass, not only on a change.
     */
    private void statusChanged(NektarVendingMachineStatus newStatus) {
        status = newStatus;
        for (StatusChangedListener statusChangedListener : statusChangedListeners) {
            statusChangedListener.onStatusChanged(newStatus);
        }
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public NektarVendingMachineStatus getStatus() {
        return status;
    }
    
    /**
     * Sleeps before each pass, so the first check comes about a second after start. An interrupt
     * is printed and the loop goes on while running stays true.
     */
    private class DebetOperationThread extends Thread {
        
        @Override
        public void run() {
            // running is set in start, before the thread begins, so an early stop is not undone.
            while (running) {
                try {
                    sleep(PERIOD_MILLIS);
                    checkVendingMachines();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
