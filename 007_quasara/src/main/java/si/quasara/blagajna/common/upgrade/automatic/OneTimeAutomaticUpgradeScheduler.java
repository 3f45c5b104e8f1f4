/*
 * Scheduler that answers true on its first shouldUpgrade call and false on every later call.
 */
package si.quasara.blagajna.common.upgrade.automatic;

public abstract class OneTimeAutomaticUpgradeScheduler implements AutomaticUpgradeScheduler {

    boolean processed = false;

    @Override
    public boolean shouldUpgrade() {
        // Example: the first call reads false, sets processed and returns true; later calls read
        // true and return false.
        boolean returnValue = processed;
        processed = true;
        return !returnValue;
    }
}
