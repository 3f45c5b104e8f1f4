/*
 * Callback that tells listeners whether new upgrades are available.
 */
package si.quasara.blagajna.common.upgrade;

import java.util.EventListener;

/**
 * Listener for upgrades manager.
 */
public interface UpgradeManagerListener extends EventListener
{
    void newUpgradesAvailable(boolean newUpgradeAvailable);

}
