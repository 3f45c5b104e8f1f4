/*
 * Drives a two-row, 20-column customer display over a serial port with its own control bytes. The
 * constructor opens and configures the port, wraps it in a PrintWriter and sends an init sequence.
 * setText keeps a per-row cache and converts the text by removing carons and expanding special
 * characters. It then truncates to 20, moves the cursor home, moves down one line for row 1 and
 * writes the text padded to a full 20 columns. Every write overwrites the whole row.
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
     * Last raw text per row. clear sets both to null so that the next setText writes.
     */
    private String [] currText = new String[2];

    /**
     * Used by getY, so row 1 maps to y = 8.
     */
    private static final int ROW_HEIGHT = 8;

    /**
     * 
     * @param comPortParameters
     */
    public ColumbusPosDisplay(ComPortParameters comPortParameters) {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            serialPort= (SerialPort) portId.open("POSDisplay", comPortParameters.getComPortSetting().getTimeout());
            comPortParameters.configureComPort(serialPort);
            serialPort.enableReceiveThreshold(1);
            serialPort .enableReceiveTimeout(comPortParameters.getComPortSetting().getTimeout());
            // PrintWriter over the raw stream encodes characters with the platform default
            // charset.
            out = new PrintWriter(serialPort.getOutputStream());
            in = serialPort.getInputStream();
            
            initDisplay();
        } catch(Exception ex) {
            // Closes the port on any setup failure before rethrowing unchecked.
            if (serialPort != null) {
                serialPort.close();
            }
            throw new RuntimeException(ex);
        }
    }

    /**
     * 
     * @param b 
     */    
    public void write(int ... b) {
        for(int i : b) {
            out.write(i);
        }
        out.flush();
    }

    @Override
    public void clear() {
        clearDisplay();
        currText[0] = null;
        currText[1] = null;
    }

    /**
     * 
     * @param row
     * @param text 
     */
    @Override
    public void setText(int row, String text) {
        setText(row, text, false);
    }

    /**
     * 
     * @param row
     * @param text 
     * @param alignRight
     */
    @Override
    public void setText(int row, String text, boolean alignRight) {
        // Compares the text before any conversion, so identical input is not re-sent.
        if(text.equals(currText[row])) {
            return;
        }
        currText[row] = text;
        
        // Fix carons
        text = StringUtils.removeCarons(text);
        // Fix Euro symbol, etc.
        text = substituteSpecialChars(text);
        // Truncates after substitution, so an expanded euro sign counts toward the 20 columns. A
        // 19-character text ending in € becomes 21 characters and is cut to end in "EU".
        text = StringUtils.trunc(text, 20);
        
        if(alignRight) {
            text = StringUtils.leftPad(text, 20, ' ');
        }

        // Row 0 is written from home, and row 1 one line feed below it. Text shorter than 20 is
        // padded on the right with spaces unless alignRight is set.
        moveHome();
        // Any row other than 1 is written on the home line.
        if (row == 1) {
            lineFeed();
        }
        for (int i = 0; i < text.length(); i++) {
            out.write(text.charAt(i));
        }
        // Pads with spaces to column 20 so that characters left from longer earlier text are
        // overwritten. Right-aligned text is already 20 long and gets no padding.
        for (int i = text.length(); i < 20; i++) {
            out.write(' ');
        }
        out.flush();
    }

    /**
     * 
     * @param text
     * @return 
     */
    private String substituteSpecialChars(String text) {
        // Builds the result character by character from subsituteChar, so one input character can
        // become several output characters.
        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            sbuf.append(subsituteChar(ch));
        }
        text = sbuf.toString();
        return text;
    }

    /**
     * 
     * @param row
     * @return 
     */
    private int getY(int row) {
        // For example, row 1 gives 1 * 8 = 8.
        return row * ROW_HEIGHT;
    }

    private void moveHome() {
        write(0x0B);
    }

    private void lineFeed() {
         write(10);
    }

    private void carriageReturn() {
        write(13);
    }

    /**
     * 
     * @param x
     * @param y 
     */
    private void moveCursor(int x, int y) {
        // Sends x then y, each as lowByte followed by highByte, with no prefix byte.
        write(ByteUtils.lowByte(x), ByteUtils.highByte(x),
                          ByteUtils.lowByte(y), ByteUtils.highByte(y));
    }

    private void initDisplay() {
        write(0x1B, 0x40);
    }

    private void clearDisplay() {
        write(0x0C);
    }

    private String subsituteChar(char ch) {
        switch(ch) {
            // The euro sign becomes the three characters "EUR". Every other character passes
            // through unchanged.
            case '€':
                return "EUR";
            default:
                return ""+ch;
        }
    }

    @Override
    public void close() {
        // Same close order as the partner display: the input, then the writer, then the port.
        try {
            in.close();
            out.close();
            serialPort.close();
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
