/*
 * Callback invoked with a vending machine response after dispensing; it may fail with
 * VendingMachineException.
 */
package si.quasara.blagajna.device.vending;

public interface DispensedEventHandler {

	public void onDispensed(VendingMachineResponse response) throws VendingMachineException;
}
