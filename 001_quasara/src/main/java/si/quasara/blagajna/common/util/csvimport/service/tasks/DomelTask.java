/*
 * Runs a lunch-person CSV import from a fixed data file every eight hours, at twenty past 07, 15
 * and 23. The constructor picks the first slot still ahead. The scheduler reads that slot through
 * getAtTime and calls execute, and reschedule then moves the slot on by eight hours and always
 * asks to run again.
 */
package si.quasara.blagajna.common.util.csvimport.service.tasks;

import java.util.Date;

import si.quasara.blagajna.common.util.csvimport.LunchPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.parsers.person.DomelPersonRowParser;
import si.quasara.blagajna.common.util.csvimport.service.ImportTask;
import si.quasara.common.util.DateUtils;

public class DomelTask implements ImportTask {
    private static final String DATA_FILE = "/home/samba/quasara/DOMEL_DELAVCI.TXT";

    private final LunchPersonCsvImporter importer = new LunchPersonCsvImporter(DATA_FILE, new DomelPersonRowParser(),
        null, true);

    private Date atTime;

    /**
     * The first run is the next slot of 07:20, 15:20 or 23:20. At 10:05 it is 15:20, and at
     * 16:40 it is 23:20.
     */
    public DomelTask() {
        Date now = new Date();
        int atHour = DateUtils.getHourOfDay(now);
        if (atHour <= 7)
            atHour = 7;
        else if (atHour <= 15)
            atHour = 15;
        else
            atHour = 23;

        atTime = DateUtils.truncToMinute(DateUtils.setMinutes(DateUtils.setHoursOfDay(now, atHour), 20));
        // This handles a slot earlier the same hour: at 07:30 the hour 7 gives 07:20, which has
        // passed, so one step moves it to 15:20.
        while (atTime.before(now))
            atTime = DateUtils.addHours(atTime, 8);
    }

    @Override
    public Date getAtTime() {
        return atTime;
    }

    @Override
    public boolean reschedule() {
        atTime = DateUtils.addHours(atTime, 8);

        return true;
    }

    @Override
    public void execute() {
        importer.doImport();
    }
}
