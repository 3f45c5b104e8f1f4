/*
 * Draws up to four small corner components over a sales button, such as a price label.
 * paintComponent draws each non-null corner onto a given Graphics, at an offset worked out from
 * the button's size, margin and orientation. Setting a corner, or setting a font, restyles the
 * corner components from a base font before they are drawn. Price labels get a size scaled by the
 * organization unit setting.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceOnButtonSize;
import si.quasara.common.gui.JMoneyLabel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class SalesButtonDecorator {
    private AbstractButton button;

    private JComponent topLeftComponent;
    private JComponent topRightComponent;
    private JComponent bottomLeftComponent;
    private JComponent bottomRightComponent;

    public SalesButtonDecorator(AbstractButton button) {
        this.button = button;
    }

    public JComponent getTopLeftComponent() {
        return topLeftComponent;
    }

    public void setTopLeftComponent(JComponent topLeftComponent) {
        this.topLeftComponent = topLeftComponent;
        updateFontAndRepaint(topLeftComponent);
    }

    public JComponent getTopRightComponent() {
        return topRightComponent;
    }

    public void setTopRightComponent(JComponent topRightComponent) {
        this.topRightComponent = topRightComponent;
        updateFontAndRepaint(topRightComponent);
    }

    public JComponent getBottomLeftComponent() {
        return bottomLeftComponent;
    }

    public void setBottomLeftComponent(JComponent bottomLeftComponent) {
        this.bottomLeftComponent = bottomLeftComponent;
        updateFontAndRepaint(bottomLeftComponent);
    }

    public JComponent getBottomRightComponent() {
        return bottomRightComponent;
    }

    public void setBottomRightComponent(JComponent bottomRightComponent) {
        this.bottomRightComponent = bottomRightComponent;
        updateFontAndRepaint(bottomRightComponent);
    }

    /**
     * Restyles a newly set corner from the button's current font, then repaints only when the
     * button is on screen. Setting a corner to null skips the restyle but still clears the corner
     * and repaints.
     */
    private void updateFontAndRepaint(JComponent component) {
        updateFont(component, button.getFont());
        if (button.isShowing()) {
            button.repaint();
        }
    }

    public void paintComponent(Graphics g) {
        if (topLeftComponent != null) {
            // Left corners sit 3 pixels in from the left edge, and top corners sit at y 0.
            paintComponent(topLeftComponent, 3, 0, g);
        }
        if (topRightComponent != null) {
            paintComponent(topRightComponent, calculateDx(topRightComponent),
                    0, g);
        }
        if (bottomLeftComponent != null) {
            paintComponent(bottomLeftComponent, 3,
                    calculateDy(bottomLeftComponent), g);
        }
        if (bottomRightComponent != null) {
            paintComponent(bottomRightComponent,
                    calculateDx(bottomRightComponent),
                    calculateDy(bottomRightComponent), g);
        }
    }

    private void paintComponent(JComponent component, int dx, int dy, Graphics g) {
        // The corners are not laid out in any container, so they are sized here. A JComponent with
        // zero size paints nothing, so without this step a corner could stay invisible.
        component.setSize(component.getPreferredSize());
        g.translate(dx, dy);
        component.paint(g);
        // Translating back restores the origin, so the next corner's offset is measured from the
        // button origin again.
        g.translate(-dx, -dy);
    }

    private int calculateDy(JComponent component) {
        // Puts the component's bottom on the inner edge of the bottom margin. For example, a
        // 60-pixel-high button with a bottom margin of 2 and a 14-pixel label gives dy = 60 - 2 -
        // 14 = 44.
        return (button.getHeight() - button.getMargin().bottom)
                - component.getPreferredSize().height;
    }

    private int calculateDx(JComponent component) {
        int dx;
        if (button.getComponentOrientation().isLeftToRight()) {
            // The right edge lines up with the inner edge of the right margin. For example, width
            // 100, right margin 2 and a label 30 wide give 68, or 60 under Nimbus.
            dx = button.getWidth() - button.getMargin().right
                    - component.getPreferredSize().width;
            // extra offset under the Nimbus look and feel
            if (MgWidgetUtils.isNimbus()) {
                dx -= 8;
            }
        } else {
            // Right-to-left buttons put the right-hand corners at a fixed x of 4, ignoring width
            // and margin.
            dx = 4;
        }
        return dx;
    }

    /**
     * Update fonts of all components.
     */
    public void setFont(Font f) {
        updateFont(topLeftComponent, f);
        updateFont(topRightComponent, f);
        updateFont(bottomLeftComponent, f);
        updateFont(bottomRightComponent, f);
    }

    private void updateFont(JComponent component, Font f) {
        if (component == null) {
            return;
        }
        // Only JMoneyLabel components get the price size factor; all other corners use the plain
        // size.
        boolean isPriceLabel = component instanceof JMoneyLabel;
        component.setFont(deriveFont(f, isPriceLabel));
    }

    private Font deriveFont(Font f, boolean useFontScaleFactor) {
        float size = 10f;
        if (useFontScaleFactor) {
            PriceOnButtonSize priceSize = OrganizationUnitSettings.getInstance().getPriceOnProductButtonSize();
            size *= priceSize.getFontSizeFactor();
        }
        // With the property true, which is the default, the result is plain at 10 points,
        // multiplied by the factor for price labels; a factor of 1.5 gives 15. With it false, the
        // given font is only made bold at its own size, and the factor has no effect.
        return useSmallFontForPriceOnSalesButton() ? f.deriveFont(Font.PLAIN, size) : f.deriveFont(Font.BOLD);
    }

    private boolean useSmallFontForPriceOnSalesButton() {
        return Configuration.getBooleanProperty("UseSmallFontForPriceOnSalesButton", true);
    }
}
