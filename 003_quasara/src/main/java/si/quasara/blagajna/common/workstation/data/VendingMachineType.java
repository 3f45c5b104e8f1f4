/*
 * Lists the vending machine kinds with the serial-port settings used for each. NEKTAR takes
 * ComPortSetting.DEFAULT. The other two use 8 data bits, no parity, one stop bit and no flow
 * control, differing only in their first value, 9600 versus 2400.
 */
package si.quasara.blagajna.common.workstation.data;

import gnu.io.SerialPort;
import si.quasara.common.data.ComPortSetting;

public enum VendingMachineType {

	NEKTAR(ComPortSetting.DEFAULT),
	DRINKOMATIC(new ComPortSetting(9600, SerialPort.DATABITS_8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 1000)),
	DRINKOMATIC2400(new ComPortSetting(2400, SerialPort.DATABITS_8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 1000));

	private final ComPortSetting comPortSetting;

	VendingMachineType(ComPortSetting comPortSetting) {
		this.comPortSetting = comPortSetting;
	}

	public ComPortSetting getComPortSetting() {
		return comPortSetting;
	}

}
