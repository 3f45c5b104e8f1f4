/*
 * Works out, once at construction, the customer's maintenance-contract state and the matching
 * support-hours state for a given date. It then exposes their HTML texts and an availability flag.
 * The contract state comes from the upgrade data held by UpgradeManager. The hours state is
 * derived from that contract state and the three HoursChecker tests.
 */
package si.quasara.blagajna.common.support;

import java.util.Date;

import si.quasara.blagajna.common.upgrade.AvailableUpgradeParts;
import si.quasara.blagajna.common.upgrade.UpgradeManager;

public class SupportInfo {

	/**
	 * Field initialisers run before the constructor body, so contractState is already set when the
	 * constructor passes it to getHoursState. UpgradeManager is queried again on each new
	 * instance.
	 */
	private final ContractState contractState = getContractState();
	private final HoursState hoursState;

	public SupportInfo(Date date) {
		this.hoursState = getHoursState(contractState, date);
	}

	public String getContractStateText() {
		return contractState.getHtmlText();
	}

	public String getHoursStateText() {
		return hoursState.getHtmlText();
	}

	/**
	 * True only for a contract holder in call-centre or emergency hours, or for a customer without
	 * a contract in the Tuesday window; an UNKNOWN contract always gives false.
	 */
	public boolean isSupportAvailable() {
		boolean isContractHelpAvailable = contractState == ContractState.CONTRACT
				&& (hoursState == HoursState.CONTRACT_CALL_CENTER || hoursState == HoursState.CONTRACT_EMERGENCY_SERVICES);
		boolean isNoContractHelpAvailable = contractState == ContractState.NO_CONTRACT
				&& hoursState == HoursState.NO_CONTRACT_CALL_CENTER;
		return isContractHelpAvailable || isNoContractHelpAvailable;
	}

	public boolean hasContractData() {
		return contractState != ContractState.UNKNOWN;
	}

	// brez podatkov o nadgradnjah stanje pogodbe ni znano
	private ContractState getContractState() {
		AvailableUpgradeParts availableParts = UpgradeManager.getInstance().getAvailableParts();
		if (availableParts == null) {
			return ContractState.UNKNOWN;
		}
		if (availableParts.isHasMaintenanceContract()) {
			return ContractState.CONTRACT;
		}
		return ContractState.NO_CONTRACT;
	}

	private HoursState getHoursState(ContractState contractState, Date date) {
		HoursState hoursState = HoursState.UNKNOWN;
		boolean isCallCenterHours = HoursChecker.isWorkingHours(date);
		boolean isEmergencyServicesHours = HoursChecker.isEmergencyHours(date);
		boolean isNoContractCallCenterHours = HoursChecker.isNoContractWorkingHours(date);
		// With an UNKNOWN contract neither branch runs and UNKNOWN is returned. Call-centre hours
		// are tested first, so emergency service applies only outside them; e.g. a contract holder
		// on a workday at 17:00 gets CONTRACT_EMERGENCY_SERVICES.
		if (contractState == ContractState.CONTRACT) {
			if (isCallCenterHours) {
				hoursState = HoursState.CONTRACT_CALL_CENTER;
			} else if (isEmergencyServicesHours) {
				hoursState = HoursState.CONTRACT_EMERGENCY_SERVICES;
			} else {
				hoursState = HoursState.CONTRACT_NO_SERVICE;
			}
		} else if (contractState == ContractState.NO_CONTRACT) {
			// The Tuesday window lies inside workday hours, so it must be tested first: Tuesday
			// 10:00 gives NO_CONTRACT_CALL_CENTER, while 10:00 on another working day gives
			// NO_CONTRACT_WORKING_HOURS.
			if (isNoContractCallCenterHours) {
				hoursState = HoursState.NO_CONTRACT_CALL_CENTER;
			} else if (isCallCenterHours) {
				hoursState = HoursState.NO_CONTRACT_WORKING_HOURS;
			} else if (isEmergencyServicesHours) {
				hoursState = HoursState.NO_CONTRACT_EMERGENCY_SERVICES;
			} else {
				hoursState = HoursState.NO_CONTRACT_NO_SERVICE;
			}
		}
		return hoursState;
	}

}
