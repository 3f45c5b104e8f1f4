/*
 * Receives progress as a percentage, optionally with status text.
 */
package si.quasara.common;

public interface ProgressCallBack {

    void updateProgress(Integer percent);

    void updateProgress(Integer percent, String text);
}
