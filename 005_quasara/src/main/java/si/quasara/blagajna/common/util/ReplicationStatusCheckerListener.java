/*
 * Callback receiving the local pending count and the largest per-slave pending count.
 */
package si.quasara.blagajna.common.util;

import java.util.EventListener;

public interface ReplicationStatusCheckerListener extends EventListener {

    public void replicationStatusHasChanged(int replicationLogSize, int maxMasterReplicationLogSize);

}
