/*
 * Drives a two-row, 20-column customer display over a serial port. The constructor opens and
 * configures the port, sends an initialisation byte sequence and clears the screen. setText then
 * selects a row and sends the text one byte per character, after character substitution. close
 * releases the streams and the port. A per-row cache of the last text makes a repeated setText
 * with the same string send nothing, and clear resets that cache. showOrderLine fills both rows
 * for one order line: quantity and name on top, unit price and order total below.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public class TiproPosDisplay extends PosDisplay {

    /** Streami za komunikacijo. */
    private OutputStream out;
    private InputStream in;
    private SerialPort serialPort;

    /**
     * Last text sent to each row (index 0 top, 1 bottom). Null after clear, so the next setText
     * for that row always reaches the display.
     */
    private String[] currText = new String[2];

    private static final int COLUMNS = 20;

    /**
     * Kontruktor.
     * @param comPortParameters default com port params
     */
    public TiproPosDisplay(final ComPortParameters comPortParameters) {

        try {
            // Odpri serijski port.
            final CommPortIdentifier portId =
                    CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            // The configured timeout is passed to open as the time to wait for the port. The same
            // value bounds reads further down.
            this.serialPort = (SerialPort) portId.open("POSDisplay", comPortParameters.getComPortSetting().getTimeout());
            comPortParameters.configureComPort(serialPort);
            // A threshold of 1 together with the receive timeout lets a read return as soon as one
            // byte arrives, or when the timeout expires.
            serialPort.enableReceiveThreshold(1);
            serialPort.enableReceiveTimeout(comPortParameters.getComPortSetting().getTimeout());

            out = serialPort.getOutputStream();
            in = serialPort.getInputStream();

            write(27, 64);           // Reset
            write(27, 82,  14);      // Character set
            write(31, 67, 0);
            // Besides blanking the screen, this empties the row cache so the first setText calls
            // are always sent.
            clear();
        } catch (Exception e) {
            // serialPort stays null if the lookup or open failed, so only a port that was actually
            // opened is closed before the error is rethrown unchecked.
            if (serialPort != null) {
                serialPort.close();
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Write bytes.
     * @param b sequence of bytes to write
     */
    public void write(final int... b) {
        try {
            for (int i : b) {
                // Each int is cast to byte, so only its low eight bits are sent. An IOException
                // ends the loop and is ignored, and the remaining values are not sent.
                out.write((byte) i);
            }
        } catch (IOException e) {
            // pass
        }
    }

    @Override
    public void clear() {
        write(12); // Clear display
        this.currText[0] = null;
        this.currText[1] = null;
    }

    @Override
    public void setText(final int row, final String text) {
        setText(row, text, false);
    }

    @Override
    public void setText(final int row, String text, final boolean alignRight) {

        // Skips all output when the row already shows this exact string.
        if (text.equals(this.currText[row])) {
            return;
        }

        // The cache is updated before writing, so a later identical call is skipped even if this
        // write fails.
        this.currText[row] = text;

        if (row == 0) {
            write(11); // First row
        } else {
            // Row 1 uses this positioning sequence. Rows outside 0 and 1 already fail on the cache
            // array above.
            write(31, 66, 13); // Second row
        }
        write(24);

        // Text is cut to 20 characters first and, if alignRight, padded on the left. For example,
        // "12,50" becomes 15 spaces followed by "12,50".
        text = StringUtils.trunc(text, COLUMNS);
        if (alignRight) {
            text = StringUtils.leftPad(text, COLUMNS, ' ');
        }

        try {
            for (int i = 0; i < text.length(); i++) {
                // OutputStream.write(int) keeps only the low eight bits of the substituted
                // character.
                out.write(subsituteChar(text.charAt(i)));
            }
        } catch (IOException e) {
            // pass
        }
    }

    /**
     * Upper and lower case of each listed letter map to the same code, so the display cannot
     * distinguish them.
     */
    private char subsituteChar(final char ch) {
        switch (ch) {
        case 'Ć':
        case 'ć':
            // special chars not part of pc852 symbol set
            return ']';
        case 'Č':
        case 'č':
            return '^';
        case 'Đ':
        case 'đ':
            return (char) 92;
        case 'Š':
        case 'š':
            return '{';
        case 'Ž':
        case 'ž':
            return '`';
        case '\u20ac':
            return (char) 0xd5; // euro
        default:
            return ch;
        }
    }

    @Override
    public void close() {
        try {
            // The streams are closed before the port. An IOException stops the sequence and is
            // rethrown unchecked.
            in.close();
            out.close();
            serialPort.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void showOrderLine(final OrderLine orderLine,
            final Money orderTotal) {

        setText(0, I18n.i18n(orderLine.getQuantity(), true)
                + "x " + orderLine.getProductName());

        // Spaces from the formatted amounts are removed so both values fit on the 20-column row.
        String unitPrice = I18n.i18n(orderLine.getGrossUnitPrice())
                .replaceAll(" ", "");
        String totalString = I18n.i18n(orderTotal)
                .replaceAll(" ", "");

        // The pad width is max(20 - unitPrice length, total length + 1). With a 5-character price
        // and a 6-character total this gives max(15, 7) = 15, filling exactly 20 columns. With a
        // 16-character price it gives max(4, 7) = 7, which keeps one space before the total; the
        // resulting 23 characters are then cut to 20 by setText.
        String text = unitPrice + StringUtils.leftPad(
                totalString,
                Math.max(COLUMNS - unitPrice.length(), totalString.length() + 1),
                ' ');
        setText(1, text);
    }
}
