/*
 * Answers static questions about the vending machine on the current workstation by reading the
 * global, organization-unit and workstation settings. Each of the other checks starts with
 * isVendingMachineInUseOnCurrentWorkstation, so all of them are false whenever that check is
 * false.
 */
package si.quasara.blagajna.common.workstation.data;

import si.quasara.blagajna.AdvantikModule;

public class VendingMachineSettingsHelper {

	public static boolean shouldStartDeamon() {
		return isVendingMachineInUseOnCurrentWorkstation() 
				&& Workstation.currentWorkstation().isVendingMachineIsDaemon();
	}
	
	/**
	 * Either of the two DRINKOMATIC types counts as a match.
	 */
	public static boolean isDrinkomaticInUse() {
		return isVendingMachineInUseOnCurrentWorkstation()&& 
				(Workstation.currentWorkstation().getVendingMachineType() == VendingMachineType.DRINKOMATIC 
				|| Workstation.currentWorkstation().getVendingMachineType() == VendingMachineType.DRINKOMATIC2400);
	}
	
	public static boolean isNektarInUse() {
		return isVendingMachineInUseOnCurrentWorkstation() 
				&& Workstation.currentWorkstation().getVendingMachineType() == VendingMachineType.NEKTAR;
	}
	
	/**
	 * All three levels must agree: the VENDING module is enabled, the unit uses a machine, and
	 * this workstation does. With && short-circuiting, each later lookup runs only if the earlier
	 * ones passed.
	 */
	public static boolean isVendingMachineInUseOnCurrentWorkstation() {
		return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.VENDING) 
			&& OrganizationUnitSettings.getInstance().isVendingMachineInUse()
			&& Workstation.currentWorkstation().isVendingMachineInUse();
	}
	
}
