/*
 * Paints a 9 by 9 pixel white box with a gray frame and a black bar, plus a second upright bar in
 * the plus form. The two shared instances are the only ones, because the constructor is private.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small boxed plus or minus sign, as used on expandable sections.
 */
public class PlusMinusIcon implements Icon {

    public static final PlusMinusIcon PLUS_ICON = new PlusMinusIcon(true);
    public static final PlusMinusIcon MINUS_ICON = new PlusMinusIcon(false);

    private static final int SIZE = 9;

    private final boolean plus;

    private PlusMinusIcon(boolean plus) {
        this.plus = plus;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(Color.WHITE);
        g.fillRect(x, y, SIZE - 1, SIZE - 1);
        g.setColor(Color.GRAY);
        g.drawRect(x, y, SIZE - 1, SIZE - 1);
        g.setColor(Color.BLACK);
        // With SIZE 9 the bar runs from x+2 to x+6 on row y+4, centered in the box.
        g.drawLine(x + 2, y + SIZE / 2, x + SIZE - 3, y + SIZE / 2);
        if (plus) {
            // The upright bar uses the same span on column x+4, so the two bars cross at the
            // center.
            g.drawLine(x + SIZE / 2, y + 2, x + SIZE / 2, y + SIZE - 3);
        }
    }

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }
}
