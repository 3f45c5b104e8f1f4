/*
 * Imports web store orders periodically on a background timer thread, through the importer that
 * ExternalWebStoreFactory chooses.
 */
package si.quasara.blagajna.externalservices;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class WebStoreDaemon {

    public static final Logger LOG = Logger.getLogger(WebStoreDaemon.class);

    private static final long DELAY = 10*1000;
    private static final long DEFAULT_INTERVAL = 60000; // 1 minute

    private static WebStoreDaemon instance;

    public static WebStoreDaemon getInstance() {
        if (instance ==null) {
            instance = new WebStoreDaemon();
        }
        return instance;
    }

    /**
     * Each call creates its own daemon Timer, which does not keep the JVM alive; calling start
     * twice schedules two import loops.
     */
    public void start() {
        Timer timer = new Timer("WebStoreDaemonTimer", true);
        // The first run comes 10 seconds after start, then runs repeat every 60 seconds with
        // fixed-delay timing. Catching RuntimeException stops one failed import from cancelling
        // the timer.
        timer.schedule(new TimerTask(){
            @Override
            public void run(){
                try {
                    importOrders();
                } catch (RuntimeException e) {
                    LOG.error("WebStore order import failed.", e);
                }
            }
        }, DELAY, DEFAULT_INTERVAL);
        LOG.info("WebStore daemon started.");
    }

    private void importOrders() {
        ExternalWebStoreFactory.getOrderImporter().doImport(null);
    }

}
