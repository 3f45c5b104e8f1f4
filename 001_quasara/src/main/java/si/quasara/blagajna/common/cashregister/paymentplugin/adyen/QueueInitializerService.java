/*
 * Singleton that runs AdyenQueueInitializer once on start and then every 60 minutes on a
 * single-thread scheduler, passing true to the repeated runs.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QueueInitializerService {

    private static final int PERIOD_MINUTES = 60;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private boolean running = false;

    private static class InstanceHolder {
        private static final QueueInitializerService instance = new QueueInitializerService();
    }

    private QueueInitializerService() {

    }

    public static QueueInitializerService getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized void start() {
        if(running)
            return;
        // Runs on the caller's thread; if it throws, running stays false and a later start tries
        // again.
        new AdyenQueueInitializer().initialize();
        scheduler.scheduleAtFixedRate(() -> new AdyenQueueInitializer(true).initialize(), PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
        running = true;
    }
}
