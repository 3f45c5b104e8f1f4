/*
 * Paints a border as up to four filled strips, one per side, each with its own color, and reports
 * insets that match exactly the sides that are painted. Every constructor ends in the
 * color-per-side one, where a null color switches a side off; the boolean forms turn each false
 * side into null.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A line border drawn only on the chosen sides, in the order top, left, bottom, right. A side
 * with a null color, or one that is switched off, is not drawn and takes no room.
 */
public class MgLineBorder extends AbstractBorder {

    /**
     * Strip width in pixels, shared by all four sides.
     */
    private final int thickness;
    private final Color top;
    private final Color left;
    private final Color bottom;
    private final Color right;

    public MgLineBorder(int thickness, Color top, Color left, Color bottom, Color right) {
        this.thickness = thickness;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public MgLineBorder(Color color, int thickness, boolean top, boolean left, boolean bottom, boolean right) {
        this(thickness, top ? color : null, left ? color : null, bottom ? color : null, right ? color : null);
    }

    public MgLineBorder(Color color, boolean top, boolean left, boolean bottom, boolean right) {
        this(color, 1, top, left, bottom, right);
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color oldColor = g.getColor();
        if (top != null) {
            g.setColor(top);
            g.fillRect(x, y, width, thickness);
        }
        if (left != null) {
            g.setColor(left);
            // The left and right strips run the full height, so they overlap the top and bottom
            // strips at the corners, and the side painted later covers the corner.
            g.fillRect(x, y, thickness, height);
        }
        if (bottom != null) {
            g.setColor(bottom);
            // The bottom strip starts thickness pixels above the lower edge: with y 0, height 20
            // and thickness 2 it fills rows 18 and 19.
            g.fillRect(x, y + height - thickness, width, thickness);
        }
        if (right != null) {
            g.setColor(right);
            g.fillRect(x + width - thickness, y, thickness, height);
        }
        // Puts back the caller's color so later painting on the same Graphics is not tinted by the
        // last strip.
        g.setColor(oldColor);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return getBorderInsets(c, new Insets(0, 0, 0, 0));
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Each inset is the thickness for a painted side and zero otherwise, so content runs right
        // up to an edge that has no line.
        insets.set(top != null ? thickness : 0, left != null ? thickness : 0,
                bottom != null ? thickness : 0, right != null ? thickness : 0);
        return insets;
    }
}
