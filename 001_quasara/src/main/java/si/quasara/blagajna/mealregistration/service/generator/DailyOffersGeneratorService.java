package si.quasara.blagajna.mealregistration.service.generator;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import si.quasara.blagajna.mealregistration.DailyOffersGenerator;
import si.quasara.blagajna.party.data.common.Party;

/**
 * Service to generate daily offers until preconfigured date.
 */
public class DailyOffersGeneratorService {

    private static final long INTERVAL = 6 * 60 * 60 * 1000; // 6 hours

    private static final Logger LOG = Logger.getLogger(DailyOffersGeneratorService.class);

    private DailyOffersGeneratorConfiguration conf;
    private DailyOffersGenerator generator;
    /**
     * Set only after the timer is scheduled, so a start() that returned early because the service
     * is disabled leaves it false.
     */
    private boolean running = false;

    private static DailyOffersGeneratorService instance;


    /**
     * Configuration is read and the generator is built with its fixed dates and flags here, so
     * later workstation changes are not seen by this instance.
     */
    public DailyOffersGeneratorService() {
        conf = new DailyOffersGeneratorConfiguration();
        generator = new DailyOffersGenerator(conf.getTemplateDate(), conf.getUntilDate(), conf.isCreateOnSaturdays(),
            conf.isCreateOnSundays(), conf.isCreateOnHolidays(), Party.currentOrganizationUnit());
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static DailyOffersGeneratorService getInstance() {
        if (instance == null) {
            instance = new DailyOffersGeneratorService();
        }
        return instance;
    }

    public void start() {
        // A second start on the same instance is rejected instead of scheduling a second timer.
        if (running) {
            throw new RuntimeException("Instance of DailyOffersGeneratorService already running.");
        }
        // A disabled flag or a missing template or end date ends start() here, and no timer is
        // created.
        if (!conf.isEnabled()) {
            LOG.info("DailyOffersGeneratorService is not enabled in conf or configuration is not valid. Service will not run.");
            return;
        }
        // The timer runs as a daemon, so its thread does not keep the JVM alive on its own.
        Timer timer = new Timer("DailyOffersGeneratorTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Catching here matters, because an exception that escapes a TimerTask ends the
                // Timer thread and cancels all later runs.
                try {
                    generate();
                } catch (Exception ignored) {
                    LOG.error(ignored);
                }
            }
        }, 10000, INTERVAL);
        running = true;
        LOG.info("DailyOffersGeneratorService started.");
    }

    private void generate() {
        generator.generate();
    }
}
