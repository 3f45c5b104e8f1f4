/*
 * Counts deployed files and shows the percentage done on a progress panel, which also reports
 * whether the user cancelled.
 */
package si.quasara.blagajna.common.upgrade;

import java.awt.EventQueue;

import si.quasara.blagajna.common.ProgressPanel;

public class DeployCallBack {

    private int doneElements;
    private int elements;
    private ProgressPanel progressPanel;

    public DeployCallBack(ProgressPanel progressPanel) {
        this.progressPanel = progressPanel;
    }

    /**
     * This must be called with a nonzero total before updateProgress, which divides by it.
     */
    public void setElementsNumber(int elements) {
        this.elements = elements;
    }

    public void updateProgress() {
        ++doneElements;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The percentage is computed in integer arithmetic: 3 of 8 done gives 37.
                int percent = doneElements * 100 / elements;
                progressPanel.getProgressBar().setValue(percent);
            }
        });
    }

    public boolean isCancelled() {
        return progressPanel.isCancelled();
    }
}
