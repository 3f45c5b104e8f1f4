package si.quasara.blagajna.common.exception;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import si.quasara.tools.gui.ComponentTester;

/**
 * Draws an arrow pointing north, east, south or west, either as two
 * chevron lines or as a solid triangle.
 */
public class ArrowIcon implements Icon {

    /**
     * Direction of the arrow
     */
    private int direction;

    /**
     * Width and height of the arrow in pixels
     */
    private int size;

    /**
     * Either a triangle or two diagonal lines.
     */
    private Style style;

    /**
     * Possible styles of arrows
     */
    public enum Style {
        /** Two chevron lines */
        DOUBLE_LINE,
        /** A solid triangle */
        TRIANGLE
    }

    /**
     * Creates an arrow pointing up or down.
     * The arrow is half as high as the font height.
     *
     * @param c Component that the arrow will be painted on.
     * @param up if true, the arrow points up rather than down.
     */
    public ArrowIcon(Component c, boolean up) {
        // Half the font height in integer pixels, e.g. a height of 15 gives 7, which the main
        // constructor then rounds down to 6.
        this(c, up, c.getFontMetrics(c.getFont()).getHeight() / 2);
    }

    /**
     * Creates an arrow pointing up or down.
     *
     * @param c Component that the arrow will be painted on.
     * @param up if true, the arrow points up rather than down.
     * @param size width and height of the arrow in pixels (rounded down to multiple of 2).
     */
    public ArrowIcon(Component c, boolean up, int size) {
        this(c, up ? SwingConstants.NORTH : SwingConstants.SOUTH, size, Style.DOUBLE_LINE);
    }

    /**
     * Creates an arrow approximately half a size as the font size
     *
     * @param c Component that the arrow will be painted on.
     * @param direction can be EAST, WEST, NORTH or SOUTH
     */
    public ArrowIcon(Component c, int direction) {
        this(c, direction, Style.DOUBLE_LINE);
    }

    /**
     * Creates an arrow approximately half a size as the font size
     *
     * @param c Component that the arrow will be painted on.
     * @param direction can be EAST, WEST, NORTH or SOUTH
     * @param style either DOUBLE_LINE or TRIANGLE
     */
    public ArrowIcon(Component c, int direction, Style style) {
        this(c, direction, c.getFontMetrics(c.getFont()).getHeight() / 2, style);
    }

    /**
     * Creates an arrow pointing in the given direction.
     *
     * @param c Component that the arrow will be painted on.
     * @param direction can be EAST, WEST, NORTH or SOUTH
     * @param size width and height of the arrow in pixels (rounded down to multiple of 2).
     * @param style either DOUBLE_LINE or TRIANGLE
     */
    public ArrowIcon(Component c, int direction, int size, Style style) {
        this.direction = direction;
        // Rounding down to an even number keeps half exact, so both strokes meet at one pixel. For
        // example, 7 becomes 6 and half becomes 3.
        this.size = size - (size % 2);
        this.style = style;
    }

    /**
     * Implementation of method defined in Icon
     *
     * @param c The component that the icon belongs to.
     * @param g The graphic contents in which the icon should be painted.
     * @param x the x coordinate of the upper left corner of the arrow.
     * @param y the y coordinate of the upper left corner of the arrow.
     */
    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Draws on a copy, so the antialiasing hint and colour do not change the caller's
        // Graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The arrow follows the component's foreground colour.
        g2.setColor(c.getForeground());
        int half = size / 2;
        // Draws two stacked chevrons, the second shifted by half along the pointing axis, so
        // together they fill the size-by-size box.
        if (style == Style.DOUBLE_LINE) {
            // Any direction other than the four compass constants draws nothing. The triangle
            // branch behaves the same way.
            switch(direction){
            case SwingConstants.NORTH:
                g2.drawLine(x, y + half, x + half, y);
                g2.drawLine(x + half, y, x + size, y + half);
                g2.drawLine(x, y + size, x + half, y + half);
                g2.drawLine(x + half, y + half, x + size, y + size);
                break;
            case SwingConstants.EAST:
                g2.drawLine(x , y, x + half, y + half);
                g2.drawLine(x + half, y + half, x, y + size);
                g2.drawLine(x + half, y, x + size, y + half);
                g2.drawLine(x + size, y + half, x + half, y + size);
                break;
            case SwingConstants.SOUTH:
                g2.drawLine(x, y, x + half, y + half);
                g2.drawLine(x + half, y + half, x + size, y);
                g2.drawLine(x, y + half, x + half, y + size);
                g2.drawLine(x + half, y + size, x + size, y + half);
                break;
            case SwingConstants.WEST:
                g2.drawLine(x + half, y, x, y + half);
                g2.drawLine(x, y + half, x + half, y + size);
                g2.drawLine(x + size, y, x + half, y + half);
                g2.drawLine(x + half, y + half, x + size, y + size);
                break;
            }
        } else {
            switch(direction){
            case SwingConstants.NORTH:
                // The triangle fills the box, with its apex at the middle of the side it points
                // to.
                g2.fillPolygon(
                        new int[]{x + half, x + size, x},
                        new int[]{y, y + size, y + size},
                        3);
                break;
            case SwingConstants.EAST:
                g2.fillPolygon(
                        new int[]{x, x + size, x},
                        new int[]{y, y + half, y + size},
                        3);
                break;
            case SwingConstants.SOUTH:
                g2.fillPolygon(
                        new int[]{x, x + size, x + half},
                        new int[]{y, y, y + size},
                        3);
                break;
            case SwingConstants.WEST:
                g2.fillPolygon(
                        new int[]{x, x + size, x + size},
                        new int[]{y + half, y, y + size},
                        3);
                break;
            }
        }
        g2.dispose();
    }

    /**
     * Implementation of method defined in Icon
     */
    @Override
    public int getIconWidth() {
        // The icon is square, with both sides equal to the even-rounded size.
        return size;
    }

    /**
     * Implementation of method defined in Icon
     */
    @Override
    public int getIconHeight() {
        return size;
    }

    /**
     * Shows every direction in every style on a row of buttons.
     *
     * @param args command line arguments (not used).
     */
    public static void main(String[] args) {
        // Demo with one button per style and direction, eight in all.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));

        int[] directions = {SwingConstants.WEST, SwingConstants.EAST, SwingConstants.NORTH, SwingConstants.SOUTH};
        for (Style style : Style.values()) {
            for (int i = 0; i < directions.length; i++) {
                int direction = directions[i];
                JButton button = new JButton();
                button.setMargin(new Insets(3, 3, 3, 3));
                button.setIcon(new si.quasara.blagajna.common.exception.ArrowIcon(button, direction, style));
                panel.add(button);
            }
        }

        new ComponentTester(panel);
    }

}
