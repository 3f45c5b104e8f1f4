/*
 * Contract for deciding whether an automatic upgrade should run now.
 */
package si.quasara.blagajna.common.upgrade.automatic;

public interface AutomaticUpgradeScheduler {

    boolean shouldUpgrade();
}
