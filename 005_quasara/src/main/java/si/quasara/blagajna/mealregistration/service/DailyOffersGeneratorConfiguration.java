/*
 * Reads the daily-offer generator settings once, at construction, from the application
 * Configuration and exposes them through getters. The template date must be written d.M.yyyy. The
 * end of generation is the current moment plus a configured number of days, or 7 when that key is
 * unset. Three flags say whether offers are made on Saturdays, Sundays and holidays. Being enabled
 * needs both the configured flag and a template date that parsed, so a malformed date turns the
 * generator off and leaves only an error in the log.
 */
package si.quasara.blagajna.mealregistration.service;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.util.DateUtils;

public class DailyOffersGeneratorConfiguration {

	private static final Logger LOG = Logger.getLogger(DailyOffersGeneratorConfiguration.class);

	// Name of key in property file
	private static final String CONF_KEY_ENABLED = "DailyOffersGenerator.Enabled";
	private static final String CONF_KEY_TEMPLATE_DATE = "DailyOffersGenerator.TemplateDate";
	private static final String CONF_KEY_NUMBER_OF_DAYS = "DailyOffersGenerator.Days";
	private static final String CONF_KEY_CREATE_ON_SATURDAYS = "DailyOffersGenerator.CreateOnSaturdays";
	private static final String CONF_KEY_CREATE_ON_SUNDAYS = "DailyOffersGenerator.CreateOnSundays";
	private static final String CONF_KEY_CREATE_ON_HOLIDAYS = "DailyOffersGenerator.CreateOnHolidays";

	private Date templateDate;
	private Date untilDate;

	private boolean createOnSaturdays;
	private boolean createOnSundays;
	private boolean createOnHolidays;

	private boolean enabled;

	public DailyOffersGeneratorConfiguration() {
		readConfiguration();
	}

	private void readConfiguration() {
		String templateDateString = Configuration.getProperty(CONF_KEY_TEMPLATE_DATE, "");
		templateDate = fromString(templateDateString);

		// The horizon is fixed from the clock when this object is built and never moves
		// afterwards. With the default of 7 it ends one week after construction, however long the
		// service runs.
		untilDate = DateUtils.addDays(new Date(), Configuration.getIntProperty(CONF_KEY_NUMBER_OF_DAYS, 7));

		enabled = Configuration.getBooleanProperty(CONF_KEY_ENABLED);

		createOnSaturdays = Configuration.getBooleanProperty(CONF_KEY_CREATE_ON_SATURDAYS);
		createOnSundays = Configuration.getBooleanProperty(CONF_KEY_CREATE_ON_SUNDAYS);
		createOnHolidays = Configuration.getBooleanProperty(CONF_KEY_CREATE_ON_HOLIDAYS);
		
	}

	private Date fromString(String dateString) {
		DateFormat df = new SimpleDateFormat("d.M.yyyy");
		try {
			// The pattern rejects input before parsing, including the empty default and a
			// two-digit year. Text after the four-digit year is accepted only if it starts with a
			// non-digit, and parse then ignores that trailing part.
			if (!dateString.trim().matches("\\d+\\.\\d+\\.\\d{4}(\\D.*)?")) {
				throw new ParseException(dateString, 0);
			}
			return df.parse(dateString);
		} catch (ParseException e) {
			LOG.error("Template date format in conf file is wrong. Use d.M.yyyy.");
			// Returning null leaves templateDate unset, which makes validate, and so isEnabled,
			// false.
			return null;
		}
	}

	public Date getTemplateDate() {
		return templateDate;
	}

	public Date getUntilDate() {
		return untilDate;
	}

	public boolean isCreateOnSaturdays() {
		return createOnSaturdays;
	}

	public boolean isCreateOnSundays() {
		return createOnSundays;
	}

	public boolean isCreateOnHolidays() {
		return createOnHolidays;
	}
	
	public boolean isEnabled() {
		// This is false whenever the flag is off or the template date could not be parsed.
		return this.enabled && validate();
	}

	private boolean validate() {
		return templateDate != null && untilDate != null;
	}
}
