/*
 * Receives a task's maximum progress and current progress as Integer values.
 */
package si.quasara.common.progress;

public interface LongRunningTaskListener {
    void setMaximumProgress(Integer maximumProgress);
    void updateProgress(Integer progress);
}
