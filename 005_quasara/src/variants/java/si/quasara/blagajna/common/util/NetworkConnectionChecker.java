/*
 * Tracks whether the network is reachable by opening a TCP connection to a fixed web host on port
 * 80, and notifies registered listeners whenever the result changes. getInstance lazily builds one
 * shared instance and calls start only when the current workstation displays the no-network icon.
 * start schedules checkConnection on a timer, first at once and then every minute. checkConnection
 * updates the flag and fires the listeners from that timer thread.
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

    private static final long INTERVAL = 60 * 1000;

    /**
     * Starts true, so a first successful check fires nothing.
     */
    private boolean networkConnectionAvailable = true;

    private EventListenerList listeners = new EventListenerList();

    public void start() {
        // Runs as a daemon thread, so it does not keep the JVM alive, and listeners are called on
        // it rather than on the Swing event thread.
        Timer timer = new Timer("NetworkConnectionChecker", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkConnection();
            }
        }, 0, INTERVAL);
    }

    private void checkConnection() {
        try {
            Socket socket = new Socket("www.google.com", 80);
            socket.close();
            // Fires only on a change of state, not on every check.
            if (!networkConnectionAvailable) {
                networkConnectionAvailable = true;
                fireConnectionStatusHasChanged();
            }
        } catch (IOException e) {
            if (networkConnectionAvailable) {
                networkConnectionAvailable = false;
                fireConnectionStatusHasChanged();
            }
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

    public static NetworkConnectionChecker getInstance() {
        if (instance == null) {
            instance = new NetworkConnectionChecker();
            // When this setting is off, the instance never checks and the flag stays true.
            if (Workstation.currentWorkstation().isNoNetworkConnectionIconDisplayed()) {
                instance.start();
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        NetworkConnectionChecker.getInstance();
        Thread.sleep(500000);
    }
}
