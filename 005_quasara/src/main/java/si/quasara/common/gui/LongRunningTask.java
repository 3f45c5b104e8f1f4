/*
 * Describes work that reports progress through a callback, supplies texts to show while it runs,
 * and has a completion step.
 */
package si.quasara.common.gui;

import si.quasara.common.ProgressCallBack;

@SuppressWarnings("unused")
public interface LongRunningTask {
   public void run(ProgressCallBack progressCallBack);

   public String getTitle();

   public String getMajorText();

   public String getMinorText();

   public boolean isMinorTextVisible();

   public void performAfterCompletion();
}
