/*
 * Listener with empty methods, so every progress report sent to it is discarded.
 */
package si.quasara.common.progress;

public class LongRunningTaskAdapter implements LongRunningTaskListener {
    @Override
    public void setMaximumProgress(Integer maximumProgress) {

    }

    @Override
    public void updateProgress(Integer progress) {

    }
}
