/*
 * Drives a two-row, 20-column customer display over a serial port. The constructor opens and
 * configures the port and sends an init sequence, and every later call writes through the one
 * PrintWriter. setText cleans the text, moves the cursor home, steps down a line for row 1, and
 * then writes the characters. A per-row cache skips text that is already shown. clear() blanks the
 * screen and empties that cache, and the three show methods call clear() first.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.ByteUtils;
import si.quasara.common.util.StringUtils;

public class ColumbusPosDisplay
        extends PosDisplay
{
    private PrintWriter out;
    private InputStream in;
    private SerialPort serialPort;

    /**
     * Last text sent to row 0 and row 1. Null means nothing is cached, so the next setText for
     * that row is always written.
     */
    private String[] currText = new String[2];

    private static final int ROW_HEIGHT = 8;

    /**
     * PosDisplayFactory builds displays through a public constructor that takes ComPortParameters,
     * so this signature must stay. Any failure closes the port if it was already opened and
     * rethrows as RuntimeException.
     */
    public ColumbusPosDisplay(ComPortParameters comPortParameters)
    {
        try
        {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            serialPort = (SerialPort) portId.open("POSDisplay", comPortParameters.getComPortSetting().getTimeout());

            comPortParameters.configureComPort(serialPort);
            serialPort.enableReceiveThreshold(1);
            serialPort.enableReceiveTimeout(comPortParameters.getComPortSetting().getTimeout());
            out = new PrintWriter(serialPort.getOutputStream());
            in = serialPort.getInputStream();

            // Runs only after out exists, since initDisplay writes through it.
            initDisplay();
        }
        catch (Exception ex)
        {
            if (serialPort != null)
            {
                serialPort.close();
            }
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void showOrderLine(OrderLine orderLine, Money orderTotal)
    {
        // Clearing first also resets the row cache, so both rows are redrawn even when one matches
        // the previous text.
        clear();
        super.showOrderLine(orderLine, orderTotal);
    }

    @Override
    public void showTotal(SalesOrder order)
    {
        clear();
        super.showTotal(order);
    }

    @Override
    public void showOrganizationUnitName()
    {
        clear();
        super.showOrganizationUnitName();
    }

    /**
     * PrintWriter.write(int) writes a character, not a raw byte, so it goes through the writer's
     * charset. One flush per call sends the whole sequence together.
     */
    public void write(int... b)
    {
        for (int i : b)
        {
            out.write(i);
        }
        out.flush();
    }

    @Override
    public void clear()
    {
        clearDisplay();
        currText[0] = null;
        currText[1] = null;
    }

    @Override
    public void setText(int row, String text)
    {
        setText(row, text, false);
    }

    @Override
    public void setText(int row, String text, boolean alignRight)
    {
        // Sending the text already shown on this row writes nothing to the port.
        if (text.equals(currText[row])) return;
        currText[row] = text;

        text = StringUtils.removeCarons(text);
        // Substitution runs before truncation, so an expanded euro sign counts toward the width:
        // "Sum 10€" (7 characters) becomes "Sum 10EUR" (9 characters).
        text = substituteSpecialChars(text);
        text = StringUtils.trunc(text, Codes.MAX_WIDTH);
        if (alignRight)
        {
            // Example: "12,50" is 5 characters, so it gets 15 leading spaces and ends at column
            // 20.
            text = StringUtils.leftPad(text, Codes.MAX_WIDTH, ' ');
        }

        // Each row is written from the home position, and row 1 is reached with one line feed.
        moveHome();
        if (row == 1)
        {
            lineFeed();
        }
        for (int i = 0; i < text.length(); i++)
        {
            out.write(text.charAt(i));
        }
        out.flush();
    }

    private String substituteSpecialChars(String text)
    {
        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            sbuf.append(subsituteChar(ch));
        }
        return sbuf.toString();
    }

    private int getY(int row)
    {
        return row * ROW_HEIGHT;
    }

    private void moveHome()
    {
        write(0x0B);
    }

    private void lineFeed()
    {
        write(0x0A);
    }

    private void carriageReturn()
    {
        write(0x0D);
    }

    private void moveCursor(int x, int y)
    {
        write(ByteUtils.lowByte(x),
                ByteUtils.highByte(x),
                ByteUtils.lowByte(y),
                ByteUtils.highByte(y));
    }

    private void initDisplay()
    {
        write(Codes.ESC, Codes.INIT);
    }

    private void clearDisplay()
    {
        write(Codes.CLEAR);
    }

    private String subsituteChar(char ch)
    {
        switch (ch)
        {
            case '€':
                return "EUR";
        }
        return ""+ch;
    }

    @Override
    public void close()
    {
        try
        {
            // Both streams are closed before the port. An IOException from either one is rethrown
            // unchecked, and the port is then left open.
            in.close();
            out.close();
            serialPort.close();
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static class Codes
    {
        public static final int ESC = 0x1B; // 27
        public static final int INIT = 0x40; // 64

        public static final int MAX_WIDTH = 20;

        public static final int CLEAR = 0x0C; // 12
    }
}
