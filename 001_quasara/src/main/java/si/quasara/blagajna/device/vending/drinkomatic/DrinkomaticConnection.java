/*
 * Provides the single shared serial connection to the drink dispenser, with the port name and line
 * settings taken from the current workstation. getInstance refuses access unless the drinkomatic
 * is enabled in settings, and creates the connection on first use, which tries to open the port
 * right away.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.workstation.data.VendingMachineSettingsHelper;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.vending.AbstractVendingConnection;
import si.quasara.blagajna.device.vending.VendingConnection;
import si.quasara.common.BusinessException;
import si.quasara.common.data.ComPortParameters;

public class DrinkomaticConnection
	extends AbstractVendingConnection {
	
	private static final Logger LOG = Logger.getLogger(DrinkomaticConnection.class);

	private static VendingConnection instance;
	
	public DrinkomaticConnection() {
		super(getComParameters());
	}

	/**
	 * Static so it can run inside the super(...) call, before the object exists.
	 */
	private static ComPortParameters getComParameters() {
		Workstation workstation = Workstation.currentWorkstation();
		return new ComPortParameters(workstation.getVendingMachinePort(),
				workstation.getVendingMachineType().getComPortSetting());
	}
	
	/**
	 * Creates a connection without opening the serial port.
	 */
	protected DrinkomaticConnection(int i) {
		// The int argument is never read; it only selects the constructor that skips opening the
		// port.
		super();
	}

	/**
	 * Singleton accessor method.
	 */
	public static VendingConnection getInstance() {
		// Checked on every call, so turning the setting off blocks access even after the
		// connection exists.
		if(!VendingMachineSettingsHelper.isDrinkomaticInUse())
			throw new BusinessException("Connection to the drinkomatic should be enabled in settings.");
		// Created once and kept; a failed open does not discard it, because the connection retries
		// opening on its next exchange.
		if(instance == null)
			instance = new DrinkomaticConnection();
		return instance;
	}

}
