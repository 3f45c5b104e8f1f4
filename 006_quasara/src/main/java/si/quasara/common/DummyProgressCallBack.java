/*
 * ProgressCallBack whose two methods ignore every update, for callers needing no progress display.
 */
package si.quasara.common;

public class DummyProgressCallBack implements ProgressCallBack {

    @Override
    public void updateProgress(Integer percent) {

    }

    @Override
    public void updateProgress(Integer percent, String text) {

    }
}
