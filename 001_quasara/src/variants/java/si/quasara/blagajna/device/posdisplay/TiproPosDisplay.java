/*
 * Drives a two-row, 20-column customer display over a serial port by writing raw bytes. The
 * constructor opens and configures the port, sends fixed initialisation sequences and clears the
 * screen. The last text written to each row is cached, so a setText call with unchanged text sends
 * nothing. Letters with carons and the euro sign are swapped for single-byte codes before being
 * written.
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

  private OutputStream out;
  private InputStream in;
  private SerialPort serialPort;
  /**
   * The last text sent to each row. Null means the content is unknown, which forces the next
   * setText on that row to write.
   */
  private String[] currText = new String[2];

  private static final int COLUMNS = 20;


  public TiproPosDisplay(ComPortParameters comPortParameters) {
    try {
      CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
      serialPort = (SerialPort) portId.open("POSDisplay", comPortParameters.getComPortSetting().getTimeout());
      comPortParameters.configureComPort(serialPort);
      serialPort.enableReceiveThreshold(1);
      serialPort.enableReceiveTimeout(comPortParameters.getComPortSetting().getTimeout());
      
      out = serialPort.getOutputStream();
      in = serialPort.getInputStream();

      write(0x1b, 0x40);
      write(0x1b, 0x52, 0xe);
      write(0x1f, 0x43, 0);
      
      clear();
      
    } catch (Exception ex) {
      // Closes a port that was already opened, so a failure later in setup does not leave it held.
      if (serialPort != null) {
        serialPort.close();
      }
      throw new RuntimeException(ex);
    }
  }

  
  /**
   * Each int is cast to byte, so only its low 8 bits are sent. An IOException stops the remaining
   * bytes and is not reported to the caller.
   */
  public void write(int... b) {
    try {
      for (int i : b) {
        out.write((byte)i);
      }
    } catch (IOException ex) {}
  }


  @Override
  public void clear() {
    // Both cache slots are reset so that the next text for either row is always written.
    write(0xc);
    currText[0] = null;
    currText[1] = null;
  }


  @Override
  public void setText(int row, String text) {
    setText(row, text, false);
  }


  @Override
  public void setText(int row, String text, boolean alignRight) {
    // Returns early when the row already shows this text; the cache is emptied by clear and by a
    // failed write. Row 0 selects the first row, and any other value selects the second row's
    // cursor sequence but indexes the two-slot cache directly.
    if (text.equals(currText[row])) {
      return;
    }
    currText[row] = text;

    if (row == 0) {
      write(0x0b);
    } else {
      write(0x1f, 0x42, 0x0d);
    }
    write(0x18);
    // Truncation comes first so right alignment pads to exactly 20 columns.
    text = StringUtils.trunc(text, 20);
    if (alignRight) {
      text = StringUtils.leftPad(text, 20, ' ');
    }
    try {
      for (int i = 0; i < text.length(); i++) {
        out.write(subsituteChar(text.charAt(i)));
      }
    } catch (IOException ex) {
      // Forgets the cached text so a repeat of the same call retries the write.
      currText[row] = null;
    }
  }


  private char subsituteChar(char ch) {
    switch (ch) {
      case 'Č' :
      case 'č' : return (char) 0x5e;
      case 'Ž' :
      case 'ž' : return (char) 0x60;
      case 'Š' :
      case 'š' : return (char) 0x7b;
      case 'Ć' :
      case 'ć' : return (char) 0x5d;
      case 'Đ' :
      case 'đ' : return (char) 0x5c;
      case '€' : return (char) 0xd5;
      default : return ch;
    }
  }


  @Override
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
  public void showOrderLine(OrderLine orderLine, Money orderTotal) {
    // Weighed products are skipped when the scale is enabled.
    if (isWeighedProductAndScaleEnabled(orderLine)) {
      return;
    }
    setText(0, I18n.i18n(orderLine.getQuantity(), true) + "x " + orderLine.getProductName());
    String unitPrice = I18n.i18n(orderLine.getGrossUnitPrice()).replaceAll(" ", "");
    String totalString = I18n.i18n(orderTotal).replaceAll(" ", "");
    // Pads the total so the row fills 20 columns: a 5-character unit price and a 6-character total
    // pads the total to 15. If the unit price is long, the width is the total's length plus one,
    // keeping a space; setText then truncates to 20.
    String text = unitPrice + StringUtils.leftPad(totalString, Math.max(COLUMNS - unitPrice.length(), totalString.length() + 1), ' ');
    setText(1, text);
  }

}
