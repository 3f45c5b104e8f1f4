/*
 * Contract for reading guest presences pending registration, then marking them registered.
 */
package si.quasara.blagajna.egost.data;

import java.util.List;

import si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceSummary;

public interface EGostDataSource {
    List<GuestPresenceSummary> getSummaries();

    void markGuestsRegistered();
}
