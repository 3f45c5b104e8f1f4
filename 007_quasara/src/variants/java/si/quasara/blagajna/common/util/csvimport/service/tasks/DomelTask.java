/*
 * A daily task that loads person rows from a fixed text file through LunchPersonCsvImporter, first
 * due at 07:30 today.
 */
package si.quasara.blagajna.common.util.csvimport.service.tasks;

import java.util.Date;

import si.quasara.blagajna.common.util.csvimport.LunchPersonCsvImporter;
import si.quasara.blagajna.common.util.csvimport.parsers.person.DomelPersonRowParser;
import si.quasara.blagajna.common.util.csvimport.service.ImportTask;
import si.quasara.common.util.DateUtils;

public class DomelTask implements ImportTask {

    private static final String DATA_FILE = "/home/samba/quasara/DOMEL_DELAVCI.TXT";

    private Date atTime;

    private final LunchPersonCsvImporter importer;

    /**
     * If the task is created after 07:30, its time has already passed, so the service runs it at
     * its next check.
     */
    public DomelTask() {
        // Prepare importer
        importer = new LunchPersonCsvImporter(DATA_FILE, new DomelPersonRowParser(), null, true);

        // Start execute at 7:30
        atTime = DateUtils.truncToMinute(DateUtils.setMinutes(DateUtils.setHoursOfDay(new Date(), 7), 30));
    }

    @Override
    public Date getAtTime() {
        return atTime;
    }

    @Override
    public boolean reschedule() {
        // Always kept by the service; each run moves the time one day past the previous due time,
        // not one day past now.
        atTime = DateUtils.addDays(atTime, 1);
        return true;
    }

    @Override
    public void execute() {
        importer.doImport();
    }
}
