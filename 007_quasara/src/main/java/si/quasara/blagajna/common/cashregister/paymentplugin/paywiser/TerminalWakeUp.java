/*
 * Opens a TCP connection to a terminal's IP to wake it, on a background thread, so the caller does
 * not wait for the connect. The inProgress flag is shared between the synchronized wakeUp method
 * and the worker thread. It is set before the thread starts and cleared in the worker's finally
 * block, so calls made while a connect is pending are dropped. The callback runs on the worker
 * thread, and only after the connect succeeds. A failed or timed-out connect is logged and the
 * callback is not called.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

import si.quasara.common.util.StringUtils;

public class TerminalWakeUp {
    private static final Logger LOG = Logger.getLogger(TerminalWakeUp.class);

    /**
     * Port used by the two-argument overload.
     */
    public static final int DEFAULT_PORT = 8011;

    public interface Callback {
        void onWoken();
    }

    private static TerminalWakeUp instance;

    public static TerminalWakeUp getInstance() {
        if (instance == null) {
            instance = new TerminalWakeUp();
        }

        return instance;
    }

    /**
     * Volatile because the worker thread clears it while wakeUp reads it under the instance lock.
     */
    private volatile boolean inProgress = false;

    private TerminalWakeUp() {
    }

    public synchronized void wakeUp(final String terminalIp, final Callback callback) {
        wakeUp(terminalIp, DEFAULT_PORT, callback);
    }

    // Wakes the terminal by opening a TCP connection to it on a background thread; skipped while one is running
    public synchronized void wakeUp(final String terminalIp, final int port, final Callback callback) {
        if (inProgress) {
            return;
        }
        if (StringUtils.isEmptyOrNull(terminalIp)) {
            return;
        }

        // Set before the thread starts, so a second call made during the 3000 ms connect window
        // returns at once.
        inProgress = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int timeoutMilliseconds = 3000;

                Socket socket = new Socket();
                try {
                    LOG.info("Waking up Ingenico terminal on " + terminalIp + ":" + port);
                    socket.connect(new InetSocketAddress(terminalIp, port), timeoutMilliseconds);
                    LOG.info("Ingenico terminal woken (at least from our perspective).");

                    callback.onWoken();
                } catch (IOException e) {
                    LOG.error("Ingenico terminal did not response in " + timeoutMilliseconds + "ms.", e);
                } finally {
                    // Cleared in finally, so an IOException or a callback that throws still allows
                    // later wake-ups.
                    inProgress = false;

                    try {
                        // Errors on close are ignored, because the connect attempt is all that
                        // matters here.
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        });

        thread.start();
    }
}
