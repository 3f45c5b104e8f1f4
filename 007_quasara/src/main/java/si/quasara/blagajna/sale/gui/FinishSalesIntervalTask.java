/*
 * Runs a sales interval finish as a long-running task: it reports progress null, calls the
 * subclass's performFinish, then reports 100, and shows fixed title and message texts with no
 * minor text.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.i18n.I18n;

public abstract class FinishSalesIntervalTask implements LongRunningTask {

    @Override
    public void run(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(null);
        performFinish();
        progressCallBack.updateProgress(100);
    }

    @Override
    public void performAfterCompletion() {
    }

    /**
     * Subclasses do the actual finishing work here; it runs between the two progress updates.
     */
    protected abstract void performFinish();

    @Override
    public String getTitle() {
        return I18n.i18n("FinishSalesIntervalTask.Title", "Sales interval finish");
    }

    @Override
    public String getMajorText() {
        return I18n.i18n("FinishSalesIntervalTask.Message", "Finishing sales interval...");
    }

    @Override
    public String getMinorText() {
        return null;
    }

    @Override
    public boolean isMinorTextVisible() {
        return false;
    }
}
