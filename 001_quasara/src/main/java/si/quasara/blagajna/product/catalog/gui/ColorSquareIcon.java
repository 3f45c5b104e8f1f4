package si.quasara.blagajna.product.catalog.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A filled square of the given size in a color that can be changed. A null color paints only the
 * border.
 */
public class ColorSquareIcon implements Icon {

    private static final int DEFAULT_SIZE = 12;

    private final int size;
    private Color color;

    public ColorSquareIcon(Color color) {
        this(color, DEFAULT_SIZE);
    }

    public ColorSquareIcon(Color color, int size) {
        this.color = color;
        this.size = size;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (color != null) {
            g.setColor(color);
            g.fillRect(x, y, size - 1, size - 1);
        }
        g.setColor(Color.DARK_GRAY);
        g.drawRect(x, y, size - 1, size - 1);
    }

    public int getIconWidth() {
        return size;
    }

    public int getIconHeight() {
        return size;
    }
}
