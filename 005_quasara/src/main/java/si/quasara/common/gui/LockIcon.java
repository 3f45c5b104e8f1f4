/*
 * Paints a padlock in one color: a filled body rectangle below an arc-shaped shackle, drawn with a
 * 2-pixel anti-aliased stroke. The small flag chooses between an 11 by 14 and a 16 by 20 drawing,
 * and it starts as small. TRANSPARENT is a shared instance in black at alpha 48 of 255.
 */
package si.quasara.common.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class LockIcon implements Icon {

   public static final LockIcon TRANSPARENT = new LockIcon(new Color(0, 0, 0, 48));

   private Color color;
   private boolean small = true;

   public LockIcon() {
      this(Color.BLACK);
   }

   public LockIcon(Color color) {
      this.color = color;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D) g;
      g2.setStroke(new BasicStroke(2));
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      Color prevColor = g.getColor();
      g.setColor(color);
      // Draws relative to the icon origin; translating back afterwards and restoring the previous
      // color leave the caller's graphics as they were.
      g.translate(x, y);
      if (small) {
         g.fillRect(0, 6, 11, 8);
         g.drawArc(2, 0, 6, 6, 0, 180);
         // Zero-length lines draw the shackle legs as dots just above the body, whose top is at y
         // 6.
         g.drawLine(2, 5, 2, 5);
         g.drawLine(8, 5, 8, 5);
      }
      else {
         g.fillRect(0, 8, 14, 10);
         g.drawArc(3, 0, 7, 8, 0, 180);
         g.drawLine(3, 5, 3, 8);
         g.drawLine(10, 5, 10, 8);
      }
      g.translate(-x, -y);
      g.setColor(prevColor);
   }

   @Override
   public int getIconWidth() {
      return small ? 11 : 16;
   }

   @Override
   public int getIconHeight() {
      return small ? 14 : 20;
   }

   /**
    * Opens a frame that shows the icon next to a text, for checking it by eye.
    */
   public static void main(String[] args) {

      JLabel label = new JLabel("tralala");
      label.setIcon(new LockIcon());

      JFrame frame = new JFrame();
      frame.setContentPane(label);
      frame.setSize(200, 200);
      frame.setVisible(true);
   }
}
