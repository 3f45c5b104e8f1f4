/*
 * Abstract two-row customer display whose standard screens (order line, total and organization
 * unit name) are built from the clear and setText that subclasses provide. A single shared display
 * is kept in a static field, set through setInstance and read through getInstance, which returns
 * null until it is set.
 */
package si.quasara.blagajna.device.posdisplay;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;

public abstract class PosDisplay {

    private static PosDisplay instance;

    public abstract void clear();

    public abstract void setText(int row, String text);

    public abstract void setText(int row, String text, boolean alignRight);

    public abstract void close();

    /**
     * Clears first, so both rows are rewritten even when their text matches the subclass cache.
     */
    public void showOrderLine(OrderLine orderLine) {
        clear();
        setText(0, orderLine.getProductName());
        setText(1, I18n.i18n(orderLine.getQuantity(), true) + " x " + I18n.i18n(orderLine.getGrossUnitPrice()));
    }

    /**
     * Shows the total right-aligned on row 1. The label comes from I18n, with Total: as the
     * fallback.
     */
    public void showTotal(SalesOrder order) {
        clear();
        setText(0, I18n.i18n("TouchScreenSalesOrderForm.PosDisplay.Total", "Total:"));
        setText(1, I18n.i18n(order.getGrossTotalWithBothDiscounts()), true);
    }

    public void showOrganizationUnitName() {
        clear();
        String name = Party.currentOrganizationUnit().getName();
        // StringTokenizer skips empty pieces, so blank lines in the name are ignored. Only the
        // first two remaining lines are shown, each trimmed, and a missing line clears its row.
        StringTokenizer tokenizer = new StringTokenizer(name, "\n");
        if (tokenizer.hasMoreTokens()) {
            setText(0, tokenizer.nextToken().trim());
        } else {
            setText(0, "");
        }
        if (tokenizer.hasMoreTokens()) {
            setText(1, tokenizer.nextToken().trim());
        } else {
            setText(1, "");
        }
    }

    /**
     * Writes seven 40-byte blocks holding (i*40 + j) % 256, so the last block runs from 240 to 255
     * and then 0 to 23. It waits for a byte from standard input between blocks.
     */
    public static void main(String[] args) throws IOException {
        System.out.println((byte)0xD5);
        OutputStream s = new FileOutputStream("/dev/ttyUSB0");
        for (int i=0; i<7; i++) {
            System.out.println("starting at " + i*40);
            byte[] buffer = new byte[40];
            for (int j=0; j<40; j++) {
                buffer[j] = (byte)((i*40 + j) % 256);
            }
            s.write(buffer);
            System.in.read();
        }
        s.close();
        System.out.println((byte)0xD5);
        System.out.println('Õ');
    }

    public static void setInstance(PosDisplay posDisplay) {
        instance = posDisplay;
    }

    public static PosDisplay getInstance() {
        return instance;
    }

}
