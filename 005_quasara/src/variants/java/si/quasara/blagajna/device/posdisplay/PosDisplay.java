/*
 * Base class for customer displays. Subclasses supply clear, the two setText forms and close,
 * while the show methods turn an order line, an order total or the organization unit's name into
 * two rows through setText. A static holder keeps the display chosen for the application.
 */
package si.quasara.blagajna.device.posdisplay;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;

public abstract class PosDisplay
{
    public abstract void clear();

    public abstract void setText(int row, String text);

    public abstract void setText(int row, String text, boolean alignRight);

    public abstract void close();

    public void showOrderLine(OrderLine orderLine, Money orderTotal)
    {
        setText(0, orderLine.getProductName());
        // Row 1 shows quantity and unit price as "<quantity> x <price>", left-aligned.
        setText(1, I18n.i18n(orderLine.getQuantity(), true) + " x " + I18n.i18n(orderLine.getGrossUnitPrice()));
    }

    public void showTotal(SalesOrder order)
    {
        setText(0, I18n.i18n("TouchScreenSalesOrderForm.PosDisplay.Total", "Total:"));
        // The total amount goes on row 1, right-aligned.
        setText(1, I18n.i18n(order.getGrossTotalWithBothDiscounts()), true);
    }

    public void showOrganizationUnitName()
    {
        String name = Party.currentOrganizationUnit().getName();
        // StringTokenizer skips empty tokens, so "Shop\n\nMain St" fills row 0 with "Shop" and row
        // 1 with "Main St". Any lines after the second are dropped, and a missing line leaves its
        // row as "".
        StringTokenizer tokenizer = new StringTokenizer(name, "\n");
        if (tokenizer.hasMoreTokens())
        {
            setText(0, tokenizer.nextToken().trim());
        }
        else
        {
            setText(0, "");
        }
        if (tokenizer.hasMoreTokens())
        {
            setText(1, tokenizer.nextToken().trim());
        }
        else
        {
            setText(1, "");
        }
    }

    /**
     * Manual test: writes byte values 0 to 279 to /dev/ttyUSB0 in seven blocks of 40, waiting for
     * one byte from standard input before each next block.
     */
    public static void main(String[] args) throws IOException
    {
        System.out.println((byte)213);
        OutputStream s = new FileOutputStream("/dev/ttyUSB0");
        for (int i = 0; i < 7; i++)
        {
            System.out.println("starting at "+i*40);
            byte[] buffer = new byte[40];
            for (int j = 0; j < 40; j++)
            {
                // Values wrap at 256, so the last block ends with 0 to 23.
                buffer[j] = (byte) ((i*40+j) % 256);
            }
            s.write(buffer);
            System.in.read();
        }
        s.close();

        System.out.println((byte)213);
        System.out.println('\u00d5');
    }

    /**
     * Set and read with no synchronization; getInstance returns null until setInstance has been
     * called.
     */
    private static PosDisplay instance;

    public static void setInstance(PosDisplay posDisplay)
    {
        instance = posDisplay;
    }

    public static PosDisplay getInstance()
    {
        return instance;
    }
}
