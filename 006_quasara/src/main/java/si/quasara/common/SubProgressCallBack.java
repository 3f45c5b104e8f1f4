/*
 * Maps a child task's 0 to 100 percent onto the parent's min to max range and forwards it, with or
 * without text.
 */
package si.quasara.common;

public class SubProgressCallBack implements ProgressCallBack {

    private int min;
    private int max;
    private ProgressCallBack parentCallBack;

    public SubProgressCallBack(ProgressCallBack parentCallBack, int min, int max) {
        this.parentCallBack = parentCallBack;
        this.min = min;
        this.max = max;
    }

    @Override
    public void updateProgress(Integer percent) {
        // Integer arithmetic: with min 20, max 60 and percent 50, the parent gets 20 + 50*40/100 =
        // 40; a null percent throws on unboxing.
        parentCallBack.updateProgress(min + percent * (max - min) / 100);
    }

    @Override
    public void updateProgress(Integer percent, String text) {
        parentCallBack.updateProgress(min + percent * (max - min) / 100, text);
    }
}
