/*
 * Paints a circle that fills a square of the given size, in the current color with a dark grey
 * outline.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A filled circle of the given diameter in a color that can be changed.
 */
public class ColorCircleIcon implements Icon {

    private final int size;
    private Color color = Color.GRAY;

    public ColorCircleIcon(int size) {
        this.size = size;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy of the graphics, disposed at the end, so the antialiasing and color set
        // here do not carry over to the caller's drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // Inset by one pixel and shrunk by two so the outline stays inside the icon. For example,
        // size 12 draws a 10-pixel circle from x+1 to x+11.
        g2.fillOval(x + 1, y + 1, size - 2, size - 2);
        g2.setColor(Color.DARK_GRAY);
        g2.drawOval(x + 1, y + 1, size - 2, size - 2);
        g2.dispose();
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }
}
