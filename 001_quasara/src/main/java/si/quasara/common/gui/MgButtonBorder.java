/*
 * Draws a one pixel frame whose color follows the component's state, and reports a one pixel inset
 * on each side so the content is laid out inside the frame.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.border.AbstractBorder;

/**
 * The outer border of buttons: a one pixel frame that is darker while the button is pressed.
 */
public class MgButtonBorder extends AbstractBorder {

    private static final Color COLOR = new Color(0x7A8A99);
    private static final Color PRESSED_COLOR = new Color(0x3D454C);

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        boolean pressed = c instanceof AbstractButton && ((AbstractButton) c).getModel().isPressed();
        // A disabled component is light gray whether pressed or not; only an enabled
        // AbstractButton whose model is pressed gets the darker color.
        g.setColor(!c.isEnabled() ? Color.LIGHT_GRAY : pressed ? PRESSED_COLOR : COLOR);
        // One is taken off the width and height because drawRect covers one pixel more than its
        // size in each direction.
        g.drawRect(x, y, width - 1, height - 1);
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.set(1, 1, 1, 1);
        return insets;
    }
}
