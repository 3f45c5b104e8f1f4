/*
 * Deletes order lines that have no order and are not referenced by order events or by the advance
 * payment, dispatch, received invoice or voided invoice link tables. It works in batches, each in
 * its own session and transaction. Every pass rebuilds a temporary table of such lines, deletes up
 * to one batch of them and commits, which also drops the table. The total is counted once, on the
 * first pass, and drives both the loop and the progress reports. A run can be stopped from another
 * thread or bounded by a time limit.
 */
package si.quasara.blagajna.common.util;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class RemoveGarbageOrderLines extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(RemoveGarbageOrderLines.class);

    private ProgressCallBack progressCallBack;
    /**
     * Volatile so that a stop() call from another thread is seen by the loop, which checks it
     * before each batch; the batch in progress still finishes.
     */
    private volatile boolean shouldStop;

    public void run(ProgressCallBack progressCallBack) {
        this.progressCallBack = progressCallBack;
        removeGarbage(0);
    }

    public void runWithTimeLimit(int millisLimit) {
        progressCallBack = new DummyProgressCallBack();
        removeGarbage(millisLimit);
    }

    private void removeGarbage(int timeLimitMillis) {
        long startTime = System.currentTimeMillis();

        Long rowsToDelete = null;
        // The time limit is only checked between batches, so the 20-row batch used with a limit
        // keeps each overshoot short; without a limit, batches are 100 rows.
        int BATCH_SIZE = timeLimitMillis > 0 ? 20 : 100;

        long i = 0;
        // i counts rows requested for deletion, not rows actually deleted; e.g. 250 orphan lines
        // with batch 100 take three passes (i = 0, 100, 200), and the loop ends at i = 300.
        while (!shouldStop && (rowsToDelete == null || i < rowsToDelete)) {
            Session s = HibernateUtils.createSession();
            try {
                Transaction t = s.beginTransaction();
                try {

                    InventoryUtils.disableInventoryTriggers(s);

                    // order lines without an order that are not referenced anywhere else; dropped on commit
                    s.createSQLQuery(
                        "CREATE TEMPORARY TABLE order_lines_to_delete ON COMMIT DROP AS\n" +
                        "SELECT id FROM order_lines\n" +
                        "WHERE order_id IS NULL\n" +
                        "EXCEPT (\n" +
                            "    SELECT order_line_id FROM order_events\n" +
                            "    UNION ALL\n" +
                            "    SELECT original_line_id FROM order_events\n" +
                            "    UNION ALL\n" +
                            "    SELECT new_line_id FROM order_events\n" +
                            "    UNION ALL\n" +
                            "    SELECT orderline_id FROM advance_payment_document_order_lines\n" +
                            "    UNION ALL\n" +
                            "    SELECT order_line_id FROM dispatch_document_order_lines\n" +
                            "    UNION ALL\n" +
                            "    SELECT order_line_id FROM received_invoice_order_lines\n" +
                            "    UNION ALL\n" +
                            "    SELECT order_line_id FROM voided_invoice_order_lines\n" +
                        ")").executeUpdate();

                    // Only the first pass counts the rows; later passes reuse that total, so lines
                    // orphaned during the run are not added to it.
                    if (rowsToDelete == null) {
                        rowsToDelete = ((BigInteger) s.createSQLQuery("SELECT count(*) FROM order_lines_to_delete").uniqueResult()).longValue();
                        if (rowsToDelete == 0) {
                            LOG.info("No orderLines to delete");
                            // Breaking here leaves the transaction active, so the finally block
                            // rolls it back, and the final progress of 100 is still reported.
                            break;
                        } else {
                            LOG.info("Deleting " + rowsToDelete + " orderLines that are not accessible from anywhere" +
                                    (timeLimitMillis > 0 ? ", but with a time limit of " + timeLimitMillis + "ms" : ""));
                            progressCallBack.updateProgress((int) (100 * i / rowsToDelete), i + " / " + rowsToDelete);
                        }
                    }

                    LOG.info("Deleting rows: " + (100 * i / rowsToDelete ) + "% (" + i + " / " + rowsToDelete + ")");

                    // LIMIT takes any BATCH_SIZE ids from the table, which is rebuilt from scratch
                    // on the next pass, so rows already deleted are not picked again.
                    s.createSQLQuery("DELETE FROM order_lines WHERE id IN (SELECT id FROM order_lines_to_delete LIMIT " + BATCH_SIZE + ")").executeUpdate();

                    i += BATCH_SIZE;
                    progressCallBack.updateProgress((int) (100 * i / rowsToDelete), i + " / " + rowsToDelete);

                    t.commit();
                } finally {
                    // Rolls back whenever commit was not reached, such as after a failed query or
                    // the early break.
                    if (t.isActive())
                        t.rollback();
                }
            } finally {
                s.close();
            }

            // Checked after each committed batch, so at least one batch runs, and the run can
            // exceed the limit by up to one batch.
            if (timeLimitMillis > 0 && System.currentTimeMillis() - startTime > timeLimitMillis) {
                break;
            }

        }

        progressCallBack.updateProgress(100);
        LOG.info("Complete.");
    }

    public String getDescription() {
        return "Odstrani vrstice naročil, ki niso več povezane z nobenim naročilom.";
    }

    /**
     * Starts a background thread for a run limited to one minute; exceptions are only logged as
     * warnings, and no reference to the instance is kept, so this run cannot be stopped.
     */
    public static void performQuickRemove() {
        new Thread() {
            @Override
            public void run() {
                try {
                    RemoveGarbageOrderLines.LOG.info("Performing order_lines garbage collection");
                    new RemoveGarbageOrderLines().runWithTimeLimit(60000);
                } catch (Exception e) {
                    RemoveGarbageOrderLines.LOG.warn("Could not perform order_lines garbage collection", e);
                }
            }

        }.start();
    }

    public void stop() {
        shouldStop = true;
    }

    /**
     * Used by runWithTimeLimit, where progress is not reported anywhere.
     */
    private static class DummyProgressCallBack implements ProgressCallBack {
        @Override
        public void updateProgress(Integer percent) {}

        @Override
        public void updateProgress(Integer percent, String text) {}
    }

}
