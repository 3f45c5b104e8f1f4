/*
 * Tracks the JVM heap in use and notifies listeners when it changes. The shared instance from
 * getInstance samples used memory every 10 seconds on a daemon timer and fires only when the
 * sample differs from the last stored one, delivering events on the Swing event thread. Static
 * methods expose used, total and maximum heap directly.
 */
package si.quasara.blagajna.common.util;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.EventListenerList;

public class VirtualMemoryChecker {

    private static VirtualMemoryChecker instance;

    /**
     * Milliseconds in which checker checks for memory usage.
     */
    private static final long INTERVAL = 1000l * 10;

    private long currentMemoryUsed;

    private EventListenerList listeners = new EventListenerList();

    public VirtualMemoryChecker() {
        // Seeds the baseline so the first timer run fires only if usage moved since construction.
        currentMemoryUsed = getMemoryUsed();
    }

    public void start() {
        Timer timer = new Timer("VirtualMemoryChecker", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long memoryUsed = getMemoryUsed();
                if (currentMemoryUsed != memoryUsed) {
                    currentMemoryUsed = memoryUsed;
                    fireMemoryStatusHasChanged();
                }
            }
        }, 0, INTERVAL);
    }

    public static long getMemoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Heap reserved minus free heap; with 256 MB total and 100 MB free this is 156 MB.
        return totalMemory - freeMemory;
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public void addListener(VirtualMemoryCheckerListener listener) {
        listeners.add(VirtualMemoryCheckerListener.class, listener);
    }

    public void removeListener(VirtualMemoryCheckerListener listener) {
        listeners.remove(VirtualMemoryCheckerListener.class, listener);
    }

    /**
     * Replaces the baseline, so the next tick fires whenever its sample differs from this value.
     */
    public void setCurrentMemoryUsed(long currentMemoryUsed) {
        this.currentMemoryUsed = currentMemoryUsed;
    }

    private void fireMemoryStatusHasChanged() {
        // events must be fired on event dispatching thread, where listeners can do change GUI
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Listeners are read when the queued runnable runs, not when the change was
                // detected.
                for (VirtualMemoryCheckerListener listener : listeners.getListeners(VirtualMemoryCheckerListener.class)) {
                    listener.virtualMemoryHasChanged();
                }
            }
        });

    }

    public static VirtualMemoryChecker getInstance() {
        if (instance == null) {
            instance = new VirtualMemoryChecker();
            instance.start();
        }
        return instance;
    }
}
