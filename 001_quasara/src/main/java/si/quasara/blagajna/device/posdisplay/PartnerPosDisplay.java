/*
 * Base driver for two-row, 20-column serial customer displays. The constructor opens and
 * configures the port, gets its writer from the subclass hook getPrintWriter and then runs
 * initPosDisplay. Both hooks run inside the superclass constructor, before subclass instance
 * fields are initialized. setText caches each row's last text and skips identical writes. The text
 * goes through formatText, truncation and optional right alignment, and the subclass hooks
 * writeStartLine and writeEndLine frame the characters.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public abstract class PartnerPosDisplay extends PosDisplay {

    protected PrintWriter out;
    private InputStream in;
    private SerialPort serialPort;

    /**
     * Last text written per row, as given and before formatting. clear sets both rows to null so
     * that the next setText always writes. Index 0 is the top row and 1 the bottom.
     */
    protected String [] currText = new String[2];

    private static final int COLUMNS = 20;

    /**
     * 
     * @param comPortParameters 
     */
    public PartnerPosDisplay(ComPortParameters comPortParameters) {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            // The second argument is the time in milliseconds to wait for the port to become free.
            serialPort= (SerialPort) portId.open("POSDisplay", comPortParameters.getComPortSetting().getTimeout());
            comPortParameters.configureComPort(serialPort);
            // Reads return as soon as one byte is available, or after the configured timeout.
            serialPort.enableReceiveThreshold(1);
            serialPort .enableReceiveTimeout(comPortParameters.getComPortSetting().getTimeout());
            // Called during construction, so an override may use only static state, as the cp858
            // subclass does with CHARSET.
            out = getPrintWriter(serialPort.getOutputStream());
            in = serialPort.getInputStream();
            initPosDisplay();
        } catch(Exception ex) {
            // Releases the port on any failure, including failures in the subclass hooks, so it is
            // not left open.
            if(serialPort != null) {
                serialPort.close();
            }
            throw new RuntimeException(ex);
        }
    }

    protected void initPosDisplay() {
        out.print((char)0x1F);
        out.print((char)0x01);
        out.flush();
    }

    /**
     *
     * @param b
     */
    public void write(int ... b) {
        for(int i : b) {
            // PrintWriter.write(int) writes a character, so it is encoded by the writer's charset.
            // With a multi-byte or non-Latin charset, values above 0x7F may not reach the device
            // as the same byte.
            out.write(i);
        }
        out.flush();
    }

    @Override
    public void clear() {
        write(0x0C);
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
        // Compares the raw text before formatting. Re-sending the same text is a no-op, even if
        // the device was changed by write in the meantime.
        if(text.equals(currText[row])) {
            return;
        }
        currText[row] = text;

        writeStartLine(row);
        // Truncates after formatText, so the 20-column limit applies to the converted text. Right
        // alignment then pads to exactly 20. For example, "12,50" gets 15 leading spaces.
        text = StringUtils.trunc(formatText(text), COLUMNS);
        if(alignRight) {
            text = StringUtils.leftPad(text, COLUMNS, ' ');
        }
        for (int i = 0; i < text.length(); i++) {
            out.write(text.charAt(i));
        }
        writeEndLine();
        out.flush();
    }

    /**
     *
     * @param text
     * @return
     */
    protected abstract String formatText(String text);

    /**
     *
     * @param outputStream
     * @return
     */
    protected abstract PrintWriter getPrintWriter(OutputStream outputStream);

    /**
     *
     * @param row
     */
    protected void writeStartLine(int row) {
        write(0x1b, 0x51, row==0 ? 0x41 : 0x42);
    }

    protected void writeEndLine() {
        out.write(13);
    }

    /**
     * 
     * @param orderLine 
     * @param orderTotal
     */
    @Override
    public void showOrderLine(OrderLine orderLine, Money orderTotal) {
        if(isWeighedProductAndScaleEnabled(orderLine)) {
            return;
        }
        // Top row shows the quantity, an "x" and the product name. Text longer than 20 columns is
        // cut by setText.
        setText(0, I18n.i18n(orderLine.getQuantity(), true)+"x "+orderLine.getProductName());

        // Spaces are removed from the formatted amounts to save columns on the 20-character row.
        String unitPrice = I18n.i18n(orderLine.getGrossUnitPrice()).replaceAll(" ", "");
        String totalString = I18n.i18n(orderTotal).replaceAll(" ", "");
        // The padding width puts the total at the right edge, with at least one space before it.
        // For example, a unit price of 5 characters and a total of 6 give width max(15, 7) = 15,
        // so the line is 20 characters. A 16-character price gives width 7, and setText cuts the
        // 23-character line to 20.
        String text = unitPrice + StringUtils.leftPad(totalString, Math.max(COLUMNS - unitPrice.length(), totalString.length()+1), ' ');
        setText(1, text);
    }

    @Override
    public void close() {
        try {
            // Closes the input, then the writer, then the port. An IOException from in.close is
            // rethrown before the other two are closed.
            in.close();
            out.close();
            serialPort.close();
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
