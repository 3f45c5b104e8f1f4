/*
 * Reads the daily-offer generation settings from the current workstation once, when the object is
 * constructed, and exposes them as read-only values. The template date is parsed from a
 * day.month.year string, and the end date is the creation moment plus a configured number of days.
 * The enabled flag is reported as true only when the workstation flag is set and both dates are
 * present, so a bad template date turns generation off.
 */
package si.quasara.blagajna.mealregistration.service.generator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.util.DateUtils;

public class DailyOffersGeneratorConfiguration {

    private static final Logger LOG = Logger.getLogger(DailyOffersGeneratorConfiguration.class);

    private Date templateDate;
    private Date untilDate; // currentDate + dailyOffersGeneratorDays
    private boolean createOnSaturdays;
    private boolean createOnSundays;
    private boolean createOnHolidays;
    private boolean enabled;

    public DailyOffersGeneratorConfiguration() {
        readConfiguration();
    }

    /**
     * All values are captured here, once, so the end date is fixed relative to when this object
     * was created and does not move forward while the same instance is kept.
     */
    private void readConfiguration() {
        Workstation workstation = Workstation.currentWorkstation();
        // A missing template date is replaced before parsing so that trim() in fromString is not
        // called on null; the replacement fails the format check there and yields a null template
        // date.
        templateDate = fromString(workstation.getDailyOffersGeneratorTemplateDate() == null ? "" : workstation.getDailyOffersGeneratorTemplateDate());
        untilDate = DateUtils.addDays(new Date(), workstation.getDailyOffersGeneratorDays());
        enabled = workstation.isDailyOffersGeneratorEnabled();
        createOnSaturdays = workstation.isDailyOffersGeneratorCreateOnSaturdays();
        createOnSundays = workstation.isDailyOffersGeneratorCreateOnSundays();
        createOnHolidays = workstation.isDailyOffersGeneratorCreateOnHolidays();
    }

    private Date fromString(String dateString) {
        DateFormat df = new SimpleDateFormat("d.M.yyyy");
        try {
            // The check requires digits, a dot, digits, a dot and exactly four year digits,
            // optionally followed by text that starts with a non-digit; a two-digit year therefore
            // fails here, even though the lenient SimpleDateFormat would otherwise accept it.
            if (!dateString.trim().matches("\\d+\\.\\d+\\.\\d{4}(\\D.*)?")) {
                throw new ParseException(dateString, 0);
            }
            // DateFormat.parse(String) may stop before the end of the text, so trailing text
            // accepted by the pattern is ignored.
            return df.parse(dateString);
        } catch (ParseException e) {
            LOG.error("Template date format in conf file is wrong. Use d.M.yyyy.");
            // A null result makes validate() fail, so isEnabled() reports false.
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
        return enabled && validate();
    }


    private boolean validate() {
        return templateDate != null && untilDate != null;
    }
}
