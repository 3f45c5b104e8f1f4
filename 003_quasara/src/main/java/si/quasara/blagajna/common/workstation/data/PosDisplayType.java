/*
 * Lists the customer display kinds, each pairing a lowercase type key with its serial-port
 * settings. The on-screen kind carries null settings instead of a port.
 */
package si.quasara.blagajna.common.workstation.data;

import gnu.io.SerialPort;
import si.quasara.common.data.ComPortSetting;

public enum PosDisplayType {

	/**
	 * Callers of getComPortSetting must handle null for this kind.
	 */
	ONSCREEN("onscreen", null),
	COLUMBUS("columbus", new ComPortSetting(38400, SerialPort.DATABITS_8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 1000)),
	TIPRO ("tipro"),
	CD5220 ("cd5220"),
	CD7200 ("cd7220"),
	EPSON_DMD210 ("epson_dmd210");

	private final String type;
	private final ComPortSetting comPortSetting;

	/**
	 * Kinds built without explicit settings fall back to ComPortSetting.DEFAULT.
	 */
	PosDisplayType(String type) {
		this(type, ComPortSetting.DEFAULT);
	}
	
	PosDisplayType(String type, ComPortSetting comPortSetting) {
		this.type = type;
		this.comPortSetting = comPortSetting;
	}

	public String getType() {
		return type;
	}

	public ComPortSetting getComPortSetting() {
		return comPortSetting;
	}

}
