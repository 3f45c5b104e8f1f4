/*
 * Runs the daily offers generator repeatedly on a background timer. getInstance lazily creates one
 * shared service, whose constructor reads the configuration and builds the generator for the
 * current organization unit with the template date, end date and day flags. start checks the
 * configuration and then schedules the first run ten seconds later and further runs every six
 * hours.
 */
package si.quasara.blagajna.mealregistration.service;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import si.quasara.blagajna.mealregistration.DailyOffersGenerator;
import si.quasara.blagajna.party.data.common.Party;

public class DailyOffersGeneratorService {

	// Run job every 6 hours
	private static final long INTERVAL = 6 * 60 * 60 * 1000;

	private static final Logger LOG = Logger.getLogger(DailyOffersGeneratorService.class);

	private DailyOffersGeneratorConfiguration conf;
	private DailyOffersGenerator generator;
	private boolean running = false;

	private static DailyOffersGeneratorService instance;

	public DailyOffersGeneratorService() {
		conf = new DailyOffersGeneratorConfiguration();
		generator = new DailyOffersGenerator(conf.getTemplateDate(), conf.getUntilDate(), conf.isCreateOnSaturdays(),
				conf.isCreateOnSundays(), conf.isCreateOnHolidays(), Party.currentOrganizationUnit());
	}

	public static DailyOffersGeneratorService getInstance() {
		if (instance == null) {
			instance = new DailyOffersGeneratorService();
		}
		return instance;
	}

	public void start() {
		// A second successful start throws. When the configuration is disabled, running stays
		// false and nothing is scheduled.
		if (running) {
			throw new RuntimeException("Instance of DailyOffersGeneratorService already running.");
		}

		if (!conf.isEnabled()) {
			LOG.info("DailyOffersGeneratorService is not enabled in conf or configuration is not valid."
					+ " Service will not run.");
			return;
		}

		// The timer thread is a daemon, so it does not keep the JVM alive on shutdown.
		Timer timer = new Timer("DailyOffersGeneratorTimer", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Catching here matters because an exception escaping a TimerTask kills the Timer
				// thread and cancels every later run.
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
