/*
 * A button border that is drawn only while the mouse is over the button, as a light grey rounded
 * rectangle.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.border.Border;

public class RoundedRolloverBorder implements Border {
  public static final RoundedRolloverBorder INSTANCE = new RoundedRolloverBorder();

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    AbstractButton button = (AbstractButton) c;

    if (button.getModel().isRollover()) {
      Color color = g.getColor();
      g.setColor(Color.LIGHT_GRAY);
      // When pressed, the rectangle moves in by one pixel with a smaller corner arc of 8, so the
      // button looks pushed in.
      if (button.getModel().isPressed()) {
        g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, 8, 8);
      } else {
        g.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
      }
      // Restores the caller's colour, because the Graphics object is shared with the rest of the
      // painting.
      g.setColor(color);
    }
  }

  @Override
  public Insets getBorderInsets(Component c) {
    AbstractButton button = (AbstractButton) c;
    Insets margin = button.getMargin();
    // Adds 2 pixels to each side of the button's margin, so a margin of 4 gives insets of 6 on
    // each side.
    return new Insets(margin.top + 2, margin.left + 2, margin.bottom + 2, margin.right + 2);
  }

  @Override
  public boolean isBorderOpaque() {
    // Returns false because nothing is painted when the mouse is not over the button, so what lies
    // behind must show through.
    return false;
  }

}
