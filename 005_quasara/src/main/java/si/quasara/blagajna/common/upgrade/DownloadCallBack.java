/*
 * Download progress listener that can also be asked whether to stop.
 */
package si.quasara.blagajna.common.upgrade;

import si.quasara.common.progress.LongRunningTaskListener;

public interface DownloadCallBack extends LongRunningTaskListener {

    boolean isCancelled();

}
