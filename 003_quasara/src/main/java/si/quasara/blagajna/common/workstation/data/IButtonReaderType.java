/*
 * Maps each iButton reader to its string code and serial port settings; a constant given no
 * settings gets ComPortSetting.DEFAULT.
 */
package si.quasara.blagajna.common.workstation.data;

import gnu.io.SerialPort;
import si.quasara.common.data.ComPortSetting;

public enum IButtonReaderType {

    /**
     * 9600 baud, 8 data bits, even parity, 1 stop bit and no flow control.
     */
    IMI300("imi300",new ComPortSetting(9600, SerialPort.DATABITS_8, SerialPort.PARITY_EVEN, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 10000)),
    COLUMBUS("columbus");

    private final String type;
    private final ComPortSetting comPortSetting;

    private IButtonReaderType(String type) {
        this(type,ComPortSetting.DEFAULT);
    }

    private IButtonReaderType(String type,ComPortSetting comPortSetting) {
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
