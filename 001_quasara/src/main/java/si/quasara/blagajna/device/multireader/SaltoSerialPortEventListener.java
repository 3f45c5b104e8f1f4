package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.io.IOException;

public class SaltoSerialPortEventListener extends GenericSerialPortEventListener {

    public SaltoSerialPortEventListener(SerialCardAndIButtonDevice serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
        super(serialCardAndIButtonReader, serialPort);
    }

    @Override
    protected void processLine(String line) {
        serialCardAndIButtonReader.fireRfidCardSwiped(removeChecksumAndFamilyCode(line));
    }

    /**
     * Removes the first character and the last two characters - should be checksum (1B) and family code (1B)
     *
     * @param line
     * @return
     */
    private String removeChecksumAndFamilyCode(String line) {
        // Drops the first character and the last two, e.g. "A1234CS" gives "1234". A
        // three-character line gives "", and a shorter one throws StringIndexOutOfBoundsException.
        return line.substring(1,line.length()-2);
    }
}
