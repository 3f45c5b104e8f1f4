/*
 * Lays several icons side by side as one Icon, keeping their summed width and tallest height as
 * icons are added, and maps an x position back to the icon in that slot.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class MultiIconIcon implements Icon {
    public static final int PADDING = 10;
    private List<Icon> icons = new LinkedList<Icon>();

    /**
     * Updated only by add and clear, so icons put into the list returned by getIcons are not
     * counted here.
     */
    private int width;
    private int height;

    public MultiIconIcon() {
    }

    public void clear() {
        icons.clear();
        width = 0;
        height = 0;
    }

    public void add(Icon icon) {
        icons.add(icon);
        width += icon.getIconWidth();
        height = Math.max(height, icon.getIconHeight());
    }

    public List<Icon> getIcons() {
        return icons;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int offsetX = 5;
        for (Icon icon : icons) {
            icon.paintIcon(c, g, x + offsetX, y);
            offsetX += icon.getIconWidth() + PADDING;
        }
    }

    @Override
    public int getIconWidth() {
        // Example: icons 16 and 20 wide give 36 + 2 * 10 = 56.
        return width + icons.size() * PADDING;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    public Icon getIconAt(Point point) {
        int offsetX = 0;
        for (Icon icon : icons) {
            // Each slot is the icon width plus PADDING, counted from 0; an x past the last slot
            // returns null.
            if (point.x < offsetX + icon.getIconWidth() + PADDING) {
                return icon;
            }
            offsetX += icon.getIconWidth() + PADDING;
        }
        return null;
    }

}
