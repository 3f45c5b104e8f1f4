/*
 * Callback the Nektar service calls each time it reports a status, including a repeated RUNNING on
 * every pass.
 */
package si.quasara.blagajna.device.vending.nektar;

public interface StatusChangedListener {

    void onStatusChanged(NektarVendingMachineStatus newStatus);
}
