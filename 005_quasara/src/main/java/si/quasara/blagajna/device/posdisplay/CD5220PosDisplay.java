package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public class CD5220PosDisplay
        extends PosDisplay
{
    private PrintWriter out;
    private InputStream in;
    private SerialPort serialPort;

    private String[] currText = new String[2];

    public CD5220PosDisplay(ComPortParameters comPortParameters)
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

            out.print("\u001f\u0001");
            out.flush();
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
        write(12);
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
        if (text.equals(currText[row])) return;
        currText[row] = text;

        write(Codes.ESC, Codes.SET_CURSOR, row == 0 ? 0x41 : 0x42);

        text = StringUtils.removeCarons(text);

        StringBuilder sbuf = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            String str = subsituteChar(ch);
            if (str == null)
            {
                sbuf.append(ch);
            }
            else
            {
                sbuf.append(str);
            }
        }
        text = sbuf.toString();

        text = StringUtils.trunc(text, Codes.MAX_WIDTH);
        if (alignRight)
        {
            text = StringUtils.leftPad(text, Codes.MAX_WIDTH, ' ');
        }

        for (int i = 0; i < text.length(); i++)
        {
            out.write(text.charAt(i));
        }
        out.write('\r');
        out.flush();
    }

    private String subsituteChar(char ch)
    {
        switch (ch)
        {
            case 'Š':
            case 'š':
                return "æ";
            case 'Č':
            case 'č':
                return "" + (char) 0x9F;
            case 'Ž':
            case 'ž':
                return "§";
            case 'Ä':
                return "[";
            case 'Ö':
                return "\\";
            case 'Ü':
                return "]";
            case 'ä':
                return "{";
            case 'ö':
                return "|";
            case 'ü':
                return "}";
            case 'ẞ':
                return "@";
            case 'ß':
                return "~";
            case '€':
                return "EUR";
        }
        return null;
    }

    @Override
    public void close()
    {
        try
        {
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
        public static final int ESC = 0x1B;
        public static final int SET_CURSOR = 'Q';

        public static final int MAX_WIDTH = 20;
    }
}
