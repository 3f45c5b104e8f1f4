/*
 * Declares a button that reports whether it auto-clicks and can start or stop a countdown.
 */
package si.quasara.common.gui.mgwidget;

public interface AutoClickedButton {
  boolean isAutoClicked();
  void startCountdown();
  void stopCountdown();
}
