/*
 * Abstract two-row customer display. Screens for an order line, a total and the organization unit
 * name are built only from clear and setText, so subclasses supply those primitives plus close. A
 * process-wide instance is stored and returned by setInstance and getInstance and is not created
 * here. Static helpers read the display type and port from the current workstation. main is a
 * manual tool that writes byte ranges to a device file.
 */
package si.quasara.blagajna.device.posdisplay;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.PosDisplayType;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.scale.WeightScale;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;

public abstract class PosDisplay {

    /**
     * Blanks both rows. Implementations also reset their per-row text cache.
     */
    public abstract void clear();

    /**
     * 
     * @param row
     * @param text 
     */
    public abstract void setText(int row, String text);

    /**
     * 
     * @param row
     * @param text
     * @param alignRight 
     */
    public abstract void setText(int row, String text, boolean alignRight);

    public abstract void close();

    /**
     * 
     * @param orderLine 
     * @param orderTotal
     */
    public void showOrderLine(OrderLine orderLine, Money orderTotal) {
        // Weighed items are not shown while a scale is enabled.
        if(isWeighedProductAndScaleEnabled(orderLine)) {
            return;
        }
        // Clearing first resets the implementations' row cache, so both rows are always rewritten.
        clear();
        setText(0, orderLine.getProductName());
        setText(1, I18n.i18n(orderLine.getQuantity(), true)+" x "+I18n.i18n(orderLine.getGrossUnitPrice()));
    }

    /**
     *
     * @param orderLine
     * @return
     */
    protected boolean isWeighedProductAndScaleEnabled(OrderLine orderLine) {
        Metric metric = orderLine.getProductType().getMetric();
        String metricCode = metric.getCode();
        // A product counts as weighed when its metric is kg or its code is exactly "g". The result
        // is true only if the scale is enabled as well.
        return (metric.isKg() || metricCode.equals("g")) && WeightScale.isEnabled();
    }

    /**
     * 
     * @param order
     */
    public void showTotal(SalesOrder order) {
        // Shows the gross total after both kinds of discount.
        showTotal(order.getGrossTotalWithBothDiscounts());
    }

    /**
     * 
     * @param total 
     */
    public void showTotal(Money total) {
        // Label on the top row, and the amount right-aligned on the bottom row.
        clear();
        setText(0, I18n.i18n("TouchScreenSalesOrderForm.PosDisplay.Total", "Total:"));
        setText(1, I18n.i18n(total), true);
    }

    public void showOrganizationUnitName() {
        clear();
        String name = Party.currentOrganizationUnit().getName();
        // StringTokenizer returns no empty tokens, so "Shop\n\nMain St" gives "Shop" and "Main
        // St". Lines after the second are ignored.
        StringTokenizer tokenizer = new StringTokenizer(name, "\n");
        if(tokenizer.hasMoreTokens()) {
            setText(0, tokenizer.nextToken().trim());
        } else {
            // A missing line writes an empty string. After clear the cache is null, so the blank
            // is still sent.
            setText(0, "");
        }
        if(tokenizer.hasMoreTokens()) {
            setText(1, tokenizer.nextToken().trim());
        } else {
            setText(1, "");
        }
    }

    /**
     * 
     * @param args
     * @throws IOException 
     */
    public static void main(String[] args) throws IOException {
        // Writes seven blocks of 40 byte values, i * 40 + j modulo 256, and waits for Enter
        // between blocks. Block 6 covers 240 to 255 and then wraps to 0 to 23.
        System.out.println((byte) 0xd5);

        OutputStream s = new FileOutputStream("/dev/ttyUSB0");
        for (int i = 0; i < 7; i++) {
            System.out.println("starting at "+i*40);
            byte[] buffer = new byte[40];
            for (int j = 0; j < 40; j++) {
                buffer[j] = (byte) ((i * 40 + j) % 256);
            }
            s.write(buffer);
            System.in.read();
        }
        s.close();

        System.out.println((byte) 0xd5);
        System.out.println('Õ');
    }

    /**
     * The instance of this singleton class
     */
    private static PosDisplay instance;

    /**
     * 
     * @param posDisplay
     */
    public static void setInstance(PosDisplay posDisplay) {
        instance = posDisplay;
    }

    /**
     *
     * @return
     */
    public static PosDisplay getInstance() {
        return instance;
    }

    /**
     * 
     * @return 
     */
    public static boolean isEnabled() {
        // Enabled exactly when the current workstation has a display type configured.
        return Workstation.currentWorkstation().getPosDisplayType()!=null;
    }

    /**
     *
     * @return
     */
    public static PosDisplayType getCurrentType() {
        return Workstation.currentWorkstation().getPosDisplayType();
    }

    /**
     * 
     * @return 
     */
    public static String getCurrentPort() {
        return Workstation.currentWorkstation().getPosDisplayPort();
    }
}
