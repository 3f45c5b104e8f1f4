/*
 * Polls whether a fixed web host accepts a TCP connection on port 80. The check runs on a daemon
 * timer once a minute and stores the result in a flag. Registered listeners are notified only when
 * that flag flips. getInstance lazily creates the shared instance and starts polling only if the
 * current workstation shows the no-network icon; otherwise the flag keeps its initial true value.
 * Listener callbacks run on the timer thread, not on the caller's thread.
 */
package si.quasara.blagajna.common.util;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.workstation.data.Workstation;

public class NetworkConnectionChecker {

    private static NetworkConnectionChecker instance;

    /**
     * Period between checks, in milliseconds. The first check runs immediately because the
     * schedule uses a delay of 0.
     */
    private static final long INTERVAL = 60000;  // One minute

    /**
     * Starts as true, so a successful first check fires nothing while a failed first check fires
     * once. It is written by the timer thread and read through isNetworkConnectionAvailable.
     */
    private boolean networkConnectionAvailable = true;

    private EventListenerList listeners = new EventListenerList();

    private Timer timer;

    /**
     * Creating the timer only when it is null makes repeated calls no-ops. The timer is a daemon,
     * so it does not keep the JVM alive.
     */
    public void start() {

        if (timer == null) {

            timer = new Timer("NetworkConnectionChecker", true);

            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    updateConnectionAvailability();
                }}, 0, INTERVAL);

        }
    }

    /**
     * Counts a completed Socket constructor as connected and any IOException (unknown host,
     * refused, unreachable) as not. Calling this directly does not update the stored flag or
     * notify listeners.
     */
    public boolean checkConnection() {

        Socket socket = null;

        String ip = "www.google.com";
        int port = 80;

        try {

            socket = new Socket(ip, port);

            return true;

        } catch (IOException e) {

            e.printStackTrace();

            return false;
        } finally {

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateConnectionAvailability() {

        boolean connectionAvailable = checkConnection();

        // Listeners fire only on a transition, e.g. true→false, not on every poll.
        if (networkConnectionAvailable != connectionAvailable) {

            networkConnectionAvailable = connectionAvailable;
            fireConnectionStatusHasChanged();
        }
    }

    public boolean isNetworkConnectionAvailable() {
        return networkConnectionAvailable;
    }

    public void addListener(NetworkConnectionCheckerListener listener) {
        listeners.add(NetworkConnectionCheckerListener.class, listener);
    }

    public void removeListener(NetworkConnectionCheckerListener listener) {
        listeners.remove(NetworkConnectionCheckerListener.class, listener);
    }

    private void fireConnectionStatusHasChanged() {

        for (NetworkConnectionCheckerListener listener : listeners.getListeners(NetworkConnectionCheckerListener.class)) {
            listener.networkConnectionStatusHasChanged();
        }
    }

    /**
     * Polling is started only on the call that creates the instance, based on the workstation
     * setting at that moment. Later calls return the same instance without starting anything.
     */
    public static NetworkConnectionChecker getInstance() {
        if (instance == null) {
            instance = new NetworkConnectionChecker();

            if (Workstation.currentWorkstation().isNoNetworkConnectionIconDisplayed()) {
                instance.start();
            }

        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {

        // Because the timer thread is a daemon, the sleep is what keeps the process alive long
        // enough to see checks run.
        getInstance(); // Starts the timer if enabled for the workstation

        Thread.sleep(500000);
    }

}
