/*
 * Shared base for pole displays driven over a serial port with one command set. Subclasses choose
 * the character encoding through getPrintWriter and adjust text through formatText. Each setText
 * selects the row with an escape sequence, writes at most 20 formatted characters and ends with a
 * carriage return, skipping rows whose text is unchanged. Weighed products get their own two-row
 * layout.
 */
package si.quasara.blagajna.device.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.util.StringUtils;

public abstract class PartnerPosDisplay extends PosDisplay {

    protected PrintWriter out;
    private InputStream in;
    private SerialPort serialPort;

    protected String[] currText = new String[2];

    private static final int COLUMNS = 20;

    public PartnerPosDisplay(ComPortParameters comPortParameters) {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            serialPort = (SerialPort) portId.open("POSDisplay", comPortParameters.getTimeout());
            comPortParameters.configureComPort(serialPort);
            serialPort.enableReceiveThreshold(1);
            serialPort.enableReceiveTimeout(comPortParameters.getTimeout());
            // getPrintWriter is called here, before any subclass constructor body runs, so
            // implementations may rely only on static state and the argument.
            out = getPrintWriter(serialPort.getOutputStream());
            in = serialPort.getInputStream();
            out.print((char)0x1F);
            out.print((char)1);
            out.flush();
        } catch (Exception ex) {
            if (serialPort != null) {
                serialPort.close();
            }
            throw new RuntimeException(ex);
        }
    }

    public void write(int... b) {
        for (int i: b) {
            out.write(i);
        }
        out.flush();
    }

    public void clear() {
        write(0x0C);
        currText[0] = null;
        currText[1] = null;
    }

    public void setText(int row, String text) {
        setText(row, text, false);
    }

    public void setText(int row, String text, boolean alignRight) {
        if (text.equals(currText[row])) {
            return;
        }
        currText[row] = text;
        // The third byte picks the row: 0x41 for row 0 and 0x42 for any other row index.
        write(0x1B, 0x51, row == 0 ? 0x41 : 0x42);
        // formatText runs before truncation, so substitutions that change the length are measured
        // against the final 20 columns.
        text = StringUtils.trunc(formatText(text), 20);
        if (alignRight) {
            text = StringUtils.leftPad(text, 20, ' ');
        }
        for (int i=0; i<text.length(); i++) {
            out.write(text.charAt(i));
        }
        out.write(0x0D);
        out.flush();
    }

    public void showOrderLine(OrderLine orderLine) {
        Metric metric = orderLine.getCatalogProduct().getProductType().getMetric();
        String metricCode = metric.getCode();
        // Weighed goods (kg or g) show quantity and name on row 0. Row 1 shows the unit price per
        // metric code, with the line total right-aligned.
        if (metric.isKg() || metricCode.equals("g")) {
            clear();
            String s1 = I18n.i18n(orderLine.getQuantity()).replaceAll(" ", "") + " " + orderLine.getProductName();
            setText(0, s1);

            String unitPrice = I18n.i18n(orderLine.getGrossUnitPrice()).replaceAll(" ", "") + "/" + metricCode;
            String totalString = I18n.i18n(orderLine.getGrossTotalWithoutDiscounts()).replaceAll(" ", "");
            String priceAndLineTotalText =
                unitPrice + StringUtils.leftPad(totalString, Math.max(20 - unitPrice.length(), totalString.length() + 1), ' ');
            setText(1, priceAndLineTotalText);
        } else {
            super.showOrderLine(orderLine);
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

    protected abstract PrintWriter getPrintWriter(OutputStream outputStream);

    protected abstract String formatText(String text);    
}
