/*
 * Drives a two-row, 20-column pole display by writing raw bytes to the serial output stream, with
 * no character encoding in between. The constructor opens and configures the port, sends three
 * setup sequences and clears the screen. setText positions the row, writes up to 20 characters
 * mapped one-to-one through subsituteChar, and caches the text so identical repeats are skipped.
 * This class's showOrderLine writes both rows without clearing first.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public class TiproPosDisplay extends PosDisplay {

    private OutputStream out;
    private InputStream in;
    private SerialPort serialPort;

    private String[] currText = new String[2];

    private static final int COLUMNS = 20;

    public TiproPosDisplay(ComPortParameters comPortParameters) {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            serialPort = (SerialPort) portId.open("POSDisplay", comPortParameters.getTimeout());
            comPortParameters.configureComPort(serialPort);
            serialPort.enableReceiveThreshold(1);
            serialPort.enableReceiveTimeout(comPortParameters.getTimeout());
            out = serialPort.getOutputStream();
            in = serialPort.getInputStream();
            // The setup bytes go out before clear, which also resets the row cache.
            write(0x1B, 0x40);
            write(0x1B, 0x52, 0x0E);
            write(0x1F, 0x43, 0x00);
            clear();
        } catch (Exception ex) {
            if (serialPort != null) {
                serialPort.close();
            }
            throw new RuntimeException(ex);
        }
    }

    public void write(int... b) {
        try {
            for (int i: b) {
                out.write(i);
            }
        } catch (IOException e) {
        }
    }

    public void clear() {
        write(0x0C);
        currText[0] = null;
        currText[1] = null;
    }

    public void setText(int row, String text) {
        setText(row, text, false);
    }

    /**
     * row must be 0 or 1 and text must be non-null; the cache holds the caller's text.
     */
    public void setText(int row, String text, boolean alignRight) {
        if (text.equals(currText[row])) {
            return;
        }
        currText[row] = text;
        // Row 0 is reached with a single byte and row 1 with a three-byte sequence.
        if (row == 0) {
            write(0x0B);
        } else {
            write(0x1F, 0x42, 0x0D);
        }
        write(0x18);    // disable inverted characters
        // Truncation happens before substitution. Because each character maps to exactly one
        // character, the written line stays within 20 bytes.
        text = StringUtils.trunc(text, 20);
        if (alignRight) {
            text = StringUtils.leftPad(text, 20, ' ');
        }
        try {
            for (int i=0; i<text.length(); i++) {
                // OutputStream.write(int) sends only the low 8 bits, so a character above 0xFF
                // that the table does not map is sent as its low byte.
                out.write(subsituteChar(text.charAt(i)));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Letters with diacritics map to ASCII punctuation, with upper and lower case sharing a code,
     * and the euro sign maps to 0xD5. Everything else passes through.
     */
    private char subsituteChar(char ch) {
        switch (ch) {
            case 'Č':
                return '^';
            case 'č':
                return '^';
            case 'Ć':
                return ']';
            case 'ć':
                return ']';
            case 'Đ':
                return '\\';
            case 'đ':
                return '\\';
            case 'Š':
                return '{';
            case 'š':
                return '{';
            case 'Ž':
                return '`';
            case 'ž':
                return '`';
            case '€':
                return 0xD5;
            default:
                return ch;
        }
    }

    public void close() {
        try {
            in.close();
            out.close();
            serialPort.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void showOrderLine(OrderLine orderLine) {
        setText(0, I18n.i18n(orderLine.getQuantity(), true) + "x " + orderLine.getProductName());
        String unitPrice = I18n.i18n(orderLine.getGrossUnitPrice()).replaceAll(" ", "");
        String totalString = I18n.i18n(orderLine.getGrossTotalWithoutDiscounts()).replaceAll(" ", "");
        String priceAndLineTotalText =
            unitPrice + StringUtils.leftPad(totalString, Math.max(20 - unitPrice.length(), totalString.length() + 1), ' ');
        setText(1, priceAndLineTotalText);
    }

}
