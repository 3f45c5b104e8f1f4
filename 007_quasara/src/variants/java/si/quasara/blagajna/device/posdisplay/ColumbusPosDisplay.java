/*
 * Drives a two-row, 20-column pole display over a serial port opened in the constructor. setText
 * sends a home command, adds a line feed for the second row, and then writes the text. Before
 * writing, it removes carons, spells the euro sign as EUR, truncates, and right-pads when asked.
 * The last text for each row is cached in currText, so repeated identical calls send nothing, and
 * clear empties that cache.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.ByteUtils;
import si.quasara.common.util.StringUtils;

public class ColumbusPosDisplay extends PosDisplay {

    private PrintWriter out;
    private InputStream in;
    private SerialPort serialPort;

    /**
     * Holds the untransformed text last sent for rows 0 and 1. Null means unknown, so the next
     * setText for that row always writes.
     */
    private String[] currText = new String[2];

    private static final int ROW_HEIGHT = 8;

    public ColumbusPosDisplay(ComPortParameters comPortParameters) {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            serialPort = (SerialPort) portId.open("POSDisplay", comPortParameters.getTimeout());
            comPortParameters.configureComPort(serialPort);
            serialPort.enableReceiveThreshold(1);
            serialPort.enableReceiveTimeout(comPortParameters.getTimeout());
            out = new PrintWriter(serialPort.getOutputStream());
            in = serialPort.getInputStream();
            initDisplay();
        } catch (Exception ex) {
            if (serialPort != null) {
                serialPort.close();
            }
            throw new RuntimeException(ex);
        }
    }

    public void write(int... b) {
        // Each int goes to PrintWriter.write(int) as one character and is encoded by the writer's
        // default charset. The flush sends it at once.
        for (int i: b) {
            out.write(i);
        }
        out.flush();
    }

    public void clear() {
        clearDisplay();
        currText[0] = null;
        currText[1] = null;
    }

    public void setText(int row, String text) {
        setText(row, text, false);
    }

    public void setText(int row, String text, boolean alignRight) {
        // row must be 0 or 1 and text must be non-null. The comparison uses the caller's text,
        // before any transformation.
        if (text.equals(currText[row])) {
            return;
        }
        currText[row] = text;
        text = StringUtils.removeCarons(text);
        // Substitution runs before truncation, so the three letters that replace each euro sign
        // count toward the 20 columns.
        text = substituteSpecialChars(text);
        text = StringUtils.trunc(text, 20);
        if (alignRight) {
            text = StringUtils.leftPad(text, 20, ' ');
        }
        // Every write starts from home, and row 1 is reached by one line feed from there.
        moveHome();
        if (row == 1) {
            lineFeed();
        }
        for (int i=0; i<text.length(); i++) {
            out.write(text.charAt(i));
        }
        out.flush();
    }

    private String substituteSpecialChars(String text) {
        StringBuilder sbuf = new StringBuilder();
        for (int i=0; i<text.length(); i++) {
            char ch = text.charAt(i);
            sbuf.append(subsituteChar(ch));
        }
        text = sbuf.toString();
        return text;
    }

    private int getY(int row) {
        return row * ROW_HEIGHT;
    }

    private void moveHome() {
        write(0x0B);
    }

    private void lineFeed() {
        write(0x0A);
    }

    private void carriageReturn() {
        write(0x0D);
    }

    private void moveCursor(int x, int y) {
        write(ByteUtils.lowByte(x), ByteUtils.highByte(x), ByteUtils.lowByte(y), ByteUtils.highByte(y));
    }

    private void initDisplay() {
        write(0x1B, 0x40);
    }

    private void clearDisplay() {
        write(0x0C);
    }

    private String subsituteChar(char ch) {
        switch (ch) {
            case '€':
                return "EUR";
            default:
                return ch + "";
        }
    }

    /**
     * The input stream is closed first; an IOException from it or from the port streams becomes a
     * RuntimeException.
     */
    public void close() {
        try {
            in.close();
            out.close();
            serialPort.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
