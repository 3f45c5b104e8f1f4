/*
 * Wraps a full inventory rebuild as a long-running task. run passes the date and progress callback
 * to FullInventoryRestore.recreateInventory, and performAfterCompletion then shows a finished
 * message over the owner component. The title and main text share one translated label, and no
 * minor text is shown.
 */
package si.quasara.blagajna.common.util;

import java.util.Date;

import javax.swing.JComponent;

import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

public class RecreateInventoryTask implements LongRunningTask {

    JComponent owner;


    private Date date;


    public RecreateInventoryTask(JComponent owner, Date date) {
        this.owner = owner;
        this.date = date;
    }


    @Override
    public void run(ProgressCallBack progressCallBack) {
        FullInventoryRestore fullInventoryRestore = new FullInventoryRestore();
        fullInventoryRestore.recreateInventory(date, progressCallBack);
        // Recorded only after recreateInventory returns, so if it throws, the stored recalculation
        // date keeps its old value.
        GlobalSettings.saveRecalculateFromDate(DateUtils.today());
    }

    @Override
    public String getTitle() {
        return I18n.i18n("ManualInventoryCalculationForm.RecalculatingInventory", "Recalculating inventory");
    }

    @Override
    public String getMajorText() {
        return I18n.i18n("ManualInventoryCalculationForm.RecalculatingInventory", "Recalculating inventory");
    }

    @Override
    public String getMinorText() {
        return null;
    }

    @Override
    public boolean isMinorTextVisible() {
        return false;
    }

    @Override
    public void performAfterCompletion() {
        // Uses the owner passed to the constructor as the dialog parent.
        MgOptionPane.showMessageDialog(owner,I18n.i18n("ManualInventoryCalculationForm.Finished","Finished!"));
    }
}
