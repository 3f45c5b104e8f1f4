/*
 * Serial connection to the drinkomatic, with port settings read from configuration under the
 * "Drinkomatic.SerialPort" name. getInstance hands out one shared connection, created on first
 * use, and refuses when the workstation has the drinkomatic disabled.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.vending.AbstractVendingConnection;
import si.quasara.blagajna.device.vending.VendingConnection;
import si.quasara.common.BusinessException;
import si.quasara.common.data.ComPortParameters;

public class DrinkomaticConnection extends AbstractVendingConnection {

	private static final Logger LOG = Logger.getLogger(DrinkomaticConnection.class);
	
	private static VendingConnection instance;
	
	public DrinkomaticConnection() {
		super(getComParameters());
	}
	
	private static ComPortParameters getComParameters() {
		return ComPortParameters.create(Configuration.getProperties(), "Drinkomatic.SerialPort");
	}
	
	/**
	 * Calls the parent constructor that opens no port, so creating this object touches no serial
	 * port.
	 */
	protected DrinkomaticConnection(int unused) {
		// does not open the serial port
	}

	public static VendingConnection getInstance() {
		// Checked on every call, so the existing instance is no longer returned once the
		// workstation disables the drinkomatic.
		if (!Workstation.currentWorkstation().isDrinkomaticEnabled()) {
			throw new BusinessException("Connection to the drinkomatic should be enabled in settings or disabled in advantik.conf");
		}
		if (instance == null) {
			instance = new DrinkomaticConnection();
		}
		return instance;
	}
	
}
