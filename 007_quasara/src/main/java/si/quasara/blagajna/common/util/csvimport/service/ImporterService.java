/*
 * Runs import tasks on one background daemon thread. Callers add tasks to a shared synchronized
 * list, and once a minute the loop executes every task whose due time has passed. After each run,
 * the task's reschedule result decides whether it stays in the list with a new time or is dropped.
 * Interrupting the thread ends the loop after the current check.
 */
package si.quasara.blagajna.common.util.csvimport.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

public class ImporterService extends Thread {

    private static final Logger LOG = Logger.getLogger(ImporterService.class);

    private static final int CHECK_INTERVAL_MS = 60 * 1000; // 1 min

    private static ImporterService instance;

    /**
     * Written by addTask from any thread and read by the worker thread, hence the synchronized
     * wrapper.
     */
    private List<ImportTask> pendingTasks = Collections.synchronizedList(new ArrayList<ImportTask>());

    public static ImporterService getInstance() {
        if (instance == null) {
            instance = new ImporterService();
        }
        return instance;
    }

    @Override
    public void start() {
        LOG.info("Starting ImporterService ...");
        // Daemon status must be set before super.start(), or Thread throws
        // IllegalThreadStateException; it lets the JVM exit while this loop is still running.
        this.setDaemon(true);
        super.start();
    }

    @Override
    public void run() {
        while (!this.isInterrupted()) {
            handleTasks();
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException ie) {
                // Restore the flag cleared by sleep so the loop can stop
                this.interrupt();
            }
        }
    }

    /**
     * A task is due when now is equal to or after its time, so a task set for 07:30 runs at the
     * first check at or after 07:30, up to a minute late. A UserException from execute is only
     * logged, and reschedule is still called in finally, so a failed run is handled like a
     * successful one.
     */
    private synchronized void handleTasks() {
        final Date now = new Date();
        for (ImportTask task : new ArrayList<ImportTask>(pendingTasks)) {

            if (DateUtils.isAfterOrEqual(now, task.getAtTime())) {
                LOG.info("Executing import task " + task.getClass() + " scheduled for " + I18n.i18n(task.getAtTime(), DateFormatKey.SHORT_DATETIME_ZEROPAD));

                try {
                    task.execute();

                } catch (UserException ue) {
                    LOG.info("Import task " + task.getClass() + " UserException " + ue.getLocalizedMessage(), ue);

                } finally {
                    // The loop walks a copy, so removal from the shared list does not hit
                    // ConcurrentModificationException.
                    if (!task.reschedule()) {
                        pendingTasks.remove(task);
                        LOG.info("Import task " + task.getClass() + " removed.");
                    } else {
                        LOG.info("Import task " + task.getClass() + " rescheduled for " + I18n.i18n(task.getAtTime(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
                    }
                }
            }
        }
    }

    public void addTask(ImportTask task) {
        pendingTasks.add(task);
        LOG.info("Import task " + task.getClass() + " added.");
    }

}
