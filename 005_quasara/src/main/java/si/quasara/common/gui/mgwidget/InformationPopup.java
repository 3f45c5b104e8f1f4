/*
 * Shows a speech-bubble popup that wraps one content component, fills its shape with the popup's
 * background color, and hides itself on any mouse press inside it. The static show methods build a
 * popup around plain text or a given component. Every show overload ends in show(Component,
 * Rectangle), which places the bubble above or below the anchor rectangle. Before calling
 * JPopupMenu.show it flips the orientation flag of the inner border. That flag decides both the
 * border's insets and where it paints the pointer triangle.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.common.gui.MultiLineLabelPanel;

public class InformationPopup extends JPopupMenu {

    private static final Logger LOG = Logger.getLogger(InformationPopup.class);

    /**
     * Leaves the popup without the bubble border and without content.
     */
    protected InformationPopup() {
    }

    public InformationPopup(JComponent content) {
        this(content, AdvantikConstants.YELLOW);
    }

    public InformationPopup(JComponent content, Color background) {
        // The popup does not take focus, so the invoker keeps it and its focus listeners keep
        // working while the bubble is open.
        setFocusable(false);
        // Not opaque, so only the rounded shape and pointer painted by the border are visible; the
        // background color is used as their fill.
        setOpaque(false);
        setBackground(background);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // A press anywhere on the bubble dismisses it.
                setVisible(false);
            }
        });
        setBorder(new BubbleBorder());
        add(content);
    }

    public static InformationPopup show(JComponent component, Point tooltipLocation, String text) {
        MultiLineLabelPanel labels;
        labels = new MultiLineLabelPanel(text);
        // The 5-pixel empty border keeps the text away from the bubble outline.
        labels.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return show(component, tooltipLocation, labels);
    }

    public static InformationPopup show(JComponent component, Point tooltipLocation, JComponent content) {
        InformationPopup popup = new InformationPopup(content);
        popup.show(component, tooltipLocation);
        return popup;
    }

    /**
     * Convenience method for calling the one with Rectangle as a parameter.
     */
    public void show(JComponent component, Point location) {
        show(component, location.x, location.y);
    }

    /**
     * Convenience method for calling the one with Rectangle as a parameter.
     */
    @Override
    public void show(Component invoker, int x, int y) {
        // A zero-size rectangle makes the anchor a single point: the pointer tip ends up at (x,
        // y), above or below it.
        show(invoker, new Rectangle(x, y, 0, 0));
    }

    /**
     * Show the bubble above or under the specified rectangle, depending on where it fits on the screen.
     */
    public void show(Component invoker, Rectangle rectangle) {
        // Only logs and carries on; the placement below still runs with a fallback screen
        // position.
        if (!invoker.isShowing()) {
            LOG.warn("Cannot show InformationPopup because the invoker is not showing on screen (invoker: " + invoker + ")");
        }
        Point locationOnScreen;
        try {
            locationOnScreen = invoker.getLocationOnScreen();
        } catch (IllegalComponentStateException e) {
            // getLocationOnScreen throws when the invoker is not on screen, so a fixed point is
            // used just for the above-or-below decision.
            locationOnScreen = new Point(300, 300);
        }
        // Checks whether the bubble's top edge would stay below screen y 0 if placed above the
        // anchor. Example: invoker at screen y 50, rectangle.y 10, preferred height 80 gives 50 +
        // 10 - 80 = -20, so the bubble goes underneath at rectangle.y + rectangle.height. The
        // preferred height can be read before the flip because both orientations have 20 pixels of
        // vertical insets.
        if (locationOnScreen.y + rectangle.y - getPreferredSize().height > 0) {
            ((BubbleBorder) getBorder()).setDownwardOriented(false);
            // Shifting x by 35 lines up the pointer tip, which is painted at x 35, with
            // rectangle.x.
            super.show(invoker, rectangle.x - 35, rectangle.y - getPreferredSize().height);
        } else {
            ((BubbleBorder) getBorder()).setDownwardOriented(true);
            super.show(invoker, rectangle.x - 35, rectangle.y + rectangle.height);
        }
    }

    private class BubbleBorder implements Border {

        /**
         * Set to true to paint the bubble under the component.
         */
        private boolean isDownwardOriented;

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Color color = g.getColor();
            // The 10 pixels left out of the rectangle hold the pointer. Example: height 100 upward
            // gives the rectangle from y to y + 90 and the tip at y + 99.
            int rectHeight = height - 10;
            int rectY = y + (isDownwardOriented ? 9 : 0);
            g.setColor(getBackground());
            g.fillRoundRect(x, rectY, width - 1, rectHeight, 21, 21);
            g.setColor(Color.BLACK);
            g.drawRoundRect(x, rectY, width - 1, rectHeight, 21, 21);
            // The filled triangle covers the rectangle's outline between x 26 and 44, and the
            // polyline draws only the two slanted sides, so the pointer joins the bubble with no
            // line across it.
            int fillTriangleY1 = y + (isDownwardOriented ? 10 : rectHeight);
            int lineTriangleY1 = y + (isDownwardOriented ? 9 : rectHeight);
            int fillTriangleY2 = y + (isDownwardOriented ? 0 : height - 1);
            int lineTriangleY2 = y + (isDownwardOriented ? 0 : height - 1);
            g.setColor(getBackground());
            g.fillPolygon(new int[]{26, 35, 44}, new int[]{fillTriangleY1, fillTriangleY2, fillTriangleY1}, 3);
            g.setColor(Color.BLACK);
            g.drawPolyline(new int[]{26, 35, 44}, new int[]{lineTriangleY1, lineTriangleY2, lineTriangleY1}, 3);
            g.setColor(color);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // 15 pixels on the pointer side (10 for the pointer plus 5) and 5 elsewhere.
            return isDownwardOriented ? new Insets(15, 5, 5, 5) : new Insets(5, 5, 15, 5);
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }

        public boolean isDownwardOriented() {
            return isDownwardOriented;
        }

        public void setDownwardOriented(boolean downwardOriented) {
            isDownwardOriented = downwardOriented;
        }
    }
}
