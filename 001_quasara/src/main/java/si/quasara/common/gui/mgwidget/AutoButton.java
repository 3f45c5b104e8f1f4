/*
 * Contract for buttons whose countdown is started and stopped explicitly.
 */
package si.quasara.common.gui.mgwidget;

public interface AutoButton {
    void startCountdown();

    void stopCountdown();
}
