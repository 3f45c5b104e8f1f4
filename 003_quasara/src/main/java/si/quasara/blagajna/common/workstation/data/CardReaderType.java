/*
 * Maps each supported card reader to its string code and to the serial port settings used to talk
 * to it.
 */
package si.quasara.blagajna.common.workstation.data;

import gnu.io.SerialPort;
import si.quasara.common.data.ComPortSetting;

public enum CardReaderType {

    PCR300("pcr300"),
    TWN4("twn4"),
    /**
     * ACR122 passes null explicitly, so its getComPortSetting returns null, whereas the
     * single-argument constants get ComPortSetting.DEFAULT.
     */
    ACR122("acr122",null),
    /**
     * 115200 baud, 8 data bits, no parity, 1 stop bit and no flow control.
     */
    COLUMBUS("columbus",new ComPortSetting(115200, SerialPort.DATABITS_8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 10000)),
    SALTO("salto",new ComPortSetting(19200, SerialPort.DATABITS_8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 1000)),
    JANTARD1("jantard1",new ComPortSetting(19200, SerialPort.DATABITS_8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 1000));

    private final String type;
    private final ComPortSetting comPortSetting;

    private CardReaderType(String type) {
        this(type,ComPortSetting.DEFAULT);
    }

    private CardReaderType(String type,ComPortSetting comPortSetting) {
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
